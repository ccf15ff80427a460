/*
 * Supplies NeutralMob's persistent-anger accessors by casting the implementing object to ModMob
 * and forwarding each get and set to its anger ticks and anger target id.
 */
package me.welbevik.unbound.mc.entity;

import java.util.UUID;

import net.minecraft.world.entity.NeutralMob;

import org.jspecify.annotations.Nullable;

public interface ModNeutral extends NeutralMob {

   /**
    * The cast means any implementer must also be a ModMob; otherwise each default method throws
    * ClassCastException.
    */
   default int getRemainingPersistentAngerTime() {
      return ((ModMob) this).angerTicks();
   }

   default void setRemainingPersistentAngerTime(final int time) {
      ((ModMob) this).setAngerTicks(time);
   }

   default @Nullable UUID getPersistentAngerTarget() {
      return ((ModMob) this).angerTargetId();
   }

   default void setPersistentAngerTarget(final @Nullable UUID target) {
      ((ModMob) this).setAngerTargetId(target);
   }
}

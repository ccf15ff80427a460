// Stand-in for Curios' top.theillusivec4.curios.api.SlotContext: which curio slot of which wearer a stack sits in.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public record SlotContext(String identifier, @Nullable LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}

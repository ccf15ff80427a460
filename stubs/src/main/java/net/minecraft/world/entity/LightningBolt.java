// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: a lightning strike entity (no fire or damage in the stand-in).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private @Nullable ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public boolean isVisualOnly() {
        return visualOnly;
    }

    public void setCause(@Nullable ServerPlayer cause) {
        this.cause = cause;
    }

    public @Nullable ServerPlayer getCause() {
        return cause;
    }
}

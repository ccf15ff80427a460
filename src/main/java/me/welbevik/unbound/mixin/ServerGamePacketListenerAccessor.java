package me.welbevik.unbound.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the listener's count of ticks spent above ground. */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerAccessor {

    /**
     * Vanilla uses this count to detect floating, and writing it replaces the count it has built
     * up.
     */
    @Accessor("aboveGroundTickCount")
    void unbound$setAboveGroundTickCount(int ticks);
}

package me.welbevik.unbound.platform;

import me.welbevik.unbound.machine.mail.ItemPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * The item storage on a block face, as the platform's backend sees it. Null when the face holds no
 * storage at all.
 */
public interface ForeignItems {
    /**
     * The port on that face of pos. Side may be null, and the result is null when there is no
     * storage.
     */
    @Nullable
    ItemPort port(ServerLevel level, BlockPos pos, @Nullable Direction side);
}

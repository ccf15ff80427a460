package me.welbevik.unbound.block.telescope;

import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** An in-progress viewing at the telescope at the given position. */
public record ObservingSession(ResourceKey<Level> dimension, BlockPos pos, TelescopeTier tier) {
}

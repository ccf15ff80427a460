/*
 * Registers a mixin on ServerLevel whose class body declares no members.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerLevel.class)
public abstract class WeatherClockMixin {}

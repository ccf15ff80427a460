// Stand-in for Minecraft's net.minecraft.core.PositionAndRotation: a position with its rotation.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record PositionAndRotation(Vec3 position, float yRot, float xRot) {
}

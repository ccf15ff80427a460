// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnRequest: why and how a saved entity is brought back.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean shouldPlace) {
}

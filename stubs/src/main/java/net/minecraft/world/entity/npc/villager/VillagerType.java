// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerType: a villager's people (biome look).
package net.minecraft.world.entity.npc.villager;

public final class VillagerType {
}

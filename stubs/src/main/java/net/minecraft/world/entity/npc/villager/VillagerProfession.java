// Stand-in for the host type net.minecraft.world.entity.npc.villager.VillagerProfession (skeleton; members come from the callers).
package net.minecraft.world.entity.npc.villager;

public class VillagerProfession {
}

// Stand-in for the host type net.minecraft.world.entity.npc.VillagerProfession (skeleton; members come from the callers).
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}

// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: a villager's people, job and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

/**
 * Unlike Minecraft, this record keeps a level below 1 and does not raise it to 1.
 */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = {0, 10, 70, 150, 250};

    public static boolean canLevelUp(int level) {
        return level >= 1 && level < 5;
    }

    public static int getMaxXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0;
    }
}

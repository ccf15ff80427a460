// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a player's statistic values.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /**
     * Unlike Minecraft's, sums past Integer.MAX_VALUE go uncapped.
     */
    public void increment(Stat<?> stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }
}

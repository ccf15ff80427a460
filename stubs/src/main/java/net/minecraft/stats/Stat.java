// Stand-in for Minecraft's net.minecraft.stats.Stat: one counted statistic of a type and value.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}

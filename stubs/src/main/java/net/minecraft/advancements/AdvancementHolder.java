// Stand-in for the host type net.minecraft.advancements.AdvancementHolder (skeleton; members come from the callers).
package net.minecraft.advancements;

public class AdvancementHolder {
}

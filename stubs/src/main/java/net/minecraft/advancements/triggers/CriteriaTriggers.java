// Stand-in for the host type net.minecraft.advancements.triggers.CriteriaTriggers (skeleton; members come from the callers).
package net.minecraft.advancements.triggers;

public class CriteriaTriggers {
}

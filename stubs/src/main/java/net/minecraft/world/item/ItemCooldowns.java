// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: per-player item cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Identifier, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /**
     * Always the item's id; Minecraft first takes a group from the stack's use cooldown component.
     */
    public Identifier getCooldownGroup(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null ? id : Identifier.withDefaultNamespace("air");
    }

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] span = cooldowns.get(getCooldownGroup(stack));
        if (span == null) {
            return 0.0F;
        }
        float total = span[1] - span[0];
        float left = span[1] - (tickCount + partialTick);
        return Math.clamp(left / total, 0.0F, 1.0F);
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(span -> span[1] <= tickCount);
    }

    public void addCooldown(ItemStack stack, int ticks) {
        addCooldown(getCooldownGroup(stack), ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new int[] {tickCount, tickCount + ticks});
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
    }
}

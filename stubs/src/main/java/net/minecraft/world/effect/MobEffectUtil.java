// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil: shows an effect's remaining time as text.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    /// "m:ss" of the scaled duration, or "infinite".
    public static Component formatDuration(MobEffectInstance effect, float scale, float tickRate) {
        if (effect.isInfiniteDuration()) {
            return Component.translatable("effect.duration.infinite");
        }
        int seconds = (int) Math.floor(effect.getDuration() * scale / tickRate);
        return Component.literal(String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}

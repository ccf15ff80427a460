// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: potion helpers; here the effect description.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffect;

public final class PotionContents {
    /// The effect's name, with the level ("potion.potency.N") appended above level one.
    public static MutableComponent getPotionDescription(Holder<MobEffect> effect, int amplifier) {
        MutableComponent name = Component.translatable(effect.value().getDescriptionId());
        return amplifier > 0
                ? Component.translatable("potion.withAmplifier", name, Component.translatable("potion.potency." + amplifier))
                : name;
    }
}

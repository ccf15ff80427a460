// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a status effect kind with category and colour.
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId = "effect.unregistered";

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /// Registration names the effect; the description id follows its registry id.
    public MobEffect named(Identifier id) {
        this.descriptionId = "effect." + id.getNamespace() + "." + id.getPath();
        return this;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public String getDescriptionId() {
        return descriptionId;
    }
}

/*
 * Builds a boss model's skin state for one frame from the creature's real phase and its shown
 * phase at the partial tick. When the two match, the parts shown by that phase grow in over 12
 * ticks after the reveal; when they differ, the parts it removes shrink away over the 8 ticks
 * before it. A creature whose kind has no boss data gets a neutral look.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;

import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossKind;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Boss-model skin state: alternate skin, hidden parts, and the parts growing
 * in or shrinking away as a phase is revealed.
 */
public record BossLook(@Nullable Identifier texture,
                       Set<String> hidden, Set<String> growing, float grow,
                       Set<String> shrinking, float shrink, float flash, int tint) {
    public static final DataTicket<BossLook> TICKET = DataTicket.create(ModCommon.id("boss_look").toString(), BossLook.class);

    public static BossLook of(BossCreature creature, float partialTick) {
        BossKind kind = creature.kind().boss();
        if (kind == null) return new BossLook(null, Set.of(), Set.of(), 1.0F, Set.of(), 1.0F, 0.0F, 0);
        int phase = creature.phase();
        int shownPhase = creature.shownPhase(partialTick);
        BossKind.Phase shown = kind.phase(shownPhase);
        Identifier texture = shown.skin() == null ? null : ModCommon.id("textures/creature/skin/"
                + creature.kind().id() + "_" + shown.skin() + ".png");
        float age = creature.sinceReveal(partialTick);
        BossKind.Phase current = kind.phase(phase);
        // Example: age 6 gives t = 0.5, so the parts are drawn at about 1.088, overshooting full
        // size before settling at 1.
        float grow = shownPhase == phase && age >= 0 && age < 12 ? easeOutBack(age / 12F) : 1.0F;
        // Age is negative before the reveal: at age -4 the scale is 0.5. Once age reaches 0 or
        // more while the phases still differ, the scale stays at 0.
        float shrink = shownPhase != phase && age > -8 ? Math.max(0.0F, -age / 8F) : 1.0F;

        return new BossLook(texture, shown.hidden(), current.shown(), grow, current.gone(), shrink,
                creature.flash(partialTick), creature.illusionColor());
    }

    /**
     * Goes from 0 at t = 0 to 1 at t = 1, rising above 1 on the way.
     */
    private static float easeOutBack(float t) {
        float s = 1.70158F, u = t - 1F;

        return 1F + (s + 1F) * u * u * u + s * u * u;
    }
}

/*
 * Draws the piloted ship's combat overlay each frame, with draw as the single entry point. It
 * gives up while the cinematic camera is past 0.2, then works out the interpolated eye position
 * and a seconds clock that drives every blink and pulse. The aim mark and target bracket appear
 * only for the local pilot of a flying ship whose guns have a sight; threats, a single alarm, loot
 * marks, storm effects and the panel follow in that order, so later layers draw on top. reserve
 * repeats sight's gate and hint rules to claim the hint's screen box for other labels, so the two
 * must change together. Threats and spoils share one pattern: on-screen marks, otherwise an edge
 * chevron from arrow.
 */
package me.welbevik.unbound.client.space.combat;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipCamera;
import me.welbevik.unbound.client.space.SkyLabels;
import me.welbevik.unbound.client.space.SpacePanels;
import me.welbevik.unbound.client.space.anomaly.AnomalyHud;
import me.welbevik.unbound.client.space.cockpit.CockpitSignals;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.client.space.devourer.DevourerClient;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.Combat;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The combat HUD: the aim mark, the target bracket, threat and loot markers, alarms and the combat panel.
 */
public final class CombatHud {

    /**
     * Prefix for every combat translation key here; each call appends its own suffix such as
     * "overheat" or "range".
     */
    private static final String KEY = "space.unbound.combat.";
    /**
     * Warm accent used as the midpoint of the heat gradient, for a low shield arc, the
     * latched-hull line and the clinger alarm.
     */
    private static final int HOT = 0xFFFF7A30;
    /** The void-shield hint, said once per session at most. */
    private static boolean voidHinted;

    private CombatHud() {}

    /**
     * The order of the calls below sets what overlaps what, since each layer draws over the ones
     * before it.
     */
    public static void draw(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship) {
        // Above 0.2 nothing at all is drawn, the panel included; reserve uses the same threshold
        // so no box is claimed either.
        if (ShipCamera.cinema() > 0.2f) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        ShipGuns.Mount mount = ShipGuns.mount(ship);
        Player pilot = ship.pilot();
        boolean mine = pilot == mc.player;
        // Ticks turned into seconds at 20 ticks per second, for example tick 100 with partial 0.5
        // gives 5.025; all sin-based blinking reads this value.
        float clock = (ship.tickCount + partial) / 20.0f;

        // A positive sight both enables the aim mark and becomes the range past which target()
        // shows the target as far.
        double aimRange = GunsClient.sight(ship, mount);
        if (aimRange > 0.0 && mine && pilot != null && !ship.landed()
                && ShipUpkeep.flies(ship) && !ship.jumping()) {
            sight(g, ui, sky, ship, pilot, eye, partial, clock);
            target(g, sky, ship, eye, partial, clock, aimRange);
        }
        // threats does its own local-pilot check, so it runs outside the gate.
        threats(g, ui, sky, ship, eye, partial, clock);
        // Only one alarm is shown at a time: the first one that draws wins.
        if (mine) {
            // Short-circuit order sets priority: the ark alarm beats incoming torpedoes, which
            // beat the devourer, and the clinger alarm shows only when none of them drew.
            if (!ArkFx.hud(g, ui, ship, partial)
                    && !torpedoes(g, ui, ship)
                    && !DevourerClient.hud(g, ui, sky, ship, eye, partial)) {
                alarm(g, ui, ship);
            }
            spoils(g, sky, ship, eye, clock);
        }
        StormFx.hud(g, ui, clock);
        if (mine) panel(g, ui, ship, clock);
    }

    /** Adds the screen box the gun's hint beside the aim mark will take, so other labels keep clear of it. */
    public static void reserve(SkyView sky, ShipEntity ship, List<int[]> boxes) {
        Minecraft mc = Minecraft.getInstance();
        Player pilot = ship.pilot();
        // The same gate as draw uses for sight, so a box is reserved only when the hint can
        // actually appear.
        if (ShipCamera.cinema() > 0.2f || pilot == null || pilot != mc.player || ship.landed()
                || !ShipUpkeep.flies(ship) || ship.jumping()) return;
        ShipGuns.Mount mount = ShipGuns.mount(ship);
        if (GunsClient.sight(ship, mount) <= 0.0) return;
        GunsClient.Fire fire = GunsClient.fire(ship);
        // State 2 is the one sight also treats as overheat, drawing the red overheat text in place
        // of the key hint.
        boolean over = ShipGuns.state(ship) == 2;
        MutableComponent hint;
        if (over) {
            hint = Component.translatable(KEY + "overheat");
        } else {
            // The negation of sight's hint condition: no box once a shot has been fired, when
            // neither guns nor an arsenal trigger can fire, or while engaged.
            if (fire != null && fire.shots != 0 || mount.count() <= 0 && !ShipArsenal.arms(ship).trigger()
                    || Combat.engaged(ship)) return;
            hint = Component.translatable(KEY + "fire_hint", ModKeys.name(mc.options.keyAttack));
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        // The aim point sight projects: from the gun origin along the pilot's view, never nearer
        // than 6 blocks.
        Vec3 aim = ShipGuns.aimFrom(ship, partial)
                .add(pilot.getViewVector(partial).scale(Math.max(6.0, GunsClient.aimDistance())));
        float[] out = new float[2];
        if (!Ui.project(sky, aim, eye, out)) return;
        // The same +24, -4 pixel offset sight uses to place its hint beside the aim mark.
        int x = Math.round(out[0]) + 24;
        int y = Math.round(out[1]) - 4;
        // Padded 2 px left and right, 3 px above, reaching to y+10. Width is measured with the
        // helper that draws each kind of text: Ui for the plain overheat line, KeyHint for the key
        // hint.
        boxes.add(new int[]{x - 2, y - 3, x + (over ? Ui.width(hint, 1) : KeyHint.width(hint)) + 2, y + 10});
    }

    /** The gun's aim mark with its heat and shield arcs, and the arsenal's ready ticks below it. */
    private static void sight(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship,
                               Player pilot, Vec3 eye, float partial, float clock) {
        // Built exactly as in reserve, so the reserved box lines up with the drawn hint.
        Vec3 aim = ShipGuns.aimFrom(ship, partial)
                .add(pilot.getViewVector(partial).scale(Math.max(6.0, GunsClient.aimDistance())));
        float[] out = new float[2];
        // No screen point means nothing in this method draws, the cockpit signals included.
        if (!Ui.project(sky, aim, eye, out)) return;
        float x = out[0];
        float y = out[1];

        var fire = GunsClient.fire(ship);
        float heat = fire == null ? 0.0f : fire.heat;
        boolean over = ShipGuns.state(ship) == 2;
        boolean taken = GunsClient.aimEntity() >= 0;
        // Priority: overheat or an entity under the aim gives red, then a solid aim gives gold,
        // otherwise cyan.
        int ring = over ? Ui.RED : taken ? Ui.RED : GunsClient.aimSolid() ? Ui.GOLD : Ui.CYAN;
        // A diamond around the aim point, with a dot at its centre.
        float r = 5;
        Ui.line(g, x - r, y, x, y - r, 1.0f, Ui.alpha(ring, 0.95f));
        Ui.line(g, x, y - r, x + r, y, 1.0f, Ui.alpha(ring, 0.95f));
        Ui.line(g, x + r, y, x, y + r, 1.0f, Ui.alpha(ring, 0.95f));
        Ui.line(g, x, y + r, x - r, y, 1.0f, Ui.alpha(ring, 0.95f));
        g.fill(Math.round(x), Math.round(y), Math.round(x) + 1, Math.round(y) + 1, Ui.alpha(Ui.TEXT, 0.95f));

        // a0 to a1 bound the heat arc on the radius-15 ring. The grey track is drawn first, then
        // the fill grows back from a1, so heat 0.5 covers the half of the span that ends at a1.
        float a0 = 2.0734513f, a1 = 4.2097344f;
        Ui.arc(g, x, y, 15, a0, a1, 2, Ui.alpha(Ui.SLATE, 0.45f));
        if (heat > 0.01f || over) {
            // Overheat blinks between full and half red. Otherwise heat 0 to 0.5 blends cyan to
            // HOT and 0.5 to 1 blends HOT to red; for example heat 0.75 gives mix(HOT, RED, 0.5).
            Ui.arc(g, x, y, 15, a1 - (a1 - a0) * (over ? 1.0f : heat), a1, 2,
                    over ? (Mth.sin(clock * 22.0f) > 0 ? Ui.RED : Ui.alpha(Ui.RED, 0.45f))
                         : heat < 0.5f ? Ui.mix(Ui.CYAN, HOT, heat * 2f) : Ui.mix(HOT, Ui.RED, heat * 2f - 1f));
        }
        // The cockpit mirrors the arsenal: shield level, and driver and torpedo readiness.
        ShipArsenal.Arms arms = ShipArsenal.arms(ship);
        // Encoding: shield -1 when the arsenal has none; driver and torpedo 0 when absent, 1 when
        // not ready, 2 when ready; pack count -1 without a torpedo.
        CockpitSignals.arsenal(arms.shield() > 0 ? ShipArsenal.shield(ship) : -1f,
                arms.driver() == null ? 0 : ShipArsenal.driverReady(ship) ? 2 : 1,
                arms.torpedo() == null ? 0 : ShipArsenal.torpedoReady(ship) ? 2 : 1,
                arms.torpedo() == null ? -1 : ShipArsenal.packCount(ship));
        // The shield arc sits on the ring opposite the heat arc; when empty, a blinking warning takes its place.
        if (arms.shield() > 0) {
            float shield = ShipArsenal.shield(ship);
            // s0 and span bound the shield arc; its fill grows forward from s0 in proportion to
            // the shield.
            float s0 = 5.215044f, span = 2.1362832f;
            Ui.arc(g, x, y, 15, s0, s0 + span, 2, Ui.alpha(Ui.SLATE, 0.45f));
            if (shield > 0) {
                Ui.arc(g, x, y, 15, s0, s0 + span * shield, 2,
                        Ui.alpha(shield > 0.3f ? Ui.CYAN : HOT, 0.95f));
            } else if (Mth.sin(clock * 14.0f) > -0.2f) {
                Ui.textCentered(g, Component.translatable(KEY + "shield_down"), Math.round(x), Math.round(y) - 30, Ui.RED, 1);
            }
        }
        int dx0 = Math.round(x);
        // The arsenal row sits 21 px below the aim centre: the driver tick left of centre, the
        // torpedo tick right of it.
        int y0 = Math.round(y) + 21;
        if (arms.driver() != null)
            g.fill(dx0 - 13, y0, dx0 - 2, y0 + 2, ShipArsenal.driverReady(ship) ? Ui.alpha(Ui.CYAN, 0.95f) : Ui.alpha(Ui.SLATE, 0.6f));
        // The torpedo tick: red with no packs aboard, lit when ready, dim while reloading.
        if (arms.torpedo() != null) {
            boolean carried = ShipArsenal.packs(ship);
            g.fill(dx0 + 2, y0, dx0 + 13, y0 + 2,
                    !carried ? Ui.alpha(Ui.RED, 0.9f)
                    : ShipArsenal.torpedoReady(ship) ? Ui.alpha(Ui.GOLD, 0.95f) : Ui.alpha(Ui.SLATE, 0.6f));
            // The pack count, and the launch hint once a target is held.
            Ui.text(g, Component.literal(ShipArsenal.packCount(ship) >= 7 ? "7+"
                            : String.valueOf(ShipArsenal.packCount(ship))), dx0 + 16, y0 - 3,
                    Ui.alpha(carried ? Ui.GOLD : Ui.RED, 0.9f), 1);
            // The launch hint needs packs aboard, GunsClient.salvos() at zero, a held target and a
            // ready torpedo.
            if (carried && GunsClient.salvos() == 0 && CombatTargets.target() >= 0
                    && ShipArsenal.torpedoReady(ship)) {
                KeyHint.draw(g, Component.translatable(KEY + "torpedo_hint",
                        ModKeys.name(net.minecraft.client.Minecraft.getInstance().options.keyUse)),
                        dx0 + 34, y0 + 12, Ui.alpha(Ui.TEXT_DIM, 0.9f));
            }
        }
        // The lance or flak tick under the ring: lit when charged, dim while recharging.
        if (arms.lance() != null || arms.flak() != null) {
            // With both fitted, the lance decides readiness and colour, and flak is not shown.
            boolean charged = arms.lance() != null ? ShipArsenal.lanceReady(ship) : ShipArsenal.flakReady(ship);
            int beam = arms.lance() != null ? 0xFFB070FF : 0xFFFF8A2A;
            g.fill(dx0 - 6, y0 + 4, dx0 + 6, y0 + 6, charged ? Ui.alpha(beam, 0.95f) : Ui.alpha(Ui.SLATE, 0.6f));
        }
        // Flare banks: a pip per flare, dim when spent.
        if (arms.flares() > 0) {
            int left = ShipArsenal.flares(ship);
            // Centres the pips: each is 3 px wide on a 5 px pitch, so the row is flares*5-2 wide;
            // for 3 flares that is 13 px, starting at dx0-6.
            int fx = dx0 - (arms.flares() * 5 - 2) / 2;
            // Pips left of the remaining count are lit, so spent flares go dark from the right
            // end.
            for (int i = 0; i < arms.flares(); i++)
                g.fill(fx + i * 5, y0 + 9, fx + i * 5 + 3, y0 + 12,
                        i < left ? Ui.alpha(0xFFFFC060, 0.95f) : Ui.alpha(Ui.SLATE, 0.5f));
        }
        if (over) {
            Ui.text(g, Component.translatable(KEY + "overheat"), Math.round(x) + 24, Math.round(y) - 4, Ui.RED, 1);
        } else if ((fire == null || fire.shots == 0) && (ShipGuns.mount(ship).count() > 0 || arms.trigger())
                && !Combat.engaged(ship)) {
            // Until the first shot, show which key fires.
            KeyHint.draw(g, Component.translatable(KEY + "fire_hint",
                    ModKeys.name(Minecraft.getInstance().options.keyAttack)), Math.round(x) + 24, Math.round(y) - 4, Ui.alpha(Ui.TEXT_DIM, 0.9f));
        }
        // A confirming flash: four strokes leaving the ring, faded over four ticks.
        if (fire != null && fire.sinceHit < 4) {
            // Strokes start 7 px out and move 1.6 px per tick while fading to zero over four
            // ticks; sinceHit 2 with partial 0.5 gives reach 11 and alpha 0.375.
            float reach = 7 + (fire.sinceHit + partial) * 1.6f;
            int a = Ui.alpha(Ui.TEXT, 1.0f - (fire.sinceHit + partial) / 4.0f);
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sy = -1; sy <= 1; sy += 2)
                    Ui.line(g, x + sx * reach, y + sy * reach, x + sx * (reach + 4), y + sy * (reach + 4), 1.5f, a);
        }
    }

    /** The target: a bracket that tightens as the lock builds, its name, bars and distance. */
    private static void target(GuiGraphicsExtractor g, SkyView sky, ShipEntity ship, Vec3 eye,
                                float partial, float clock, double aimRange) {
        var level = ship.level();
        // A negative id means no target is held.
        Entity target = CombatTargets.target() < 0 ? null : level.getEntity(CombatTargets.target());
        if (target == null || !target.isAlive()) return;
        Vec3 at = shown(target, partial);
        float[] out = new float[2];
        if (!Ui.project(sky, at, eye, out)) return;
        // Range is measured from the gun origin, not the camera, so it matches the aim range it is
        // compared against.
        double range = at.distanceTo(ShipGuns.aimFrom(ship, partial));
        // Size the bracket from the target's projected height.
        float half = 12;
        float[] top = new float[2];
        // Projects a point above the centre by half the height plus half the width; the bracket
        // half-size is 1.25 times the pixel gap, clamped to 9..46. If that point fails to project,
        // 12 stays.
        if (Ui.project(sky, at.add(0, target.getBbHeight() * 0.5 + target.getBbWidth() * 0.5, 0), eye, top))
            half = Mth.clamp(Math.abs(top[1] - out[1]) * 1.25f, 9, 46);
        // The bracket tightens and warms as the lock builds, and pulses once locked.
        float plant = CombatTargets.lock();
        boolean far = range > aimRange;
        // Beyond sight range the bracket dims; inside it goes from gold to red as the lock builds.
        int ring = far ? Ui.alpha(Ui.TEXT_DIM, 0.8f) : Ui.mix(Ui.GOLD, Ui.RED, plant);
        // Lock 0 draws at 1.35 times half, lock 1 at exactly half; for example half 20 at lock 0.5
        // gives 23. A held lock adds a ±0.8 px wobble.
        float size = half * (1.35f - 0.35f * plant) + (CombatTargets.locked() ? Mth.sin(clock * 16) * 0.8f : 0);
        Ui.corners(g, out[0], out[1], size, Ui.alpha(ring, 0.95f));
        // The target's name above the bracket.
        int iconX = Math.round(out[0]), iconY = Math.round(out[1] - size) - 12 - 3;
        Ui.textCentered(g, Component.literal(target.getDisplayName().getString()
                .toUpperCase(java.util.Locale.ROOT)), iconX, iconY, ring, 1);
        // Raiders get hull and shield bars, and status lines above the name.
        if (target instanceof RaiderEntity oneRaider) {
            // Bar half-width follows the bracket but never drops below 12 px.
            int bar = Math.max(12, Math.round(size));
            int barX = Math.round(out[0]), barY = Math.round(out[1] + size) + 4;
            float hp = oneRaider.health();
            g.fill(barX - bar, barY, barX + bar, barY + 2, Ui.alpha(0xFF050814, 0.7f));
            // Health is used as a fraction: width is twice the half-width times it, turning red at
            // or below 0.25.
            g.fill(barX - bar, barY, barX - bar + Math.round(bar * 2 * hp), barY + 2,
                    Ui.alpha(hp > 0.25f ? Ui.GOLD : Ui.RED, 0.95f));
            // The shield bar sits above the hull bar; the first shield seen explains itself once.
            if (oneRaider.shield() >= 0 && !oneRaider.derelict()) {
                g.fill(barX - bar, barY - 3, barX + bar, barY - 1, Ui.alpha(0xFF050814, 0.7f));
                g.fill(barX - bar, barY - 3, barX - bar + Math.round(bar * 2 * oneRaider.shield()), barY - 1,
                        Ui.alpha(0xFFB070FF, 0.95f));
                // Posts the explanation once the first time a raider is seen with a shield above
                // zero, then the static flag keeps it from repeating.
                if (!voidHinted && oneRaider.shield() > 0) {
                    voidHinted = true;
                    CometClient.post(Component.translatable(KEY + "void_shield"),
                            Component.translatable(KEY + "void_shield_line"), 0xFFB070FF, 6000L);
                }
            }
            // The derelict label or a status line goes 12 px above the name. Trophy raiders add a
            // drive bar just below the hull bar.
            if (oneRaider.derelict()) {
                Ui.textCentered(g, Component.translatable(KEY + "derelict"), iconX, iconY - 12, Ui.alpha(Ui.GOLD, 0.95f), 1);
            } else if (oneRaider.trophy()) {
                // The drive bar, and a box on the engines to aim at.
                int stamp = 0xFFFF9A3A;
                g.fill(barX - bar, barY + 3, barX + bar, barY + 5, Ui.alpha(0xFF050814, 0.7f));
                g.fill(barX - bar, barY + 3, barX - bar + Math.round(bar * 2 * oneRaider.drive()), barY + 5, Ui.alpha(stamp, 0.95f));
                // Engine position sampled at game time plus partial, the same clock shown() uses
                // for raiders.
                Vec3 burner = oneRaider.engines((double) oneRaider.level().getGameTime() + partial);
                float[] burn = new float[2];
                if (burner != null && Ui.project(sky, burner, eye, burn)) {
                    // The engine box half-size pulses between 2.5 and 4.5 px.
                    float hot = 3.5f + 1.0f * Mth.sin(clock * 7.0f);
                    int beacon = Ui.alpha(stamp, 0.95f);
                    Ui.line(g, burn[0] - hot, burn[1] - hot, burn[0] + hot, burn[1] - hot, 1.0f, beacon);
                    Ui.line(g, burn[0] + hot, burn[1] - hot, burn[0] + hot, burn[1] + hot, 1.0f, beacon);
                    Ui.line(g, burn[0] + hot, burn[1] + hot, burn[0] - hot, burn[1] + hot, 1.0f, beacon);
                    Ui.line(g, burn[0] - hot, burn[1] + hot, burn[0] - hot, burn[1] - hot, 1.0f, beacon);
                }
            }
            if (oneRaider.mode() == 2) {
                Ui.textCentered(g, Component.translatable(KEY + "fleeing"), iconX, iconY - 12, Ui.alpha(Ui.GOLD, 0.9f), 1);
            } else if (ArkFx.shielded(oneRaider)) {
                Ui.textCentered(g, Component.translatable(KEY + "ark_sealed"), iconX, iconY - 12, Ui.alpha(0xFF7AD4FF, 0.95f), 1);
            }
        }
        // Distance in whole blocks below the bars, with the "far" wording and dim colour once
        // beyond sight range.
        Ui.textCentered(g, Component.translatable(KEY + (far ? "far" : "range"), (int) Math.round(range)),
                Math.round(out[0]), Math.round(out[1] + size) + 9, far ? Ui.alpha(Ui.TEXT_DIM, 0.9f) : Ui.alpha(Ui.TEXT, 0.9f), 1);
        // Living targets get a hull bar in the same slot, turning red at or below 0.35; a zero max
        // health skips it, avoiding a divide by zero.
        if (target instanceof LivingEntity living && living.getMaxHealth() > 0) {
            int bar = Math.max(10, Math.round(size));
            int barX = Math.round(out[0]), barY = Math.round(out[1] + size) + 4;
            // Clamped so overhealed or negative values still give a bar inside its track.
            float hp = Mth.clamp(living.getHealth() / living.getMaxHealth(), 0, 1);
            g.fill(barX - bar, barY, barX + bar, barY + 2, Ui.alpha(0xFF050814, 0.7f));
            g.fill(barX - bar, barY, barX - bar + Math.round(bar * 2 * hp), barY + 2,
                    Ui.alpha(hp > 0.35f ? Ui.GOLD : Ui.RED, 0.95f));
        }
    }

    /** The incoming-torpedo alarm with its countermeasure hint; true when it is shown. */
    private static boolean torpedoes(GuiGraphicsExtractor g, Ui.View ui, ShipEntity ship) {
        // A negative eta means nothing is incoming; returning false lets draw fall through to the
        // devourer and clinger alarms.
        float soonest = WeaponFx.eta(ship);
        if (soonest < 0) return false;
        int bolts = WeaponFx.incoming(ship).size();
        // One decimal with Locale.ROOT, so the decimal separator does not change with the player's
        // locale.
        String eta = String.format(java.util.Locale.ROOT, "%.1f", soonest);
        // The plural message, carrying the count, is used only when more than one torpedo is
        // incoming.
        AnomalyHud.alarm(g, ui, bolts > 1
                ? Component.translatable(KEY + "torpedoes_in", bolts, eta)
                : Component.translatable(KEY + "torpedo_in", eta), Ui.RED);
        // Flares if any are left, otherwise a hint to dodge.
        boolean chaff = ShipArsenal.flares(ship) > 0;
        MutableComponent doctrine = chaff
                ? Component.translatable(KEY + "flares_hint",
                        ModKeys.name(net.minecraft.client.Minecraft.getInstance().options.keySwapOffhand))
                : Component.translatable(KEY + "torpedo_dodge");
        // The backdrop spans y 122 to 137, centred, 8 px wider on each side than the hint.
        int wide = ui.width() / 2;
        int keyHalf = KeyHint.width(doctrine) / 2 + 8;
        g.fill(wide - keyHalf, 122, wide + keyHalf, 137, Ui.alpha(0xFF050814, 0.55f));
        KeyHint.drawCentered(g, doctrine, wide, 126, Ui.alpha(chaff ? 0xFFFFC060 : Ui.TEXT, 0.95f));
        return true;
    }

    /** Incoming torpedoes and threatening ships, marked on screen or by an arrow at the edge. */
    private static void threats(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship,
                                 Vec3 eye, float partial, float clock) {
        // The same local-pilot rule as draw uses for its other personal layers.
        if (ship.pilot() != Minecraft.getInstance().player) return;
        float[] out = new float[2];
        float cx = sky.centerX();
        float cy = sky.centerY();
        // Threat marks pulse between 0.3 and 1.0 alpha.
        float pulse = 0.65f + 0.35f * Mth.sin(clock * 9.0f);
        for (WeaponFx.Foe bolt : WeaponFx.incoming(ship)) {
            Vec3 off = bolt.shown(partial).subtract(eye);
            double dist = off.length();
            // Skips torpedoes within 2 blocks, which also keeps the division below well away from
            // zero.
            if (dist < 2.0) continue;
            // Projects only the unit direction; the result says whether it lies ahead of the
            // camera, and out is filled either way for the arrow below.
            boolean ahead = sky.project(new Vector3f((float) (off.x / dist), (float) (off.y / dist),
                    (float) (off.z / dist)), out);
            float blink = 0.6f + 0.4f * Mth.sin(clock * 18.0f);
            // Marked in place only when ahead and passing onScreen with a -14 margin; otherwise it
            // falls through to the edge arrow.
            if (ahead && sky.onScreen(out[0], out[1], -14)) {
                // A blinking ring on the torpedo, with its label and range.
                Ui.arc(g, out[0], out[1], 7, 0, Mth.TWO_PI, 1.5f, Ui.alpha(Ui.RED, blink));
                Ui.textCentered(g, Component.translatable(KEY + "torpedo_mark"),
                        Math.round(out[0]), Math.round(out[1]) - 18, Ui.alpha(Ui.RED, 0.95f), 1);
                Ui.textCentered(g, Component.translatable(KEY + "range", (int) Math.round(dist)),
                        Math.round(out[0]), Math.round(out[1]) + 11, Ui.alpha(Ui.TEXT, 0.9f), 1);
                continue;
            }
            // The arrow points from the screen centre toward the projected spot, flipped when the
            // thing is behind. A near-zero vector defaults to straight down.
            float ex = out[0] - cx, ey = out[1] - cy;
            if (!ahead) { ex = -ex; ey = -ey; }
            float len = Mth.sqrt(ex * ex + ey * ey);
            if (len < 1e-3f) { ex = 0; ey = 1; len = 1; }
            float nx = ex / len, ny = ey / len;
            // reach is the smaller distance to an inset box (34 px from the sides, 60 from top and
            // bottom); with cx 200 and direction (1,0) it is 166, putting the tip at x 366.
            float reach = Math.min((cx - 34) / Math.max(1e-3f, Math.abs(nx)),
                    (cy - 60) / Math.max(1e-3f, Math.abs(ny)));
            arrow(g, cx + nx * reach, cy + ny * reach, nx, ny, Ui.alpha(Ui.RED, blink));
        }
        // The held target is skipped here because target() already brackets it.
        for (int id : CombatTargets.threats()) {
            Entity masked = ship.level().getEntity(id);
            if (masked == null || !masked.isAlive() || id == CombatTargets.target()) continue;
            Vec3 off = shown(masked, partial).subtract(eye);
            double dist = off.length();
            // Threats within 1 block are skipped, which also guards the normalising division.
            if (dist < 1.0) continue;
            boolean ahead = sky.project(new Vector3f((float) (off.x / dist), (float) (off.y / dist),
                    (float) (off.z / dist)), out);
            if (ahead && sky.onScreen(out[0], out[1], -14)) {
                float k = 4;
                int mark = Ui.alpha(Ui.RED, 0.9f * pulse);
                Ui.line(g, out[0] - k, out[1], out[0], out[1] - k, 1.0f, mark);
                Ui.line(g, out[0], out[1] - k, out[0] + k, out[1], 1.0f, mark);
                Ui.line(g, out[0] + k, out[1], out[0], out[1] + k, 1.0f, mark);
                Ui.line(g, out[0], out[1] + k, out[0] - k, out[1], 1.0f, mark);
                continue;
            }
            // The chevron stands at the screen edge, turned along the bearing.
            float ex = out[0] - cx, ey = out[1] - cy;
            if (!ahead) { ex = -ex; ey = -ey; }
            float len = Mth.sqrt(ex * ex + ey * ey);
            if (len < 1e-3f) { ex = 0; ey = 1; len = 1; }
            float nx = ex / len, ny = ey / len;
            float reach = Math.min((cx - 34) / Math.max(1e-3f, Math.abs(nx)),
                    (cy - 60) / Math.max(1e-3f, Math.abs(ny)));
            arrow(g, cx + nx * reach, cy + ny * reach, nx, ny, Ui.alpha(Ui.RED, pulse));
        }
    }

    /** A creature clinging to the hull raises its own alarm. */
    private static void alarm(GuiGraphicsExtractor g, Ui.View ui, ShipEntity ship) {
        // A negative clinger id means nothing is on the hull.
        Entity stage = CombatTargets.clinger() < 0 ? null : ship.level().getEntity(CombatTargets.clinger());
        if (!(stage instanceof Creature brood) || !brood.isAlive()) return;
        // If a kind has both abilities, THIEF wins over DRAIN; with neither, the alarm reads as
        // latched.
        String role = brood.kind().has(Ability.THIEF) ? "prying" : brood.kind().has(Ability.DRAIN) ? "draining" : "latched";
        // Only a draining clinger sets the cockpit ink signal, at full strength.
        if (role.equals("draining")) CockpitSignals.ink(1.0f);
        AnomalyHud.alarm(g, ui, Component.translatable("space.unbound.fauna." + role, brood.getType().getDescription()), HOT);
    }

    /** Loot and course marks left by raiders, on screen or by an arrow at the edge. */
    private static void spoils(GuiGraphicsExtractor g, SkyView sky, ShipEntity ship, Vec3 eye, float clock) {
        if (RaiderFx.marks().isEmpty()) return;
        long now = ship.level().getGameTime();
        float[] out = new float[2];
        float cx = sky.centerX(), cy = sky.centerY();
        for (RaiderFx.Mark hint : RaiderFx.marks()) {
            // Marks whose expiry game time has passed are skipped but not removed here.
            if (hint.until() < now) continue;
            Vec3 off = hint.at().subtract(eye);
            double dist = off.length();
            if (dist < 1.0) continue;
            boolean ahead = sky.project(new Vector3f((float) (off.x / dist), (float) (off.y / dist),
                    (float) (off.z / dist)), out);
            // Colour 0 marks loot in gold; any other colour is a course mark made opaque by OR-ing
            // in full alpha. Alpha pulses between 0.5 and 1.0.
            int color = Ui.alpha(hint.colour() == 0 ? Ui.GOLD : 0xFF000000 | hint.colour(),
                    0.75f + 0.25f * Mth.sin(clock * 6));
            // Skip marks whose labels are hidden, and course marks near a visible ark.
            if (!SkyLabels.show(hint.colour() != 0 ? SkyLabels.Kind.COURSE : SkyLabels.Kind.LOOT,
                    hint.at(), ahead ? out[0] : -1, ahead ? out[1] : -1, false)) continue;
            // Course marks within 260 blocks are dropped while ArkFx reports the ark visible from
            // the eye.
            if (hint.colour() != 0 && dist < 260 && ArkFx.visible((ClientLevel) ship.level(), eye)) continue;
            if (ahead && sky.onScreen(out[0], out[1], -14)) {
                float k = 5;
                Ui.line(g, out[0] - k, out[1], out[0], out[1] - k, 1.5f, color);
                Ui.line(g, out[0], out[1] - k, out[0] + k, out[1], 1.5f, color);
                Ui.line(g, out[0] + k, out[1], out[0], out[1] + k, 1.5f, color);
                Ui.line(g, out[0], out[1] + k, out[0] - k, out[1], 1.5f, color);
                Ui.textCentered(g, Component.translatable(KEY + hint.label(), (int) Math.round(dist)),
                        Math.round(out[0]), Math.round(out[1]) + 9, color, 1);
                continue;
            }
            float ex = out[0] - cx, ey = out[1] - cy;
            if (!ahead) { ex = -ex; ey = -ey; }
            float len = Mth.sqrt(ex * ex + ey * ey);
            if (len < 1e-3f) { ex = 0; ey = 1; len = 1; }
            float nx = ex / len, ny = ey / len;
            float reach = Math.min((cx - 34) / Math.max(1e-3f, Math.abs(nx)),
                    (cy - 60) / Math.max(1e-3f, Math.abs(ny)));
            arrow(g, cx + nx * reach, cy + ny * reach, nx, ny, color);
        }
    }

    /** The combat panel on the left: who is hunting, who is on the hull, and the burst gauge. */
    private static void panel(GuiGraphicsExtractor g, Ui.View ui, ShipEntity ship, float clock) {
        int hunters = Combat.hunters(ship);
        // No hunters means no panel, even if something is latched.
        if (hunters <= 0) return;
        int latched = CombatTargets.clinging();
        int raiders = CombatTargets.raiders();
        // The headline counts raiders when any are known, otherwise hunters.
        Component head = Component.translatable(KEY + (raiders > 0 ? "raiders" : "alert"),
                raiders > 0 ? raiders : hunters);
        // Raiders with nothing latched get the raiders status line; otherwise the line reports the
        // latched count, worded as on hull or closing.
        MutableComponent second = raiders > 0 && latched == 0
                ? Component.translatable(KEY + "raiders_state")
                : Component.translatable(latched > 0 ? KEY + "on_hull" : KEY + "closing", latched);
        MutableComponent burst = Component.translatable(KEY + "burst");
        // At least 126 px, or the widest line plus 6 px.
        int width = Math.max(126, Math.max(Ui.width(head, 1), Math.max(Ui.width(second, 1), Ui.width(burst, 1))) + 6);
        var slot = SpacePanels.place(ui, SpacePanels.Side.LEFT, "combat", 2, 54, 14, width);
        // A null slot from SpacePanels means no room this frame, so the panel is skipped.
        if (slot == null) return;
        int x = slot.x(), y = slot.y();
        if (slot.compact()) {
            // The compact form joins the headline and second line with a middle dot and drops the
            // burst gauge.
            MutableComponent line = head.copy().append(" \u00b7 ").append(second);
            g.fill(x - 6, y - 4, x + Ui.width(line, 1) + 6, y + 12, Ui.alpha(0xFF050814, 0.55f));
            g.fill(x - 6, y - 4, x - 4, y + 12, Ui.alpha(Ui.RED, 0.6f + 0.4f * Mth.sin(clock * 8)));
            Ui.text(g, line, x, y, Ui.RED, 1);
            return;
        }
        // The full panel is 48 px of content with padding, plus a red edge stripe that blinks at
        // sin(clock*8).
        g.fill(x - 6, y - 5, x + width, y + 48 + 6, Ui.alpha(0xFF050814, 0.55f));
        g.fill(x - 6, y - 5, x - 4, y + 48 + 6, Ui.alpha(Ui.RED, 0.6f + 0.4f * Mth.sin(clock * 8)));
        Ui.text(g, head, x, y, Ui.RED, 1);
        Ui.text(g, second, x, y + 12, latched > 0 ? HOT : Ui.TEXT, 1);
        Ui.text(g, burst, x, y + 24, Ui.TEXT_DIM, 1);
        // Load fills a 120 px bar, so 0.5 gives 60 px; from 0.6 the fill switches to cyan.
        float load = Combat.burst(ship);
        int bar = x, barY = y + 36 + 1;
        g.fill(bar, barY, bar + 120, barY + 3, Ui.alpha(Ui.SLATE, 0.5f));
        g.fill(bar, barY, bar + Math.round(120 * load), barY + 3,
                load >= 0.6f ? Ui.CYAN : Ui.alpha(Ui.GOLD, 0.8f));
        // A tick at 60%, where the gauge turns full colour.
        g.fill(bar + 72, barY - 1, bar + 73, barY + 4, Ui.alpha(Ui.TEXT, 0.7f));
    }

    /** Where to mark this thing, interpolated for the frame; raiders report their own spot. */
    private static Vec3 shown(Entity thing, float partial) {
        // Raiders give their own position from game time plus partial rather than their entity
        // position.
        if (thing instanceof RaiderEntity hull)
            return hull.at((double) hull.level().getGameTime() + partial);
        // Other entities are marked at mid-height of their box, at the interpolated position.
        Vec3 mark = thing.getPosition(partial).add(0, thing.getBbHeight() * 0.5, 0);
        // Drifting creatures are offset by their drift.
        if (thing instanceof Creature drifter && drifter.drifter() != null)
            mark = mark.add(drifter.drifter().shift(partial));
        return mark;
    }

    /**
     * A chevron with its tip at (x, y), pointing along the unit (dx, dy): the base sits 9 px back,
     * and the wings spread 5 px along the perpendicular. For (1,0) at (100,50), the strokes run to
     * (91,55) and (91,45).
     */
    private static void arrow(GuiGraphicsExtractor g, float x, float y, float dx, float dy, int color) {
        float len = 9, wing = 5;
        float bx = x - dx * len, by = y - dy * len;
        Ui.line(g, x, y, bx - dy * wing, by + dx * wing, 2, color);
        Ui.line(g, x, y, bx + dy * wing, by - dx * wing, 2, color);
    }
}

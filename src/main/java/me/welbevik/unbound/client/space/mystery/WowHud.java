package me.welbevik.unbound.client.space.mystery;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.mystery.WowSignal;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Wow! signal on the ship's sky while a broadcast is on: a ring toward its source that swells
 * with the signal's strength, and under it the tape as far as it has recorded.
 * Only a player who has heard the signal or laid a bearing on it knows where to look.
 */
public final class WowHud {
    private static final String KEY = "wow.unbound.";

    private WowHud() {}

    public static void draw(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship) {
        if (!SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension()) || !WowSignal.roadOpen()) return;
        long now = ship.level().getGameTime();
        if (WowSignal.window(now) < 0) return;
        Progress p = ClientProgress.get();
        boolean fixed = p.has(WowSignal.FIX);
        if (!fixed && !p.has(WowSignal.HEARD) && !p.has("radio/wow/bearing")) return;

        Vec3 to = WowSignal.source().subtract(SpaceEye.position());
        double distance = to.length();
        // Nothing to point at from inside the source itself.
        if (distance < 1.0) return;
        Vector3f dir = new Vector3f((float) (to.x / distance), (float) (to.y / distance), (float) (to.z / distance));
        float[] s = new float[2];
        if (!sky.project(dir, s) || !sky.onScreen(s[0], s[1], -8)) return;

        float strength = WowSignal.strength(now);
        // Gold once the source is fixed, cyan before, as on the bearing map.
        int color = fixed ? Ui.GOLD : Ui.CYAN;
        float pulse = 0.7f + 0.3f * Mth.sin(Util.getMillis() / 1000f * 2.4f);
        float radius = 6 + 10 * strength;
        Ui.ring(g, s[0], s[1], radius, radius + 1.5f, Ui.alpha(color, 0.9f), 1);
        Ui.ring(g, s[0], s[1], radius + 4 * pulse, radius + 4 * pulse + 1, Ui.alpha(color, 0.35f * pulse), 1);
        Ui.disc(g, s[0], s[1], 1.5f, 0xFFFFFFFF, 1);

        // The letters not yet through show as dots: "6EQ···" half way.
        int letters = WowSignal.letters(now);
        String tape = WowSignal.CODE.substring(0, letters) + "·".repeat(WowSignal.CODE.length() - letters);
        int x = Math.round(s[0]), y = Math.round(s[1] + radius + 8);
        Ui.textCentered(g, Component.translatable(KEY + "hud.signal"), x, y, Ui.alpha(color, 0.9f), 1);
        Ui.textCentered(g, Component.literal(tape), x, y + 12, 0xFFFFFFFF, 1);
    }
}

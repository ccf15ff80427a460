/*
 * Decides how a primary click on the sky is handled when it lands on a stellar body, a stellar
 * sight or the Void, and builds that sight's tooltip. primary tries three targets in order: a
 * fully observed body whose star record is missing goes to shoot, a Void sight with nothing else
 * under the aim goes to shootVoid, and otherwise a photographable stellar sight is checked inline.
 * Each path that fires reports a SIGHT payload, queues a toast and plays sounds on the given
 * Observation, and all of them share the one sentAt cooldown. lines and hint read the same
 * ClientProgress state to say what a click would do.
 */
package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.space.anomaly.BootesVoid;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.stellar.StarRecords;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/// Client-side handling of shots at stellar sights and the Bootes Void: a shot records a plate
/// when the scope tier and an imaging plate allow it, and the sight tooltip gains a hint line
/// about what a click will do.
final class StarSights {
    private static final String KEY = "space.unbound.stellar.";

    private StarSights() {}

    /// When the last record shot was sent; further shots are swallowed for a short cooldown after it.
    private static long sentAt;

    /// Offers the frame's primary shot to the stellar layer. Returns true when this layer handles
    /// it, which means it was consumed: a record went off, was refused, or the cooldown swallowed it.
    static boolean primary(Observation self, long now) {
        // A body under the aim takes precedence: when it matches a star place, has finished its
        // stage and its record is still missing, the shot goes to shoot and nothing below runs.
        SkyBody body = self.bodyAtAim();
        StarPlace place = body == null ? null : StarPlaces.bySight(body.id());
        if (place != null && self.stage(body) == Observation.Stage.DONE
                && Minecraft.getInstance().player != null && !ClientProgress.get().has(place.record())) {
            return shoot(self, now, place, body.id());
        }
        // The Void branch needs the aim clear of any star and body, so a body in front of the Void
        // is never shot as the Void.
        SkySight sign = self.sightAtAim();
        if (sign != null && sign.kind() == SkySight.Kind.VOID && self.starAtAim() == null
                && self.bodyAtAim() == null) {
            return shootVoid(self, now, sign);
        }
        StarPlace star = sign == null ? null : StarPlaces.bySight(sign.id());
        Minecraft client = Minecraft.getInstance();
        // Returning false leaves the click unconsumed, for example when the record is already
        // held, the place cannot be photographed, or something else sits under the aim.
        if (star == null || client.player == null || ClientProgress.get().has(star.record())
                || !StarRecords.photo(star) || self.starAtAim() != null || self.bodyAtAim() != null) {
            return false;
        }
        // sentAt is set only on a successful send, so refused clicks never start the cooldown;
        // with sentAt at 4000, a click at 5000 is swallowed (1000 < 1200) and one at 5200 passes.
        if (now - sentAt < 1200) {
            return true;
        }
        // The scope tier is checked before the plate, so a player lacking both sees only the scope
        // message.
        if (!self.tier.reaches(StarRecords.scope(star))) {
            self.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "record_scope", star.name()), Ui.TEXT_DIM, now, 3.0f));
            Ui.play(ModSounds.of("act.sight.record.deny"), 0.7f, 0.4f);
            return true;
        }
        // Players with infinite materials skip the plate count; no plate is taken from the
        // inventory here.
        if (!client.player.hasInfiniteMaterials()
                && client.player.getInventory().countItem(ModItems.IMAGING_PLATE.get()) < 1) {
            self.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "record_plate", star.name()), Ui.TEXT_DIM, now, 3.0f));
            Ui.play(ModSounds.of("act.sight.record.deny"), 0.7f, 0.4f);
            return true;
        }
        sentAt = now;
        self.report(ObservationPayload.Kind.SIGHT, sign.id());
        // Keyed by the sight id here, while shoot keys the same map by the body id.
        self.celebrated.put(sign.id(), now);
        self.toasts.add(new Observation.Toast(Component.translatable(
                KEY + "record", star.name(), StarPlaces.years(star.lightYears())),
                Ui.GOLD, now, 4.0f));
        Ui.play(ModSounds.of("act.sight.record"), 1.0f, 0.9f);
        Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8f, 0.8f);
        return true;
    }

    private static final String VOID = "message.unbound.epilogue.void.";

    /// Shoots the Void. The plate stage decides whether the shot comes out lit or dark; stage 0
    /// means there is nothing left to shoot, and the shot is not consumed.
    private static boolean shootVoid(Observation self, long now, SkySight sign) {
        Minecraft client = Minecraft.getInstance();
        // Without a player the stage is forced to 0 and the click is left unconsumed, which also
        // keeps client.player non-null below.
        int stage = client.player == null
                ? 0 : BootesVoid.plate(ClientProgress.get());
        if (stage == 0) {
            return false;
        }
        // The cooldown is shared with star records, so a star record blocks a Void shot for the
        // same window and the other way round.
        if (now - sentAt < 1200) {
            return true;
        }
        if (!client.player.hasInfiniteMaterials()
                && client.player.getInventory().countItem(ModItems.IMAGING_PLATE.get()) < 1) {
            self.toasts.add(new Observation.Toast(Component.translatable(VOID + "plate"),
                    Ui.TEXT_DIM, now, 3.0f));
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.7f, 0.4f);
            return true;
        }
        sentAt = now;
        self.report(ObservationPayload.Kind.SIGHT, sign.id());
        // Stage 2 gives the lit message and a higher resonance pitch of 1.2; any other non-zero
        // stage gives dark and 0.6.
        self.toasts.add(new Observation.Toast(Component.translatable(
                VOID + (stage == 2 ? "lit" : "dark")), Ui.GOLD, now, 5.0f));
        Ui.play(ModSounds.of("act.scope.void"), 1.0f, 0.9f);
        Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                0.8f, stage == 2 ? 1.2f : 0.6f);
        return true;
    }

    /**
     * Called only after primary has checked that the player is present, so client.player is not
     * null-checked here; unlike the sight path, this path does not require StarRecords.photo.
     */
    private static boolean shoot(Observation self, long now, StarPlace place, String body) {
        Minecraft client = Minecraft.getInstance();
        if (now - sentAt < 1200) {
            return true;
        }
        if (!self.tier.reaches(StarRecords.scope(place))) {
            self.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "record_scope", place.name()), Ui.TEXT_DIM, now, 3.0f));
            Ui.play(ModSounds.of("act.sight.record.deny"), 0.7f, 0.4f);
            return true;
        }
        if (!client.player.hasInfiniteMaterials()
                && client.player.getInventory().countItem(ModItems.IMAGING_PLATE.get()) < 1) {
            self.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "record_plate", place.name()), Ui.TEXT_DIM, now, 3.0f));
            Ui.play(ModSounds.of("act.sight.record.deny"), 0.7f, 0.4f);
            return true;
        }
        sentAt = now;
        self.report(ObservationPayload.Kind.SIGHT, body);
        self.celebrated.put(body, now);
        self.toasts.add(new Observation.Toast(Component.translatable(
                KEY + "record", place.name(), StarPlaces.years(place.lightYears())),
                Ui.GOLD, now, 4.0f));
        Ui.play(ModSounds.of("act.sight.record"), 1.0f, 0.9f);
        Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8f, 0.8f);
        return true;
    }

    /// The hovered sight's tooltip lines: its title, plus a hint about the next click when there is one.
    static List<FormattedText> lines(SkySight sign, FormattedText title) {
        List<FormattedText> lines = new ArrayList<>();
        lines.add(title);
        // A null hint, as for a sight with no star place, leaves the tooltip as the title alone.
        Component hint = hint(sign);
        if (hint != null) {
            lines.add(hint);
        }
        return lines;
    }

    private static @Nullable Component hint(SkySight sign) {
        // Void hints follow the plate stage: 0 reads done, 2 lit, anything else dark; unlike
        // shootVoid, this runs without checking for a player.
        if (sign.kind() == SkySight.Kind.VOID) {
            int stage = BootesVoid.plate(ClientProgress.get());
            return Component.translatable(VOID + "hint."
                    + (stage == 0 ? "done" : stage == 2 ? "lit" : "dark"), Texts.ATTACK)
                    .withStyle(style -> style.withColor(0xF0C868));
        }
        StarPlace place = StarPlaces.bySight(sign.id());
        if (place == null) {
            return null;
        }
        // A held record wins over the photo check, so a recorded star always shows known, and a
        // star that cannot be photographed shows radio.
        String which = ClientProgress.get().has(place.record())
                ? "known"
                : StarRecords.photo(place) ? "record" : "radio";
        return Component.translatable(KEY + "sight." + which, Texts.ATTACK)
                .withStyle(style -> style.withColor(0xF0C868));
    }
}

/*
 * Builds a deck's status payload and sends it to players. When the ship entity is loaded, the
 * values come from it; otherwise they come from the ship register, any running voyage and the deck
 * record. `send` always transmits and records a fingerprint and game time per player. `refresh`
 * rebuilds the payload on every call but sends only when the fingerprint changed or the last
 * recorded send is old enough. `feed` sends a motion-only payload to a list of observers and
 * leaves the recorded state alone.
 */
package me.welbevik.unbound.space.aboard;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.DeckStatusPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipStats;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Schickt den Status eines Decks und seines Schiffs an den Client. {@link #send} sendet
 * sofort; {@link #refresh} nur, wenn sich der Fingerabdruck geändert hat oder das letzte
 * Senden mehr als 200 Ticks zurückliegt.
 */
public final class DeckStatus {
    /** Klassenbuchstaben nach Index. */
    private static final String CLASSES = "CBAS";
    /** Zuletzt je Spieler gesendet: {@code [fingerprint, Spielzeit]}. */
    private static final Map<ServerPlayer, long[]> SENT = new WeakHashMap<>();

    private DeckStatus() {
    }

    /** Sendet den Status sofort und merkt sich Fingerabdruck und Zeit. */
    public static void send(ServerPlayer player, Decks.Deck deck, boolean present) {
        DeckStatusPayload payload = build(player.level().getServer(), deck);
        Services.NETWORK.sendToPlayer(player, payload);
        // Keys are held weakly, so a player instance that is no longer referenced elsewhere can
        // drop out of the map.
        SENT.put(player, new long[]{fingerprint(payload), player.level().getGameTime()});
    }

    /** Sendet nur bei geändertem Fingerabdruck oder spätestens nach 200 Ticks erneut. */
    public static void refresh(ServerPlayer player, Decks.Deck deck) {
        DeckStatusPayload payload = build(player.level().getServer(), deck);
        long[] sent = SENT.get(player);
        long now = player.level().getGameTime();
        long hash = fingerprint(payload);
        // A missing entry always sends. If the last send was at tick 1000, tick 1200 resends only
        // on a changed hash, because 200 is not greater than 200; tick 1201 resends regardless.
        if (sent == null || sent[0] != hash || now - sent[1] > 200) {
            Services.NETWORK.sendToPlayer(player, payload);
            SENT.put(player, new long[]{hash, now});
        }
    }

    /**
     * Schickt Position, Lage, Geschwindigkeit und Sprungfortschritt des Schiffs an alle
     * Beobachter, ohne Fingerabdruckprüfung.
     */
    public static void feed(List<ServerPlayer> tracked, ShipEntity ship) {
        Vec3 warp = ship.jumpArrival();
        // Speed is the per-tick movement length times 20, giving blocks per second. Without a jump
        // arrival, the current position stands in as the jump target.
        DeckStatusPayload payload = DeckStatusPayload.feed(ship.getUUID(),
                ship.level().dimension().identifier().toString(),
                ship.position(), ship.getYRot(), ship.getXRot(), ship.roll(1f), (float) (ship.getDeltaMovement().length() * 20),
                ship.jumpProgress(0f), warp == null ? ship.position() : warp);
        for (ServerPlayer player : tracked) Services.NETWORK.sendToPlayer(player, payload);
    }

    private static DeckStatusPayload build(MinecraftServer server, Decks.Deck deck) {
        UUID ship = deck.ship();
        ShipEntity live = Boarding.loadedShip(server, deck);
        ShipRecords.Entry entry = ShipRecords.of(server).get(ship);
        if (live != null) {
            // Geladenes Schiff: Werte direkt aus der Entität.
            ShipForm form = live.form();
            ShipKit kit = live.kit();
            Vec3 jump = live.jumpArrival();
            String pilot = live.pilot() == null ? "" : live.pilot().getPlainTextName();
            // Hull and fuel are sent as fractions of capacity, with fuel capacity being the tank
            // times 1000; a tank of 2 holding 1500 fuel gives 0.75. A capacity of zero yields -1
            // instead of a division.
            return new DeckStatusPayload(false,
                    ship, live.base().id(), kit.classLetter(), live.level().dimension().identifier().toString(),
                    live.landed(), live.voyageLine(),
                    live.position(), live.getYRot(), live.getXRot(), live.roll(1f),
                    (float) (live.getDeltaMovement().length() * 20), live.jumpProgress(0f),
                    jump == null ? live.position() : jump,
                    kit.moduleIds().stream().filter(id -> !id.isEmpty()).toList(),
                    ShipKit.openSlots(form), form.hull() > 0 ? live.hull() / form.hull() : -1f,
                    form.tank() > 0 ? live.fuel() / (form.tank() * 1000f) : -1f, pilot,
                    deck.origin(), deck.origin().offset(deck.size()).offset(-1, -1, -1));
        }
        // Nicht geladenes Schiff: Werte aus Schiffsregister, laufender Reise und Deck.
        Voyages.Entry voyage = Voyages.of(server).entry(ship);
        String form = entry != null && !entry.form().isEmpty() ? entry.form() : deck.form();
        // The class index is clamped to 0–3 before it indexes the letters, so 5 gives 'S' and -1
        // gives 'C'. Without a register entry the letter is also "C".
        String klass = entry != null ? String.valueOf(CLASSES.charAt(Math.max(0, Math.min(3, entry.shipClass())))) : "C";
        List<String> modules = entry != null ? entry.modules().stream().filter(id -> !id.isEmpty()).toList() : List.of();
        ShipForm shipForm = entry == null ? null : ShipCatalog.form(form);
        // Open slots come from stats built from the form, class and module list. The value is 0
        // without a register entry or when the catalog yields no form.
        int openSlots = shipForm == null ? 0 : ShipKit.openSlots(ShipStats.of(shipForm, entry.shipClass(), entry.modules()));
        float hull = -1f;
        float facing = deck.facing();
        // Hull is -1 unless a running voyage's snapshot holds a "hull" value; fuel is always -1 in
        // this branch.
        if (voyage != null) hull = voyage.snapshot().getFloatOr("hull", -1f);
        String where = (voyage != null ? voyage.space() : deck.where()).identifier().toString();
        // The ship counts as landed only when no voyage runs and the deck's world is not a space
        // world. Rotation, speed and jump progress are zero, and the deck position doubles as the
        // jump target. The last argument is the inclusive far corner: origin (0,16,0) with size
        // (16,8,16) gives (15,23,15).
        return new DeckStatusPayload(false,
                ship, form, klass, where, voyage == null && !SpaceMap.isSpace(deck.where()),
                voyage != null ? voyage.voyage() : "", deck.at(), facing, 0f, 0f, 0f, 0f, deck.at(),
                modules, openSlots, hull, -1f, "",
                deck.origin(), deck.origin().offset(deck.size()).offset(-1, -1, -1));
    }

    /**
     * Fingerabdruck der Statusdaten; Position und Blickrichtung zählen nur, wenn keine
     * Reise läuft.
     */
    private static long fingerprint(DeckStatusPayload s) {
        // Each field is folded in with a multiplier of 31. Hull and fuel are rounded to steps of
        // 1/50, so a change from 0.50 to 0.509 leaves the hash unchanged.
        long hash = s.form().hashCode();
        hash = hash * 31 + s.klass().hashCode();
        hash = hash * 31 + s.world().hashCode();
        hash = hash * 31 + (s.landed() ? 1 : 0);
        hash = hash * 31 + s.voyage().hashCode();
        hash = hash * 31 + s.modules().hashCode();
        hash = hash * 31 + Math.round(s.hull() * 50);
        hash = hash * 31 + Math.round(s.fuel() * 50);
        hash = hash * 31 + s.pilot().hashCode();
        // Position (whole blocks) and yaw (5-degree buckets) count only outside a voyage, so
        // movement during travel alone does not force a resend.
        if (s.voyage().isEmpty()) {
            hash = hash * 31 + Math.round(s.at().x) * 7919 + Math.round(s.at().y) * 104729 + Math.round(s.at().z);
            hash = hash * 31 + Math.round(s.yaw() / 5f);
        }
        return hash;
    }
}

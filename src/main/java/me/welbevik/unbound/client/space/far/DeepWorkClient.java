/*
 * Adds pilot hints for deep-road places to the ship HUD through ShipHints. draw() returns early
 * unless the ship is in a deep place, not jumping and being piloted. It then hands lands places to
 * DeepLandsClient and picks the sea or hall branch. The sea branch reads the synced coolant pair
 * from FarClient and keeps it in static fields, so a coolant line stays up after a change with
 * positive gain; it then warns about a nearby blister and shows the next progress step. The hall
 * branch picks the beam the pilot is most likely aiming at and reports how many intact beams it
 * holds; intact() is also used by DeepPlaceClient.
 */
package me.welbevik.unbound.client.space.far;

import java.util.Locale;
import java.util.function.Predicate;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModDeep;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.DeepField;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Pilot hints for the deep places: which seam to cut in the halls, the coolant reading and
 *  nearby blisters in the seas, and what is still left to do. */
public final class DeepWorkClient {
    /**
     * ARGB colours for the hint lines, each with a full alpha byte.
     */
    private static final int WATER = 0xFF8CC8FF;
    private static final int AMBER = 0xFFFFC060;
    private static final int DANGER = 0xFFFF8060;

    // the last coolant reading, and when it last changed with a positive gain
    private static float lastGain;
    private static float lastShare;
    /**
     * Stays -1 until a positive gain is seen; the timer check needs gainAt > 0, so no coolant line
     * shows before then.
     */
    private static long gainAt = -1L;

    private DeepWorkClient() {
    }

    /**
     * Hint keys are looked up on the deep road under the place. prefix, so hint.water becomes
     * place.hint.water.
     */
    private static Component text(String id, Object... args) {
        return FarRoads.DEEP.text("place." + id, args);
    }

    public static void draw(GuiGraphicsExtractor g, Ui.View ui, SkyView view,
                             ShipEntity ship, FarPlace place) {
        if (place.road() != FarRoads.DEEP || ship.jumping() || !ShipHud.piloting(ship)) {
            return;
        }
        DeepField field = DeepField.of(place);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Flips every 400 ms and alternates danger and amber on urgent hints.
        boolean pulse = Util.getMillis() / 400 % 2 == 0;
        // Distances are measured from the mid-height of the ship's bounding box.
        Vec3 from = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        if (field.land() != null) {
            DeepLandsClient.draw(level, ship, field.land(), from, pulse);
            return;
        }
        if (field.sea()) {
            sea(level, ship, field, from, pulse);
        } else {
            halls(level, ship, field, from, pulse);
        }
    }

    private static void sea(ClientLevel level, ShipEntity ship, DeepField field, Vec3 center,
                            boolean pulse) {
        float share = FarClient.place("coolant");
        float gain = FarClient.place2("coolant");
        long now = Util.getMillis();
        // the coolant line stays up for three seconds after the last change with a gain
        if (share != lastShare || gain != lastGain) {
            lastShare = share;
            lastGain = gain;
            gainAt = gain > 0 ? now : gainAt;
        }
        if (gainAt > 0 && now - gainAt < 3000) {
            // Gain is shown divided by 1000 to two decimals and share as a whole percent: gain
            // 1500 and share 0.42 read 1.50 and 42.
            ShipHints.add(10, text("hint.coolant",
                            String.format(Locale.ROOT, "%.2f", gain / 1000F),
                            Math.round(share * 100)),
                    WATER);
        }
        // warn about the first loaded blister within 16 blocks of the hull; pulsing under 6
        double half = ship.getBbWidth() * 0.5;
        for (DeepField.Blister blister : field.blisters()) {
            // The gap from hull to blister surface is the centre distance minus the blister radius
            // minus half the ship width. For example, 25 − 8 − 1.5 = 15.5 is within 16 blocks but
            // not hot.
            double edge = blister.center.distanceTo(center) - blister.radius - half;
            // Only loaded positions whose block is still a steam blister count, so a removed
            // blister stops warning.
            if (edge < 16 && level.isLoaded(blister.pos())
                    && level.getBlockState(blister.pos()).is(ModDeep.STEAM_BLISTER.get())) {
                boolean hot = edge < 6;
                // A negative gap, where the hull overlaps the blister, is shown as 0.
                ShipHints.add(8, text(hot ? "hint.blister_hot" : "hint.blister",
                                Math.max(0, (int) Math.round(edge))),
                        hot ? (pulse ? DANGER : AMBER) : Ui.alpha(AMBER, 0.85F));
                break;
            }
        }
        Progress progress = ClientProgress.get();
        // The chain shows at most one line: water until that step is recorded, then a burrow mouth
        // within 60 blocks if any, otherwise the vein until that step is recorded.
        if (!progress.has("underdeep/ringwoodite_sea/water")) {
            ShipHints.add(30, text("hint.water", ModKeys.name(ModKeys.SHIP_BEAM)), Ui.alpha(WATER, 0.9F));
        } else if (field.burrows().stream().anyMatch(b -> b.mouth().distanceTo(center) < 60)) {
            ShipHints.add(32, text("hint.burrow"), Ui.alpha(WATER, 0.9F));
        } else if (!progress.has("underdeep/ringwoodite_sea/vein")) {
            ShipHints.add(34, text("hint.vein"), Ui.TEXT_FAINT);
        }
    }

    private static void halls(ClientLevel level, ShipEntity ship, DeepField field, Vec3 center,
                              boolean pulse) {
        Vec3 look = ship.getLookAngle();
        DeepField.Beam target = null;
        double best = Double.MAX_VALUE;
        for (DeepField.Beam beam : field.beams()) {
            Vec3 to = beam.at(0.5).subtract(center);
            double distance = to.length();
            if (distance > 90 || !DeepWorkClient.intact(level, beam)) {
                continue;
            }
            // The score weights distance by how far the beam lies off the look direction: ×0.6
            // straight ahead, ×1.6 to the side, ×2.6 behind. A beam 40 blocks ahead scores 24 and
            // beats one 20 blocks to the side, which scores 32.
            double score = distance * (1.6 - to.normalize().dot(look));
            if (score < best) {
                best = score;
                target = beam;
            }
        }
        if (target != null) {
            // A strained target pulses between danger and amber; a free one stays amber.
            int strained = DeepWorkClient.strained(level, target);
            // the count of intact beams this one still holds
            ShipHints.add(12, strained > 0
                            ? text("hint.seam_strained", strained)
                            : text("hint.seam_free"),
                    strained > 0 ? (pulse ? DANGER : AMBER) : AMBER);
        } else if (!ClientProgress.get().has("underdeep/bridgmanite_halls/cut")) {
            // Without a target, the beam-key hint shows only until the halls cut step is recorded.
            ShipHints.add(30, text("hint.halls", ModKeys.name(ModKeys.SHIP_BEAM)), Ui.alpha(AMBER, 0.9F));
        }
        // warn when carrying bridgmanite without a pressure capsule
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            boolean carrying = player.getInventory()
                    .contains(stack -> stack.is(ModDeep.BRIDGMANITE.get()));
            boolean capsule = player.getInventory()
                    .contains(stack -> stack.is(ModDeep.PRESSURE_CAPSULE.get()));
            // Warns only when bridgmanite is in the inventory and no pressure capsule is.
            if (carrying && !capsule) {
                ShipHints.add(14, text("hint.no_capsule"), pulse ? DANGER : AMBER);
            }
        }
    }

    /** A beam is intact while its seam block is loaded and still a bridgmanite seam. */
    static boolean intact(ClientLevel level, DeepField.Beam beam) {
        BlockPos seam = beam.seam();
        return level.isLoaded(seam) && level.getBlockState(seam).is(ModDeep.BRIDGMANITE_SEAM.get());
    }

    /**
     * Counts the beams in target.held whose seams are intact, the same test DeepPlaceClient uses
     * to mark a holder free; 0 means the target holds no intact beam.
     */
    static int strained(ClientLevel level, DeepField.Beam target) {
        int n = 0;
        for (DeepField.Beam held : target.held) {
            if (intact(level, held)) {
                n++;
            }
        }
        return n;
    }
}

/*
 * Reacts to blocks broken in the Underdeep dimension. mined forwards blocks mined from a ship to
 * broken. broken finds the DeepField under the block's column and lets the field's own land handle
 * the break if it has one. Otherwise it dispatches on the block: ringwoodite grants progress and
 * refills a coolant ship through drink, steam blisters burst through DeepHazards, and bridgmanite
 * seams outside the sea are matched to a beam and cut. cut either clears the middle of one beam,
 * or, when strained finds intact beams held by it, brings the whole web down, sharing the CHAIN
 * budget between its beams.
 */
package me.welbevik.unbound.space.far.deep;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDeep;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DeepWork {

    /** Underdeep progress ids. */
    public static final String WATER = "underdeep/ringwoodite_sea/water";
    public static final String VEIN = "underdeep/ringwoodite_sea/vein";
    public static final String STEAMED = "underdeep/ringwoodite_sea/steam";
    public static final String CUT = "underdeep/bridgmanite_halls/cut";
    public static final String BURST = "underdeep/bridgmanite_halls/burst";
    public static final String CARRIED = "underdeep/bridgmanite_halls/carried";

    /** coolant restored per broken block, plain ringwoodite and vein */
    private static final float WET = 150f, RICH = 400f;
    /**
     * the clearing budget of one cut: a lone beam spends it all, a burst web
     * shares it out evenly between every beam that goes down.
     */
    private static final int CHAIN = 2000;

    /**
     * Only static members; the class is never instantiated.
     */
    private DeepWork() {}

    /** Passes a block mined from a ship on to {@link #broken}, in the Underdeep only. */
    public static void mined(ServerLevel level, ShipEntity hull, Player player, BlockPos pos, BlockState state) {
        if (level.dimension() != DeepRoad.UNDERDEEP) return;
        // A non-server player becomes null, so broken skips progress and coolant cues but still
        // handles the hull.
        broken(level, player instanceof ServerPlayer sp ? sp : null, hull, pos, state);
    }

    /** Handles a broken block in the Underdeep: coolant from ringwoodite, blisters burst, seams cut. */
    public static void broken(ServerLevel level, @Nullable ServerPlayer player, @Nullable ShipEntity hull, BlockPos pos, BlockState state) {
        if (level.dimension() != DeepRoad.UNDERDEEP) return;
        Block b = state.getBlock();
        // The field is looked up by the centre of the block's column, so the block's Y plays no
        // part in choosing it.
        DeepField here = DeepField.at(pos.getX() + 0.5, pos.getZ() + 0.5);
        // Outside any field the break has no effect, not even coolant.
        if (here == null) return;
        // a field with its own land handles its own breaks
        if (here.land() != null) { here.land().broken(level, player, hull, pos, state); return; }
        if (b == ModDeep.HYDROUS_RINGWOODITE.get() || b == ModDeep.RINGWOODITE_VEIN.get()) {
            // A vein grants both WATER and VEIN, while plain ringwoodite grants only WATER.
            boolean vein = b == ModDeep.RINGWOODITE_VEIN.get();
            if (player != null) {
                ProgressManager.grant(player, WATER);
                if (vein) ProgressManager.grant(player, VEIN);
            }
            // Coolant flows only when a ship did the breaking; a player breaking by hand gets
            // progress but no refill.
            if (hull != null) drink(level, hull, player, pos, vein ? RICH : WET);
        } else if (b == ModDeep.STEAM_BLISTER.get()) {
            DeepField.Blister blister = DeepHazards.blisterAt(here, pos);
            // A blister block with no matching blister record in the field is left alone.
            if (blister != null) DeepHazards.burst(level, here, blister);
        } else if (b == ModDeep.BRIDGMANITE_SEAM.get()) {
            // seams are only cut outside the sea
            if (!here.sea()) {
                DeepField.Beam beam = beamAt(here, pos);
                if (beam != null) cut(level, here, beam, player, hull, pos);
            }
        }
    }

    private static void drink(ServerLevel level, ShipEntity hull, @Nullable ServerPlayer player, BlockPos pos, float amount) {
        // Ships whose form burns another fuel get nothing from ringwoodite.
        if (hull.form().fuel() != Fuel.COOLANT) return;
        ShipKit kit = hull.kit();
        // The cap is tank times 1000: for tank 2 the cap is 2000, and 1900 fuel plus WET 150 is
        // clamped to 2000.
        float cap = hull.form().tank() * 1000f;
        float before = kit.fuel();
        kit.setFuel(Math.min(cap, before + amount));
        level.sendParticles(new BossParticle(BossParticle.Kind.STEAM, 0xCFE8FF, 1.4f),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.04);
        // The cue carries the fill fraction and the amount actually gained (100 in the clamped
        // example above). Math.max(1, cap) keeps a zero-sized tank from dividing by zero.
        if (player != null)
            Services.NETWORK.sendToPlayer(player, new FarCuePayload(5,
                    "coolant", kit.fuel() / Math.max(1f, cap), Math.max(0f, kit.fuel() - before)));
    }

    /** The nearest beam to a seam block lying near the beam's middle, or null. */
    static DeepField.@Nullable Beam beamAt(DeepField field, BlockPos pos) {
        Vec3 c = Vec3.atCenterOf(pos);
        DeepField.Beam closest = null;
        double kept = Double.MAX_VALUE;
        for (DeepField.Beam b : field.beams()) {
            Vec3 axis = b.axis();
            // s is the block centre's offset along the axis from b.from. The code treats it as a
            // distance, comparing it with half the length and dividing it by the length to get the
            // fraction passed to at.
            double s = c.subtract(b.from).dot(axis);
            // Only blocks near the beam's midpoint are matched: for length 40, s must fall between
            // 17 and 23.
            if (Math.abs(s - b.length * 0.5) > 3.0) continue;
            double d = c.subtract(b.at(s / b.length)).length();
            // The perpendicular distance must be under radius*1.6+1.5, which is 4.7 for radius 2.
            // Of all beams passing the tests, the closest one wins.
            if (d < b.radius * 1.6 + 1.5 && d < kept) { kept = d; closest = b; }
        }
        return closest;
    }

    /** Whether the beam's seam block is still there; an unloaded seam counts as intact. */
    public static boolean intact(ServerLevel level, DeepField.Beam beam) {
        BlockPos seam = beam.seam();
        // Because an unloaded seam reads as intact, a beam in an unloaded chunk still joins a
        // burst web.
        return !level.isLoaded(seam) || level.getBlockState(seam).is(ModDeep.BRIDGMANITE_SEAM.get());
    }

    /** The intact beams held by this one, followed through the whole web. */
    public static List<DeepField.Beam> strained(ServerLevel level, DeepField.Beam beam) {
        List<DeepField.Beam> weld = new ArrayList<>();
        Set<DeepField.Beam> seen = new HashSet<>();
        List<DeepField.Beam> hold = new ArrayList<>(beam.held);
        while (!hold.isEmpty()) {
            // Beams are taken from the end of the list, so the web is walked depth first.
            DeepField.Beam b = hold.removeLast();
            // seen stops loops and repeats. A beam whose seam is already gone is skipped, and the
            // beams it holds are not followed through it.
            if (!seen.add(b) || !intact(level, b)) continue;
            weld.add(b);
            hold.addAll(b.held);
        }
        return weld;
    }

    /**
     * Cuts a beam. A lone beam clears a slot around its middle and drops bridgmanite.
     * A beam still holding others ({@link DeepField.Beam#held}) bursts together with
     * all of them, sharing the clearing budget, hurting players and ships nearby.
     */
    private static void cut(ServerLevel level, DeepField field, DeepField.Beam beam, @Nullable ServerPlayer player, @Nullable ShipEntity hull, BlockPos pos) {
        // An empty weld means nothing intact hangs from this beam, so it takes the quiet cut path.
        List<DeepField.Beam> weld = strained(level, beam);
        Vec3 mid = beam.at(0.5);
        if (weld.isEmpty()) {
            // reach is CHAIN/(6.4·r²), held between 3 and a fifth of the length. For radius 5 and
            // length 100 that is 2000/160 = 12.5.
            double reach = Mth.clamp(CHAIN / (3.2 * beam.radius * beam.radius * 2.0), 3.0, beam.length * 0.2);
            DeepHazards.remove(level, segment(level, beam, reach));
            // The drop grows with the beam: length 120 gives 2 + round(2.4) = 4 bridgmanite.
            int got = 2 + (int) Math.round(beam.length / 50.0);
            DeepLand.give(level, player, hull, pos, new ItemStack(ModDeep.BRIDGMANITE.get(), got));
            Vec3 axis = beam.axis();
            double span = beam.radius * 1.3 + 0.8;
            // Thirteen gleam bursts are spread evenly from −reach to +reach along the axis.
            for (int i = -6; i <= 6; i++) {
                Vec3 p = mid.add(axis.scale(i * reach / 6.0));
                DeepHazards.far(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFE0A0, 3.2f), false,
                        p.x, p.y, p.z, 8, span, span, span, 0.03);
            }
            DeepHazards.far(level, new BossParticle(BossParticle.Kind.HALO, 0xFFE8B0, (float) (beam.radius * 2.4)),
                    true, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0);
            DeepHazards.far(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFF4D0, (float) (beam.radius * 3.0)),
                    true, mid.x, mid.y + beam.radius * 1.3 + 1.0, mid.z, 1, 0, 0, 0, 0);
            DeepHazards.far(level, new BossParticle(BossParticle.Kind.RING, 0xFFD890, (float) (beam.radius * 2.6)),
                    true, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0);
            DeepHazards.far(level, new BossParticle(BossParticle.Kind.RING, 0xB8FFF0, (float) (beam.radius * 6.0)),
                    true, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0);
            me.welbevik.unbound.moment.Moments.play(level, "deep/halls_cut", mid, 0xFFD890, 0, null, null, 0);
            level.playSound(null, mid.x, mid.y, mid.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                    SoundSource.BLOCKS, 3f, 0.5f);
            level.playSound(null, mid.x, mid.y, mid.z, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE),
                    SoundSource.BLOCKS, 1.6f, 1.4f);
            if (player != null) {
                ProgressManager.grant(player, CUT);
                // got is passed into the notice text, so the message reflects the drop size.
                Notice.send(player, Notice.Kind.DONE, FarRoads.DEEP.text("place.cut", got));
            }
        } else {
            // the cut beam and every beam strained with it go down together
            List<DeepField.Beam> all = new ArrayList<>();
            all.add(beam);
            all.addAll(weld);
            // The budget is split by integer division, so three beams get 666 each.
            int share = CHAIN / all.size();
            // At most seven moments play. The first is the burst, and later ones use snap_0,
            // snap_1, then snap_2 for every beam after the third.
            for (int i = 0; i < all.size() && i < 7; i++)
                Moments.play(level, i == 0 ? "deep/halls_burst" : "deep/halls_snap_" + Math.min(i - 1, 2),
                        all.get(i).at(0.5), 0xFFB850, 0, null, null, 0);
            for (DeepField.Beam b : all) {
                // A burst beam clears less than a lone cut. With share 666 and radius 4 the result
                // is about 6.5, held between 2 and 15% of the length.
                double r = Mth.clamp(share / (3.2 * b.radius * b.radius * 2.0), 2.0, b.length * 0.15);
                DeepHazards.remove(level, segment(level, b, r));
                Vec3 m = b.at(0.5);
                Vec3 axis = b.axis();
                double span = b.radius * 1.3 + 0.8;
                for (int i = -4; i <= 4; i++) {
                    // Nine particle points are spaced 4% of the length apart, covering ±16% of the
                    // length around the middle.
                    Vec3 p = m.add(axis.scale(i * b.length * 0.04));
                    DeepHazards.far(level, new BossParticle(BossParticle.Kind.SHARD, 0xE8A048, 3.2f), false,
                            p.x, p.y, p.z, 14, span, span, span, 0.8);
                    DeepHazards.far(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFF0C0, 4.2f), false,
                            p.x, p.y, p.z, 6, span * 2, span * 2, span * 2, 1.6);
                    DeepHazards.far(level, new BossParticle(BossParticle.Kind.DUST, 0xB07840, 3.6f), false,
                            p.x, p.y, p.z, 8, span * 1.2, span * 1.2, span * 1.2, 0.12);
                }
                DeepHazards.far(level, new BossParticle(BossParticle.Kind.HALO, 0xFFD080, (float) (b.radius * 3.4)),
                        true, m.x, m.y, m.z, 1, 0, 0, 0, 0);
                // three sparks along the axis, the middle one largest
                for (int end = -1; end <= 1; end++) {
                    // The three sparks sit at the middle and 2.5 radii to either side along the
                    // axis.
                    Vec3 seam = m.add(axis.scale(end * b.radius * 2.5));
                    DeepHazards.far(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFF0C0,
                                    (float) (b.radius * (end == 0 ? 6.0 : 3.5))),
                            true, seam.x, seam.y + b.radius * 1.3 + 1.0, seam.z, 1, 0, 0, 0, 0);
                }
                DeepHazards.far(level, new BossParticle(BossParticle.Kind.RING, 0xFFE0A0, (float) (b.radius * 2.6)),
                        true, m.x, m.y, m.z, 1, 0, 0, 0, 0);
                DeepHazards.far(level, new BossParticle(BossParticle.Kind.RING, 0xFFC060, (float) (b.radius * 4.6)),
                        true, m.x, m.y, m.z, 1, 0, 0, 0, 0);
                // The widest ring scales with a quarter of the length but stays between 18 and 40.
                DeepHazards.far(level, new BossParticle(BossParticle.Kind.RING, 0xFFE8B8,
                                (float) Math.max(18.0, Math.min(40.0, b.length * 0.25))),
                        true, m.x, m.y, m.z, 1, 0, 0, 0, 0);
                for (int i = 0; i < 6; i++) {
                    // Six crack points sit at −2.5 to +2.5 steps of 1.2 radii, centred on the
                    // middle.
                    Vec3 p = m.add(axis.scale((i - 2.5) * b.radius * 1.2));
                    DeepHazards.far(level, new BossParticle(BossParticle.Kind.CRACK, 0xFFE8B0,
                            (float) (b.radius * 1.6)), false, p.x, p.y, p.z, 2, span, span, span, 0);
                }
                level.playSound(null, m.x, m.y, m.z, ModSounds.layer(SoundEvents.GLASS_BREAK),
                        SoundSource.BLOCKS, 3f, 0.5f);
                level.playSound(null, m.x, m.y, m.z, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK),
                        SoundSource.BLOCKS, 3f, 0.6f);
                level.playSound(null, m.x, m.y, m.z, ModSounds.layer(SoundEvents.GENERIC_EXPLODE),
                        SoundSource.BLOCKS, 1.4f, 0.7f);
                // some dust drops at each beam's middle
                Block.popResource(level, BlockPos.containing(m),
                        new ItemStack(ModDeep.BRIDGMANITE_DUST.get(), 1 + level.getRandom().nextInt(3)));
            }
            // nearby pilots' ships take damage, players outside ships are hurt and pushed, all near are warned
            for (ServerPlayer sp : level.players()) {
                double d = Double.MAX_VALUE;
                // d is the player's distance to the nearest middle of any fallen beam, not just
                // the cut one.
                for (DeepField.Beam b : all) d = Math.min(d, sp.position().distanceTo(b.at(0.5)));
                if (sp.getVehicle() instanceof ShipEntity v) {
                    // Only the pilot's ship takes damage, within 28 blocks. Passengers who are not
                    // piloting take none, and players with infinite materials are spared.
                    if (v.pilot() == sp && d < 28 && !sp.hasInfiniteMaterials()) me.welbevik.unbound.space.ship.ShipUpkeep.damage(level, v, 6f);
                } else if (d < 14) {
                    // Players not riding a ship are hurt within 14 blocks.
                    sp.hurtServer(level, level.damageSources().generic(), 6f);
                    // The push points away from the cut beam's middle, even when d came from
                    // another beam.
                    Vec3 push = sp.position().subtract(mid).normalize();
                    sp.push(push.x * 1.0, 0.4, push.z * 1.0);
                    // needsSync makes the server send the new velocity to the client.
                    sp.needsSync = true;
                }
                // The warning goes to every player within 60 blocks whether or not they ride a
                // ship, and it reports how many beams fell.
                if (d < 60)
                    Notice.send(sp, Notice.Kind.WARN, FarRoads.DEEP.text("place.burst", all.size()));
            }
            // Only the player who broke the seam gets BURST; others nearby get only the warning.
            if (player != null) ProgressManager.grant(player, BURST);
        }
    }

    /**
     * Every block within {@code reach} of the beam's middle along its axis and
     * within its widened radius, as packed positions, nearest the middle first,
     * after a leading 1L entry.
     */
    private static long[] segment(ServerLevel level, DeepField.Beam beam, double reach) {
        Vec3 axis = beam.axis();
        // from and to bound the cleared span, reach blocks on each side of the beam's middle.
        Vec3 from = beam.at(0.5).subtract(axis.scale(reach));
        Vec3 to = beam.at(0.5).add(axis.scale(reach));
        // The box is padded by radius*1.5+1, a little wider than the 1.5*radius+0.8 test below, so
        // no matching block falls outside it.
        double r = beam.radius * 1.5 + 1.0;
        BlockPos lo = BlockPos.containing(Math.min(from.x, to.x) - r, Math.min(from.y, to.y) - r, Math.min(from.z, to.z) - r);
        BlockPos hi = BlockPos.containing(Math.max(from.x, to.x) + r, Math.max(from.y, to.y) + r, Math.max(from.z, to.z) + r);
        // leading entry ahead of the positions
        LongArrayList keys = new LongArrayList();
        keys.add(1L);
        List<long[]> near = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(lo, hi)) {
            Vec3 c = Vec3.atCenterOf(p);
            // s is the signed offset of the block from the beam's middle along the axis.
            double s = c.subtract(beam.from).dot(axis) - beam.length * 0.5;
            if (Math.abs(s) > reach) continue;
            // ax is the point on the axis level with the block, so the next test measures the
            // block's distance from the axis.
            Vec3 ax = beam.at(0.5).add(axis.scale(s));
            if (c.subtract(ax).length() <= beam.radius * 1.5 + 0.8)
                near.add(new long[] {(long) (Math.abs(s) * 16), p.asLong()});
        }
        // List.sort is stable, so blocks with equal keys keep the order in which betweenClosed
        // visited them.
        near.sort((Comparator<long[]>) (a, b) -> Long.compare(a[0], b[0]));
        // Positions follow the leading 1L entry in order from the middle outward.
        for (long[] e : near) keys.add(e[1]);
        return keys.toLongArray();
    }

}

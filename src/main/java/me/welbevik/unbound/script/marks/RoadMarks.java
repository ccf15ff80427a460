package me.welbevik.unbound.script.marks;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.script.HiddenSignBlock;
import me.welbevik.unbound.block.script.LensMarkBlockEntity;
import me.welbevik.unbound.block.script.RoadMarkBlock;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModRingwrightKit;
import me.welbevik.unbound.registry.ModRoadMarks;
import me.welbevik.unbound.registry.ModScript;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.Lexicon;
import me.welbevik.unbound.script.Scribe;
import me.welbevik.unbound.script.Script;
import me.welbevik.unbound.script.lens.Lens;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.deep.DeepPlaces;
import me.welbevik.unbound.space.far.deep.DeepRoad;
import me.welbevik.unbound.space.far.weave.WeaveField;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.space.far.weave.WeaveRoad;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The two road-mark tracks — five knots in the underweave and five hallmarks in the underdeep — their catalogue, their
 * raising into the world, and their reading.
 * <p>
 * Each mark is raised whole at its place and told apart from the place's own ground by being a {@link RoadMarkBlock}.
 * Cells the place already held are counted, nothing more.
 */
public final class RoadMarks {
    private RoadMarks() {}

    /** How many of the track's supply items each newly read mark hands over. */
    public static final int REWARD = 4;

    /** A knot's color. */
    private static final int TEAL = 0x5CE0E8;
    /** The gold shared by both tracks' script particles. */
    private static final int GOLD = 0xF0C868;
    /** A hallmark's color. */
    private static final int EMBER = 0xFF9A50;

    /** Which track a mark belongs to — a knot in the weave, a hallmark on the deep road. */
    public enum Kind {
        KNOT("knot", "void_shard", "knots/all", "blueprint/twin_image"),
        HALLMARK("hallmark", "deep_ember", "hallmarks/all", "blueprint/geodynamo");

        private final String id;
        /** The item id handed to the reader for each mark of this track read. */
        private final String supply;
        /** The progress flag that says the whole track is read. */
        private final String all;
        /** The progress key granted together with the whole track. */
        private final String blueprint;

        Kind(String id, String supply, String all, String blueprint) {
            this.id = id;
            this.supply = supply;
            this.all = all;
            this.blueprint = blueprint;
        }

        public String id() {
            return id;
        }

        /** The {@code progress} flag for a whole track. */
        public String all() {
            return all;
        }

        /** The progress key granted when the whole track is read. */
        public String blueprint() {
            return blueprint;
        }
    }

    /** What a mark stands on. */
    public enum Shape {
        /** The knots' braid frame. */
        FRAME,
        /** A hollow shaft with lamps on top. */
        INTAKE,
        /** A stepped ramp behind the plaque. */
        WEDGE,
        /** An anchor lying behind the plaque. */
        ANCHOR,
        /** A slab with stacked ingots. */
        STACK
    }

    /**
     * One mark site. With {@code ground}, the origin is found by walking down the column from {@code at}; without, {@code at}
     * is used as it is.
     */
    public record Site(Kind kind, int record, String id, String phrase, int blank,
                       @Nullable String gate, Supplier<FarPlace> place, Supplier<Vec3> at, boolean ground,
                       net.minecraft.core.Direction facing, Shape shape) {
        /** The progress key of this mark. */
        public String key() {
            // Gives keys such as "knot/sargasso", which byKey and the progress grants both match
            // against.
            return kind.id + "/" + id;
        }

        /** The glyphs of this mark's phrase, in order; empty if the phrase is unknown. */
        public List<String> glyphs() {
            Script.Phrase phrase = Script.phrase(phrase());
            return phrase == null ? List.of() : phrase.glyphs();
        }

        /** Where the mark's sites live — the knots in the weave, the hallmarks in the deep. */
        public ResourceKey<Level> dimension() {
            return kind == Kind.KNOT ? WeaveRoad.UNDERWEAVE : DeepRoad.UNDERDEEP;
        }
    }

    /** The ten sites, built once on first use. */
    private static volatile @Nullable List<Site> sites;

    /** A point offset from a place's centre. */
    private static Vec3 local(FarPlace place, double x, double y, double z) {
        return place.center().add(x, y, z);
    }

    /** The mark lists in catalogue order — knots 0–4 of the weave, hallmarks 0–4 of the deep. */
    public static List<Site> sites() {
        // Two threads racing here may each build a list; either one holds the same ten sites and
        // the last write wins.
        List<Site> sites = RoadMarks.sites;
        if (sites != null) return sites;
        List<Site> list = new java.util.ArrayList<>();
        // Knots.
        list.add(new Site(Kind.KNOT, 0, "sargasso", "knot_sargasso",
                0, null, () -> WeavePlaces.SARGASSO, () -> local(WeavePlaces.SARGASSO, 60.0, 6.0, 0.0), false, net.minecraft.core.Direction.EAST, Shape.FRAME));
        // The scarfield's knot hangs over its first empty scar.
        list.add(new Site(Kind.KNOT, 1, "scarfield", "knot_scarfield",
                0, null, () -> WeavePlaces.SCARFIELD, RoadMarks::emptyScar, false, net.minecraft.core.Direction.NORTH, Shape.FRAME));
        list.add(new Site(Kind.KNOT, 2, "sheer", "knot_sheer",
                0, null, () -> WeavePlaces.SHEER, () -> local(WeavePlaces.SHEER, 0.0, 12.0, 556.0), false, net.minecraft.core.Direction.NORTH, Shape.FRAME));
        list.add(new Site(Kind.KNOT, 3, "sampler", "knot_sampler",
                0, null, () -> WeavePlaces.SAMPLER, () -> local(WeavePlaces.SAMPLER, 24.0, 40.0, 14.0), false, net.minecraft.core.Direction.SOUTH, Shape.FRAME));
        // The last knot is gated behind the first thread's chord.
        list.add(new Site(Kind.KNOT, 4, "first_thread", "knot_first_thread",
                0, "underweave/first_thread/chord", () -> WeavePlaces.FIRST_THREAD,
                () -> local(WeavePlaces.FIRST_THREAD, 640.0, 6.0, 24.0), false, net.minecraft.core.Direction.SOUTH, Shape.FRAME));
        // Hallmarks.
        list.add(new Site(Kind.HALLMARK, 0, "sea", "hallmark_sea",
                0, null, () -> DeepPlaces.RINGWOODITE_SEA, () -> local(DeepPlaces.RINGWOODITE_SEA, 24.0, 70.0, 600.0), true, net.minecraft.core.Direction.SOUTH, Shape.INTAKE));
        list.add(new Site(Kind.HALLMARK, 1, "halls", "hallmark_halls",
                0, null, () -> DeepPlaces.BRIDGMANITE_HALLS, () -> local(DeepPlaces.BRIDGMANITE_HALLS, -30.0, 60.0, 570.0), true, net.minecraft.core.Direction.SOUTH, Shape.WEDGE));
        list.add(new Site(Kind.HALLMARK, 2, "ocean", "hallmark_ocean",
                0, null, () -> DeepPlaces.IRON_OCEAN, () -> local(DeepPlaces.IRON_OCEAN, 36.0, -76.0, 590.0), false, net.minecraft.core.Direction.SOUTH, Shape.ANCHOR));
        list.add(new Site(Kind.HALLMARK, 3, "quarry", "hallmark_quarry",
                0, null, () -> DeepPlaces.CORE_QUARRY, () -> local(DeepPlaces.CORE_QUARRY, 44.0, 95.0, 40.0), true, net.minecraft.core.Direction.WEST, Shape.STACK));
        list.add(new Site(Kind.HALLMARK, 4, "last", "hallmark_last",
                1, null, () -> DeepPlaces.CORE_QUARRY, () -> local(DeepPlaces.CORE_QUARRY, 0.0, 85.0, 26.0), true, net.minecraft.core.Direction.SOUTH, Shape.STACK));
        // The copy is unmodifiable, so the list handed out cannot be changed by callers.
        sites = List.copyOf(list);
        RoadMarks.sites = sites;
        return sites;
    }

    /** The centre of the scarfield's first empty scar, lifted above its radius; the place's centre if none is empty. */
    private static Vec3 emptyScar() {
        for (WeaveField.Scar scar : WeaveField.of(WeavePlaces.SCARFIELD).scars()) {
            // The midpoint of the scar's ends, lifted 14 blocks above its radius: a scar of radius
            // 6 puts the knot 20 blocks above its middle.
            if (scar.empty) return scar.from.add(scar.to).scale(0.5).add(0, scar.radius + 14.0, 0);
        }
        return local(WeavePlaces.SCARFIELD, 0.0, 80.0, 0.0);
    }

    public static List<Site> sites(Kind kind) {
        // Relies on catalogue order: each kind's five sites must sit together, knots first,
        // matching Kind's ordinals. Adding a sixth site to a track breaks this and index().
        int from = kind.ordinal() * 5;
        return sites().subList(from, from + 5);
    }

    public static Site site(Kind kind, int record) {
        // An out-of-range RECORD value falls to the nearest end: -1 reads as record 0, 7 as record
        // 4.
        return sites(kind).get(Mth.clamp(record, 0, 4));
    }

    /** The site a progress key names, or {@code null} if none matches. */
    public static @Nullable Site byKey(String key) {
        for (Site site : sites()) {
            if (site.key().equals(key)) return site;
        }
        return null;
    }

    // --- reading --------------------------------------------------------------------------------

    /** The phrase the mark at this state teaches, or {@code null} if it is no mark. */
    public static @Nullable String phraseAt(BlockState state) {
        return state.getBlock() instanceof RoadMarkBlock block
                ? site(block.kind(), state.getValue(RoadMarkBlock.RECORD)).phrase()
                : null;
    }

    private static String message(String key) {
        // Kind ids feed these keys, so "knot.lens" becomes message.unbound.mark.knot.lens.
        return "message.unbound.mark." + key;
    }

    /**
     * A use of a mark block. Without a lens that sees, or with the site's gate still closed, the mark refuses with a
     * notice and a sound; otherwise its phrase is opened for reading. Players with infinite materials skip both checks.
     */
    public static void use(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof RoadMarkBlock block)) {
            return;
        }
        Kind kind = block.kind();
        Site site = site(kind, state.getValue(RoadMarkBlock.RECORD));
        var world = player.level();
        boolean creative = player.hasInfiniteMaterials();

        // Infinite materials skip both the lens check and the gate check.
        if (!creative && !Lens.sees(player)) {
            Notice.send(player, Notice.Kind.HINT, Component.translatable(message(kind.id + ".lens")));
            world.playSound(null, pos, kind == Kind.KNOT ? ModSounds.layer(SoundEvents.WOOL_HIT) : ModSounds.layer(SoundEvents.NETHERITE_BLOCK_HIT), SoundSource.BLOCKS, 0.8F, 0.7F);
            return;
        }
        if (!creative && site.gate() != null
                && !ProgressManager.of(player).has(site.gate())) {
            // Every closed gate answers with the knot message; in the catalogue only knot 4 has a
            // gate.
            Notice.send(player, Notice.Kind.DENY, Component.translatable(message("knot.taut")));
            world.playSound(null, pos, ModSounds.layer(SoundEvents.WOOL_HIT), SoundSource.BLOCKS, 1.0F, 0.5F);
            world.playSound(null, pos, ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), SoundSource.BLOCKS, 0.7F, 0.5F);
            return;
        }
        Scribe.openMark(player, pos, site.phrase());
    }

    // --- tracks ---------------------------------------------------------------------------------

    /**
     * Re-checks a player's tracks: each newly read mark grants its supply, a notice and a glow; a fully read track grants
     * its flag, its blueprint key and item, and the finale.
     */
    public static void check(ServerPlayer player) {
        Lexicon lexicon = Scribe.of(player);
        Progress quests = ProgressManager.of(player);
        for (Kind kind : Kind.values()) {
            int read = 0;
            for (Site site : sites(kind)) {
                if (lexicon.isRead(site.phrase())) read++;
            }
            // A track with nothing read, or already flagged whole, is skipped without touching any
            // site.
            if (read == 0 || quests.has(kind.all)) continue;
            Item supply = BuiltInRegistries.ITEM.getValue(ModCommon.id(kind.supply));
            for (Site site : sites(kind)) {
                // A site counts as newly read only when its grant goes through now; marks granted
                // before are skipped, so each reward is handed over once.
                if (!lexicon.isRead(site.phrase()) || !ProgressManager.grant(player, site.key())) continue;
                ModCommon.LOGGER.debug("{} read road mark {}", player.getScoreboardName(), site.key());
                if (supply != Items.AIR) {
                    player.getInventory().placeItemBackInInventory(new ItemStack(supply, REWARD), Prediction.SERVER_ONLY);
                }
                Notice.send(player, Notice.Kind.DONE, Component.translatable(message(kind.id + ".read"),
                        read, new ItemStack(supply).getHoverName(), REWARD));
                glow(player, site);
            }
            // The whole-track grant runs only at five of five, and only once, because a second
            // grant of the flag fails.
            if (read != 5 || !ProgressManager.grant(player, kind.all)) continue;
            ProgressManager.grant(player, kind.blueprint);
            Item plate = BuiltInRegistries.ITEM.getValue(ModCommon.id(
                    kind == Kind.KNOT ? "twin_image_blueprint" : "geodynamo_blueprint"));
            if (plate != Items.AIR) {
                player.getInventory().placeItemBackInInventory(new ItemStack(plate), Prediction.SERVER_ONLY);
            }
            // The finale runs 50 ticks later, so it checks that the player is still connected.
            GearTasks.later(player.level(), 50, () -> finale(player, kind));
        }
    }

    /**
     * Marks a read site. Near its raised origin, each glyph cell lights up in turn with particles and a chime, and the
     * fifth mark of a track adds its own cue; otherwise a chime plays at the player alone.
     */
    private static void glow(ServerPlayer player, Site site) {
        ServerLevel world = player.level();
        // The origin is looked up only in the site's own dimension and may still be null if the
        // site is not raised yet.
        BlockPos pos = world.dimension() == site.dimension() ? origins(world)[index(site)] : null;
        int color = site.kind() == Kind.KNOT ? TEAL : EMBER;
        net.minecraft.sounds.SoundEvent chime = site.kind() == Kind.KNOT
                ? ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME)
                : ModSounds.layer(SoundEvents.ANVIL_LAND);
        // 1024 is 32 squared, so the cell effects play only within 32 blocks of the origin.
        if (pos == null || pos.distSqr(player.blockPosition()) > 1024) {
            world.playSound(null, player.getX(), player.getY(), player.getZ(), chime, SoundSource.PLAYERS, 0.6F, 1.2F);
            return;
        }
        List<BlockPos> cells = cells(site, pos);
        for (int i = 0; i < cells.size(); i++) {
            BlockPos cell = cells.get(i);
            int voice = i;
            // Glyphs light in turn, 5 ticks apart from tick 6: glyph 0 at tick 6, glyph 3 at tick
            // 21, each chime 0.1 higher in pitch than the last.
            GearTasks.later(world, 6 + i * 5, () -> {
                double x = cell.getX() + 0.5 + site.facing().getStepX() * 0.6;
                double y = cell.getY() + 0.5;
                double z = cell.getZ() + 0.5 + site.facing().getStepZ() * 0.6;
                DungeonFx.emit(world, new BossParticle(BossParticle.Kind.RING, color, 1.2F), x, y, z, 1, 0, 0, 0, 0);
                DungeonFx.emit(world, new BossParticle(BossParticle.Kind.SCRIPT, color, 1.0F), x, y + 0.2, z, 4, 0.3, 0.3, 0.3, 0.02);
                DungeonFx.emit(world, new BossParticle(BossParticle.Kind.SCRIPT, GOLD, 0.8F), x, y + 0.4, z, 2, 0.25, 0.2, 0.25, 0.02);
                DungeonFx.emit(world, new BossParticle(BossParticle.Kind.SPARK, 0xFFF4DC, 0.9F), x, y, z, 6, 0.25, 0.25, 0.25, 0.05);
                world.playSound(null, cell, chime, SoundSource.BLOCKS, site.kind() == Kind.KNOT ? 1.0F : 0.35F, (site.kind() == Kind.KNOT ? 0.8F : 1.3F) + voice * 0.1F);
            });
        }
        // The fifth mark's cue comes at tick 40, after the cells of a short phrase have lit.
        if (site.kind() == Kind.KNOT && site.record() == 4) {
            GearTasks.later(world, 40, () -> Services.NETWORK.sendToPlayer(player, new FarCuePayload(FarCuePayload.PLACE, "chord", 1.0F, 0.0F)));
        }
        if (site.kind() == Kind.HALLMARK && site.record() == 4) {
            GearTasks.later(world, 40, () -> {
                world.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.BLOCKS, 1.6F, 0.5F);
                world.playSound(null, pos, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE), SoundSource.BLOCKS, 1.2F, 0.6F);
            });
        }
    }

    /** The whole track's finale — a notice, sounds and particles around the reader. */
    private static void finale(ServerPlayer player, Kind kind) {
        // The player may have left during the 50-tick delay before this runs.
        if (player.hasDisconnected()) return;
        ServerLevel world = player.level();
        int color = kind == Kind.KNOT ? TEAL : EMBER;
        Notice.send(player, Notice.Kind.DONE, Component.translatable(message(kind.id + ".all")));
        world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.of("act.mark.read"), SoundSource.PLAYERS, 0.8F, 1.3F);
        world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1.4F, 0.6F);
        world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.layer(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE), SoundSource.PLAYERS, 0.5F, 1.1F);
        DungeonFx.emit(world, new BossParticle(BossParticle.Kind.RING, color, 2.4F), player.getX(), player.getY() + 0.1, player.getZ(), 1, 0, 0, 0, 0);
        DungeonFx.emit(world, new BossParticle(BossParticle.Kind.SCRIPT, color, 1.1F), player.getX(), player.getY() + 1.2, player.getZ(), 14, 0.7, 0.6, 0.7, 0.03);
        DungeonFx.emit(world, new BossParticle(BossParticle.Kind.SCRIPT, GOLD, 0.9F), player.getX(), player.getY() + 1.6, player.getZ(), 8, 0.5, 0.4, 0.5, 0.03);
    }

    // --- probing --------------------------------------------------------------------------------

    /** A mark's state for one player: 0 not a mark, 1 lens does not see, 2 open, 3 gated, 4 already read. */
    public static int probe(ServerPlayer player, BlockState state) {
        if (!(state.getBlock() instanceof RoadMarkBlock block)) {
            return 0;
        }
        Site site = site(block.kind(), state.getValue(RoadMarkBlock.RECORD));
        Progress quests = ProgressManager.of(player);
        // Already read wins over everything, so a read mark reports 4 even to a player whose lens
        // does not see; unlike use, no check is skipped for infinite materials.
        if (quests.has(site.key())) {
            return 4;
        }
        if (!Lens.sees(player)) {
            return 1;
        }
        return site.gate() == null || quests.has(site.gate()) ? 2 : 3;
    }

    /** The {@link #BUILT} slot of a site — knots 0–4, hallmarks 5–9, catalogue order. */
    private static int index(Site site) {
        // Ranges over 0..9, the slots of the ten-cell arrays in BUILT; for example hallmark 2 is
        // slot 7.
        return site.kind().ordinal() * 5 + site.record();
    }

    // --- placement ------------------------------------------------------------------------------

    /** Each level's ten site origins, filled in once a site stands. */
    private static final Map<ServerLevel, BlockPos[]> BUILT = new MapMaker().weakKeys().makeMap();

    /** How many raising jobs are queued across all levels. */
    private static volatile int building;

    /** This level's origins, created on first use. */
    private static BlockPos[] origins(ServerLevel level) {
        return BUILT.computeIfAbsent(level, world -> new BlockPos[10]);
    }

    /** Where this site stands, or {@code null} until {@link #ensure} has raised it. */
    public static @Nullable BlockPos origin(ServerLevel level, Site site) {
        return origins(level)[index(site)];
    }

    // --- proximity ------------------------------------------------------------------------------

    /**
     * Queues the raising of every unbuilt site of the place a player stands in, once the player is within 128 blocks of
     * it horizontally.
     */
    public static void tick(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            FarPlace place = FarPlaces.at(level, player.position());
            if (place == null) continue;
            BlockPos[] built = origins(level);
            for (Site site : sites()) {
                if (site.dimension() != level.dimension() || built[index(site)] != null || site.place().get() != place) {
                    continue;
                }
                Vec3 at = site.at().get();
                double dx = at.x - player.getX();
                double dz = at.z - player.getZ();
                // Horizontal distance only: 128 squared is 16384, and height never matters.
                if (dx * dx + dz * dz < NEAR * NEAR) {
                    ensure(level, site, false);
                }
            }
        }
    }

    /**
     * Like {@link #tick}, for a point ahead of a travelling ship: each near unbuilt site gets a chunk ticket and is queued.
     */
    public static void ahead(ServerLevel level, Vec3 eyes) {
        FarPlace place = FarPlaces.at(level, eyes);
        if (place == null) return;
        BlockPos[] built = origins(level);
        for (Site site : sites()) {
            if (site.dimension() != level.dimension() || built[index(site)] != null || site.place().get() != place) {
                continue;
            }
            Vec3 at = site.at().get();
            double dx = at.x - eyes.x;
            double dz = at.z - eyes.z;
            if (dx * dx + dz * dz < NEAR * NEAR) {
                // The ticket comes first so the site's chunks can load; while they are not loaded
                // ensure returns null and queues nothing, and a later call tries again.
                ShipTravel.ticket(level, at.x, at.z);
                ensure(level, site, false);
            }
        }
    }

    /** A read-out of what is being built and what stands in this level. */
    public static String report(ServerLevel level) {
        StringBuilder out = new StringBuilder();
        List<Job> jobs = JOBS.get(level);
        for (Job job : jobs == null ? List.<Job>of() : jobs) {
            out.append(" building ").append(job.key).append(" at ").append(job.origin.toShortString())
                    .append(' ').append(job.done).append('/').append(job.steps.size());
        }
        BlockPos[] built = BUILT.get(level);
        for (Site site : sites()) {
            if (built != null && site.dimension() == level.dimension() && built[index(site)] != null) {
                out.append(" set ").append(site.key()).append(" at ").append(built[index(site)].toShortString());
            }
        }
        return out.isEmpty() ? " nothing" : out.toString();
    }

    // --- pacing ---------------------------------------------------------------------------------

    /** Advances this level's first queued job, if any job is queued at all. */
    public static void pace(ServerLevel level) {
        if (building <= 0) {
            return;
        }
        List<Job> jobs = JOBS.get(level);
        if (jobs != null && !jobs.isEmpty()) {
            work(level, jobs);
        }
    }

    /**
     * Lays up to {@link #PACE} changed cells of the first job, stopping at a cell whose chunk is not loaded. A finished job
     * records its origin and leaves the queue.
     */
    private static void work(ServerLevel level, List<Job> jobs) {
        // Only the head of the queue advances, so a level's jobs are raised one after another,
        // never side by side.
        Job job = jobs.get(0);
        int laid = 0;
        while (job.done < job.steps.size() && laid < PACE) {
            Step step = job.steps.get(job.done);
            // An unloaded chunk stops the job without advancing, and the same step is tried again
            // on a later tick.
            if (level.getChunkSource().getChunkNow(step.pos().getX() >> 4, step.pos().getZ() >> 4) == null) {
                return;
            }
            int result = put(level, step);
            // Only changed cells count toward PACE, so a tick may step past more than 64 cells
            // when many already hold their wanted state.
            if (result != KEPT) laid++;
            if (result == REPLACED) job.replaced++;
            job.done++;
        }
        if (job.done >= job.steps.size()) {
            jobs.remove(0);
            building--;
            origins(level)[job.index] = job.origin;
            ModCommon.LOGGER.debug("Road mark {} set at {} in {} ({} blocks, {} cells of the place replaced)",
                    job.key, job.origin, level.dimension().identifier(), job.steps.size(), job.replaced);
        }
    }

    /** Blocks laid per server tick by a queued job. */
    private static final int PACE = 64;

    /** One raising in progress. */
    private static final class Job {
        final int index;
        final String key;
        final BlockPos origin;
        final List<Step> steps;
        int done;
        /** Cells that held something other than air. */
        int replaced;

        Job(int index, String key, BlockPos origin, List<Step> steps) {
            this.index = index;
            this.key = key;
            this.origin = origin;
            this.steps = steps;
        }
    }

    private static final Map<ServerLevel, List<Job>> JOBS = new MapMaker().weakKeys().makeMap();

    /**
     * Places one cell. A cell already in the wanted state is left alone. A cell carrying a glyph has it inscribed on its
     * {@link LensMarkBlockEntity}, if one stands there.
     */
    private static int put(ServerLevel level, Step step) {
        BlockState been = level.getBlockState(step.pos());
        // Block states are shared instances, so comparing by reference is enough to spot a cell
        // that already holds the wanted state; such a cell counts as KEPT and is not set again.
        boolean placed = been != step.state();
        if (placed) {
            // UPDATE_CLIENTS sends the change to clients without neighbour updates, so the form is
            // laid as planned, not reshaped by the blocks around it.
            level.setBlock(step.pos(), step.state(), Block.UPDATE_CLIENTS);
        }
        // The glyph is inscribed even on a kept cell, so raising a site again writes its glyphs
        // afresh.
        if (step.glyph() != null && level.getBlockEntity(step.pos()) instanceof LensMarkBlockEntity mark) {
            mark.inscribe(step.glyph());
        }
        // Air laid over air is KEPT, and air laid over anything solid is REPLACED; only non-air
        // cells that were already there count toward a job's replaced total.
        return !placed ? KEPT : been.isAir() ? PLACED : REPLACED;
    }

    private static final int KEPT = 0;
    private static final int PLACED = 1;
    private static final int REPLACED = 2;

    /**
     * Makes sure a site stands, raising it at once if needed. Returns its origin, or {@code null} while its chunks are not
     * loaded or no ground was found for it.
     */
    public static @Nullable BlockPos ensure(ServerLevel level, Site site) {
        return ensure(level, site, true);
    }

    /**
     * With {@code now}, a pending job is finished and a new site is built at once; without, a pending job is left alone,
     * a new site is queued as a job, and {@code null} is returned.
     */
    private static @Nullable BlockPos ensure(ServerLevel level, Site site, boolean now) {
        BlockPos[] built = origins(level);
        if (built[index(site)] != null) {
            return built[index(site)];
        }
        List<Job> jobs = JOBS.computeIfAbsent(level, l -> new java.util.ArrayList<>());
        for (Job job : jobs) {
            if (job.index != index(site)) continue;
            if (!now) return null;
            // This finishes the job without the loaded-chunk check that work makes before each
            // cell.
            while (job.done < job.steps.size()) { // finish the pending job at once
                if (put(level, job.steps.get(job.done)) == REPLACED) job.replaced++;
                job.done++;
            }
            jobs.remove(job);
            building--;
            built[index(site)] = job.origin;
            return job.origin;
        }
        BlockPos near = BlockPos.containing(site.at().get());
        // The site's point and four corners 12 blocks out diagonally must all be in loaded chunks;
        // otherwise nothing is queued or recorded, and a later call tries again.
        for (int[] offset : new int[][] { { 0, 0 }, { -12, -12 }, { 12, -12 }, { -12, 12 }, { 12, 12 } }) {
            BlockPos corner = near.offset(offset[0], 0, offset[1]);
            if (level.getChunkSource().getChunkNow(corner.getX() >> 4, corner.getZ() >> 4) == null) {
                return null;
            }
        }
        BlockPos origin = near;
        if (site.ground()) {
            // Walk down the column: a mark already standing gives its origin two cells below it; otherwise the first
            // solid cell with open space above is the ground.
            BlockPos existing = null;
            BlockPos bare = null;
            // The walk goes at most 320 cells down and stops two cells above the level's minimum
            // height.
            for (int d = 0; d < 320 && near.getY() - d > level.getMinY() + 2; d++) {
                BlockPos c = near.below(d);
                BlockState been = level.getBlockState(c);
                if (been.getBlock() instanceof RoadMarkBlock) {
                    // A hallmark's plaque row is two cells above its origin, which is why the
                    // origin is taken two cells below a mark found in the column.
                    existing = c.below(2);
                    break;
                }
                // With d > 0 the starting cell itself is never taken as ground; the first solid
                // cell with no collision above it wins.
                if (bare == null && d > 0 && !been.getCollisionShape(level, c).isEmpty()
                        && level.getBlockState(c.above()).getCollisionShape(level, c.above()).isEmpty()) {
                    bare = c;
                }
            }
            if (existing != null) {
                built[index(site)] = existing;
                return existing;
            }
            // With no ground found, nothing is recorded, so the column is walked again on the next
            // call.
            if (bare == null) return null;
            origin = bare;
        } else if (level.getBlockState(mark(site, origin)).getBlock() instanceof RoadMarkBlock) {
            // A mark already standing here answers for itself.
            built[index(site)] = origin;
            return origin;
        }
        // A queued site returns null now; its origin is recorded only when work lays its last
        // step.
        if (!now) {
            jobs.add(new Job(index(site), site.key(), origin, plan(origin, site)));
            building++;
            return null;
        }
        int replaced = build(level, origin, site);
        built[index(site)] = origin;
        ModCommon.LOGGER.debug("Road mark {} set at {} in {} ({} cells of the place replaced)",
                site.key(), origin, level.dimension().identifier(), replaced);
        return origin;
    }

    /** The lowest mark cell above an origin. */
    private static BlockPos mark(Site site, BlockPos origin) {
        // A knot's lowest glyph sits one cell above its origin and a hallmark's plaque two above.
        return origin.above(site.kind() == Kind.KNOT ? 1 : 2);
    }

    /** The cells holding the phrase's glyphs, in glyph order. */
    public static List<BlockPos> cells(Site site, BlockPos origin) {
        List<BlockPos> out = new java.util.ArrayList<>();
        // Must agree with lay: the knot column and the plaque row here are the same cells it fills
        // with glyphs.
        int glyphs = site.glyphs().size();
        net.minecraft.core.Direction left = site.facing().getCounterClockWise();
        if (site.kind() == Kind.KNOT) {
            // A knot's glyphs run down a column, first glyph on top.
            for (int i = 0; i < glyphs; i++) out.add(origin.above(glyphs - i));
        } else {
            // A hallmark's glyphs run along a row two cells up, centred on the origin together with its blanks.
            int span = glyphs + site.blank();
            // Same placing as lay's col0: three glyphs and one blank give span 4, so the glyphs
            // sit at -2, -1 and 0 along the row.
            for (int i = 0; i < glyphs; i++) out.add(origin.relative(left, i - span / 2).above(2));
        }
        return out;
    }

    /** Where to stand to read a site, and the point to look at. */
    public static Vec3[] stand(Site site, BlockPos origin) {
        net.minecraft.core.Direction facing = site.facing();
        // The standing point is 2.8 blocks out along the facing, at the foot of the cell above the
        // origin.
        Vec3 stand = Vec3.atBottomCenterOf(origin.above()).add(facing.getStepX() * 2.8, 0, facing.getStepZ() * 2.8);
        // A knot looks at the middle of its column (five glyphs give 3), a hallmark at its plaque
        // row, two up.
        int eye = site.kind() == Kind.KNOT ? (site.glyphs().size() + 1) / 2 : 2;
        return new Vec3[] { stand, Vec3.atCenterOf(origin.above(eye)) };
    }

    private static int knot(String glyph) {
        // Glyphs not named here get form 7, the same form the side columns end in.
        return switch (glyph) {
            case "one" -> 1;
            case "two" -> 2;
            case "three" -> 3;
            case "four" -> 4;
            case "eight" -> 5;
            case "sixteen" -> 6;
            default -> 7;
        };
    }

    private static Block block(String id, Block fallback) {
        Block block = BuiltInRegistries.BLOCK.getValue(ModCommon.id(id));
        // A missing id falls back instead of laying air where the form needs a block.
        return block == Blocks.AIR ? fallback : block;
    }

    /** One cell of a site's form: where, what, and which glyph it carries, if any. */
    private record Step(BlockPos pos, BlockState state, @Nullable String glyph) {}

    /** Site-local coordinates (x toward {@code right}, y up, z toward {@code facing}) mapped to world space. */
    private record Frame(BlockPos origin, net.minecraft.core.Direction facing, net.minecraft.core.Direction right,
                         List<Step> plan) {
        BlockPos at(int x, int y, int z) {
            return origin.relative(right, x).above(y).relative(facing, z);
        }

        void set(int x, int y, int z, BlockState state) {
            plan.add(new Step(at(x, y, z), state, null));
        }

        void fill(int x0, int x1, int y0, int y1, int z0, int z1, BlockState state) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
                set(x, y, z, state);
            }
        }
    }

    /** Horizontal distance at which a site starts to be raised. */
    private static final double NEAR = 128;

    /** Build a site's full form at an origin, laid at once. Returns how many cells the place already held. */
    public static int build(ServerLevel level, BlockPos origin, Site site) {
        int replaced = 0;
        for (Step step : plan(origin, site)) {
            if (put(level, step) == REPLACED) replaced++;
        }
        return replaced;
    }

    private static List<Step> plan(BlockPos origin, Site site) {
        List<Step> raw = new java.util.ArrayList<>();
        lay(origin, site, raw);
        // Each cell once (the last writer wins, in the order of its last write); mark blocks go after everything else.
        Map<BlockPos, Step> last = new java.util.LinkedHashMap<>();
        for (Step step : raw) {
            // Removing before putting moves the cell to the end of the map, so a cell written at
            // steps 1 and 5 is laid where step 5 was.
            last.remove(step.pos());
            last.put(step.pos(), step);
        }
        List<Step> ordered = new java.util.ArrayList<>(last.size());
        List<Step> column = new java.util.ArrayList<>();
        // Laying mark blocks last means a RoadMarkBlock only stands once the rest of its form has
        // been laid; ensure takes any such block as a finished site.
        for (Step step : last.values()) {
            (step.state().getBlock() instanceof RoadMarkBlock ? column : ordered).add(step);
        }
        ordered.addAll(column);
        return ordered;
    }

    private static void lay(BlockPos origin, Site site, List<Step> plan) {
        net.minecraft.core.Direction facing = site.facing();
        Frame frame = new Frame(origin, facing, facing.getCounterClockWise(), plan);
        List<String> glyphs = site.glyphs();
        int title = glyphs.size();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState lamp = ModRingwrightKit.LAMP.get().defaultBlockState();

        if (site.kind() == Kind.KNOT) {
            BlockState sirium = ModRingwrightKit.TILES.get().defaultBlockState();
            BlockState rune = ModScript.VEIN.get().defaultBlockState();
            BlockState tablet = ModRoadMarks.KNOT.get().defaultBlockState()
                    .setValue(RoadMarkBlock.FACING, facing).setValue(RoadMarkBlock.RECORD, site.record());
            frame.fill(-3, 3, 0, 0, -1, 3, sirium); // the span
            for (int x : new int[] { -3, 3 }) {
                frame.fill(x, x, 1, title, 0, 0, rune); // the posts
                frame.set(x, title + 2, 0, lamp);
            }
            frame.fill(-3, 3, title + 1, title + 1, 0, 0, sirium); // the head
            // The phrase's column, first glyph on top, each with its sign in front.
            for (int i = 0; i < title; i++) {
                frame.set(0, title - i, 0, tablet.setValue(RoadMarkBlock.FORM, knot(glyphs.get(i))));
                sign(frame, 0, title - i, glyphs.get(i));
            }
            // Tapering side columns, each ending in form 7 at its bottom.
            for (int c : new int[] { -2, -1, 1, 2 }) {
                // With five glyphs the columns at -2, -1, 1 and 2 hold 3, 4, 3 and 2 rows. With no
                // glyphs each still gets one row, laid at y 0 over the span.
                int rows = Math.max(1, title - Math.abs(c) - (c < 0 ? 0 : 1));
                for (int k = 0; k < rows; k++) {
                    frame.set(c, title - k, 0, tablet.setValue(RoadMarkBlock.FORM, k == rows - 1 ? 7 : 0));
                }
            }
            return;
        }

        BlockState cut = block("quarry_cut", Blocks.IRON_BLOCK).defaultBlockState();
        BlockState seamed = block("core_facet", Blocks.IRON_BLOCK).defaultBlockState();
        BlockState ingots = block("ingot_stack", Blocks.IRON_BLOCK).defaultBlockState();
        BlockState plaque = ModRoadMarks.HALLMARK.get().defaultBlockState()
                .setValue(RoadMarkBlock.FACING, facing).setValue(RoadMarkBlock.RECORD, site.record());
        // hallmark_last has one blank, so its plaque row is one cell longer than its phrase.
        int line = title + site.blank();
        int col0 = -(line / 2);

        // Laid first so any later write to these cells wins; the signs at z 1 land in this
        // clearing.
        frame.fill(-3, 3, 1, 3, 1, 3, air); // the clearing in front of the plaque
        switch (site.shape()) {
            case INTAKE -> {
                frame.fill(-4, 4, 0, 0, -7, 3, cut); // the plinth
                // Rows 1 to 9 are a ring of half-width 3 around z -3; rows 10 and 11 widen to 4,
                // reaching z -7 to 1.
                for (int y = 1; y <= 11; y++) {
                    int r = y >= 10 ? 1 : 0; // the top rows widen
                    int rr = r != 0 ? 4 : 3;
                    for (int x = -rr; x <= rr; x++) for (int z = -3 - rr; z <= -3 + rr; z++) {
                        boolean hot = Math.abs(x) == rr || Math.abs(z + 3) == rr;
                        // Every fourth row and the widened top rows are seamed; the inside of the
                        // ring stays air.
                        frame.set(x, y, z, hot ? (r != 0 || y % 4 == 0 ? seamed : cut) : air);
                    }
                }
                // These posts sit on the corners of the widened ring, where z -3 ± 4 gives -7 and
                // 1.
                for (int[] post : new int[][] { { -4, -7 }, { 4, -7 }, { -4, 1 }, { 4, 1 } }) {
                    frame.set(post[0], 12, post[1], lamp);
                }
            }
            case WEDGE -> {
                frame.fill(-3, 3, 0, 0, 1, 3, cut); // the floor in front
                // Layers stepping back as they rise, edged in seamed blocks.
                for (int y = 1; y <= 7; y++) for (int z = -(8 - y); z <= 0; z++) for (int x = -3; x <= 3; x++) {
                    // Each layer reaches back 8 - y cells: layer 1 runs from z -7, layer 7 from z
                    // -1; the sides and the back face are seamed.
                    frame.set(x, y, z, Math.abs(x) == 3 || z == -(8 - y) ? seamed : cut);
                }
                frame.set(-3, 8, 0, lamp);
                frame.set(3, 8, 0, lamp);
            }
            case ANCHOR -> {
                frame.fill(-3, 3, 0, 0, -1, 3, cut);     // the floor
                frame.fill(-3, 3, 1, 3, -1, 0, cut);
                frame.fill(-1, 1, 4, 12, -1, 0, cut);    // the shank
                for (int side : new int[] { -1, 1 }) {   // the flukes
                    frame.fill(side * 4, side * 4, 2, 5, -1, 0, seamed);
                    frame.fill(side * 5, side * 5, 4, 7, -1, 0, seamed);
                    frame.fill(side * 6, side * 6, 6, 8, -1, 0, seamed);
                    frame.set(side * 6, 9, 0, lamp);
                }
                frame.fill(-4, 4, 11, 11, -1, 0, seamed); // the stock
                frame.fill(-1, 1, 13, 15, -1, 0, seamed); // the ring
                frame.fill(0, 0, 14, 14, -1, 0, air);     // the ring's hole
            }
            // Every shape without a case of its own, STACK among them, gets the table.
            default -> {
                frame.fill(-3, 3, 0, 0, -2, 3, cut);      // the table
                frame.fill(-3, 3, 1, 3, -2, 0, ingots);   // squared and stacked
                frame.fill(-2, 1, 4, 4, -2, -1, ingots);
                frame.set(-3, 4, 0, lamp);
            }
        }
        // The plaque: one cell per glyph with its sign in front, then the blank cells.
        for (int i = 0; i < line; i++) {
            boolean blank = i >= title;
            // Glyph cells cycle through forms 0 to 3, and blank cells all take form 4.
            frame.set(col0 + i, 2, 0, plaque.setValue(RoadMarkBlock.FORM, blank ? 4 : i % 4));
            if (!blank) {
                sign(frame, col0 + i, 2, glyphs.get(i));
            }
        }
    }

    /** A hidden sign one cell in front of a glyph cell, carrying the glyph. */
    private static void sign(Frame frame, int x, int y, String glyph) {
        frame.plan().add(new Step(frame.at(x, y, 1),
                ModRingwrightKit.SIGN.get().defaultBlockState().setValue(HiddenSignBlock.FACING, frame.facing()), glyph));
    }
}

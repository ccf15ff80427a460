package me.welbevik.unbound.space.mystery;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.script.ArkBellBlock;
import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.block.script.NicheBlockEntity;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.script.Script;
import me.welbevik.unbound.script.Tablets;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side checks for the late-game mysteries: the Moon monolith, the wow signal in open space,
 * Europa's sleeping Ark, and the bearings gathered from them.
 */
public final class Mystery {

    private Mystery() {
    }

    // The Monolith: where they stand, how long they hold, what happens around it.
    private static final String MONOLITH = "moon_monolith";
    public static final String ARK = "europa_sleeping_ark";
    private static final double HOVER_REACH = 10;
    private static final double HOVER_LOW = 2;
    private static final double HOVER_HIGH = 48;
    private static final double HOVER_DRIFT = 2.5; // movement allowed between checks while holding still
    private static final int HOVER_SECONDS = 3;
    private static final int SLAB_TOP = 14; // the slab's top above its base; the ring's base sits 2 above it
    private static final int SLAB_FOOT = 2;
    private static final int RING_FIRE = 50;

    // The wow signal lock.
    public static final double LOCK_DEGREES = 12;   // how far off the signal the ship may point
    public static final int LOCK_SECONDS = 6;
    // The Ark's pressure trial.
    private static final int PRESSURE_RISE = 5;
    private static final int PRESSURE_FALL = 34;
    private static final int PRESSURE_MAX = 100;
    private static final int ARK_AIR = 10;          // air given back per check while submerged in the Ark
    private static final float PRESSURE_DAMAGE = 2;
    // The Ark's call and bells.
    private static final int ARK_MARGIN = 6;        // how far outside the Ark still counts as near it
    private static final int BELL_REACH = 64;
    private static final int CALL_EVERY = 140;
    private static final int CALL_CELLS = 2;        // placement cells searched each way around the player
    private static final double CALL_RESEEK = 288.0;
    private static final double CALL_NEAR = 56.0;
    private static final double ARK_DEPTH = 32;     // height the call aims toward

    // Per-player state, held weakly so it goes with the player.
    private static final class State {
        int hover;
        double x;
        double y;
        double z;
        long pinged;
        int lock;
        int pressure;
        boolean inArk;
        long callAt;
        @Nullable BlockPos arkAt;
        @Nullable BlockPos arkFrom;
        boolean called;
        int sung;
        long tolledAt;
    }

    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private static State state(ServerPlayer player) {
        // computeIfAbsent creates the state on first use; other readers use get so that merely
        // looking never creates one.
        return STATES.computeIfAbsent(player, p -> new State());
    }

    private static String message(String id) {
        return "mystery.unbound." + id;
    }

    // --- Entry point ---

    public static void check(ServerPlayer player) {
        ServerLevel level = player.level();
        ResourceKey<Level> dimension = level.dimension();
        if (dimension.equals(Worlds.MOON.dimension())) {
            slab(player, level);
        } else if (dimension.equals(SpaceMap.SOLAR_SYSTEM)) {
            radio(player, level);
        } else if (dimension.equals(Worlds.EUROPA.dimension())) {
            ark(player, level);
        }
        bearings(player); // in every dimension
    }

    // --- Slab One ---

    private static void slab(ServerPlayer player, ServerLevel level) {
        // Once the gaze tablet is passed, this check stops for good.
        if (!(player.getVehicle() instanceof ShipEntity ship) || Tablets.passed(player, "gaze")) {
            return; // only a ship hovering over the monolith counts
        }
        State house = state(player);
        BoundingBox bounds = structureAt(level, ship.getX(), ship.getZ(), MONOLITH);
        if (bounds == null) {
            house.hover = 0;
            return;
        }
        // Bounds are inclusive, hence the +1: minX 100 and maxX 115 give 108.0, the middle of the
        // sixteen-block span.
        double cx = (bounds.minX() + bounds.maxX() + 1) / 2.0;
        double cz = (bounds.minZ() + bounds.maxZ() + 1) / 2.0;
        double faceY = bounds.minY() + SLAB_TOP;
        double horizontal = Math.hypot(ship.getX() - cx, ship.getZ() - cz);
        double rise = ship.getY() - faceY;
        // Drift is measured against the position saved on the previous check, before it is
        // overwritten below. The saved position starts at the origin, so a ship's first check
        // counts as drifting and never as held.
        double drift = Math.sqrt(ship.distanceToSqr(house.x, house.y, house.z));
        house.x = ship.getX();
        house.y = ship.getY();
        house.z = ship.getZ();
        boolean standing = horizontal <= HOVER_REACH && rise >= HOVER_LOW && rise <= HOVER_HIGH;
        long now = level.getGameTime();
        // hover counts consecutive held checks; leaving the column or drifting more than
        // HOVER_DRIFT resets it.
        if (standing && drift <= HOVER_DRIFT) {
            house.hover++;
            if (house.hover == 1) {
                // The first held moment over the rock: it resonates back.
                level.playSound(null, cx, faceY, cz,
                        ModSounds.layer(SoundEvents.BELL_RESONATE), SoundSource.BLOCKS, 4, 0.6F);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0x8FF0FF, 2.4F),
                        cx, faceY + 0.3, cz, 1, 0, 0, 0, 0);
            }
            // The HOVER_SECONDS-th held check rings and resets the count.
            if (house.hover >= HOVER_SECONDS) {
                house.hover = 0;
                ring(level, bounds, ship, player);
            }
            return;
        }
        house.hover = 0;
        // pinged starts at 0, so the first ping comes at once. The player gets "slab.still" when
        // in place but drifting, and "slab.near" otherwise.
        if (now - house.pinged >= 80) { // a ping every few seconds, not every check
            house.pinged = now;
            level.playSound(null, cx, faceY, cz, ModSounds.of("act.mystery.slab"), SoundSource.BLOCKS, 3, 0.5F);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, 0x8FF0FF, 1.2F),
                    cx, faceY + 0.6, cz, 3, 1.2, 0.4, 0.3, 0.02);
            Notice.send(player, Notice.Kind.HINT, Component.translatable(
                    message(standing ? "slab.still" : "slab.near")));
        }
    }

    /** The ring: plays the monolith moment, passes every player riding the ship, then unseals the
     * niches once the moment has run. */
    private static void ring(ServerLevel level, BoundingBox bounds, ShipEntity ship, ServerPlayer pilot) {
        // Same centre as in slab, but at the slab's foot rather than its top.
        Vec3 base = new Vec3((bounds.minX() + bounds.maxX() + 1) / 2.0, bounds.minY() + SLAB_FOOT, (bounds.minZ() + bounds.maxZ() + 1) / 2.0);
        Moments.play(level, "mystery/monolith", base, 0, 0, null, pilot, 0);
        // Every riding player passes, not only the pilot.
        for (Entity passenger : ship.getPassengers()) {
            if (passenger instanceof ServerPlayer rider) {
                Tablets.pass(rider, "gaze");
            }
        }
        // Unsealing waits 56 ticks for the moment to run; niches in chunks unloaded by then stay
        // sealed.
        GearTasks.later(level, 56, () -> unseal(level, bounds));
    }

    /** Unseals every sealed niche inside the bounds, in chunks that are loaded. */
    public static void unseal(ServerLevel level, BoundingBox bounds) {
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                // Both the block entity and the block must be a niche, and only sealed ones inside
                // the bounds are touched.
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos at = be.getBlockPos();
                    BlockState state = be.getBlockState();
                    if (be instanceof NicheBlockEntity && bounds.isInside(at)
                            && state.getBlock() instanceof NicheBlock && state.getValue(NicheBlock.SEALED)) {
                        NicheBlock.unseal(level, at, state);
                    }
                }
            }
        }
    }

    /** The structure under the surface at a column, if its chunk is loaded. */
    private static @Nullable BoundingBox structureAt(ServerLevel level, double x, double z, String path) {
        // floor rather than a cast, so negative coordinates map to the block they are in: -0.5
        // gives -1, where a cast gives 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // getChunkNow never loads, so a ship over an unloaded chunk finds nothing and its hover
        // count resets.
        if (level.getChunkSource().getChunkNow(bx >> 4, bz >> 4) == null) {
            return null;
        }
        // WORLD_SURFACE gives the height just above the top block, so one below is the top block
        // itself.
        int height = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
        return structureAt(level, new BlockPos(bx, height - 1, bz), path);
    }

    /** Bounds of the first piece of the mod's structure with a piece at the position. */
    private static @Nullable BoundingBox structureAt(ServerLevel level, BlockPos at, String path) {
        StructureStart start = level.structureManager().getStructureWithPieceAt(at,
                holder -> holder.unwrapKey()
                        .map(key -> key.identifier().getNamespace().equals("unbound")
                                && key.identifier().getPath().equals(path))
                        .orElse(false));
        // The first piece's bounds, not those of the whole start; an invalid start yields null.
        return start.isValid() && !start.getPieces().isEmpty()
                ? start.getPieces().getFirst().getBoundingBox() : null;
    }

    // --- The Sleeping Ark: the call outside, the pressure gauge inside ---

    /** Deep in Europa's sea: inside the Ark the pressure trial runs, outside it the Ark calls. */
    private static void ark(ServerPlayer player, ServerLevel level) {
        // get, not state(): this path creates no state for players who never come near the Ark.
        State house = STATES.get(player);
        // Deep means more than 30 blocks below sea level; the Ark is only searched for below that.
        boolean deep = player.getY() < level.getSeaLevel() - 30;
        BoundingBox ark = deep ? arkNear(level, player.blockPosition()) : null;

        if (ark == null) {
            if (house != null && (house.pressure > 0 || house.inArk)) {
                // Away from the Ark: the gauge resets.
                house.pressure = 0;
                house.inArk = false;
            }
            // Deep divers who have not read the ark tablet hear it call.
            if (deep && player.isUnderWater() && !Tablets.read(player, "ark")) {
                call(player, level);
            }
            return;
        }

        if (house == null) {
            house = state(player);
        }
        if (!house.inArk) {
            house.inArk = true;
            player.sendSystemMessage(Component.translatable(message("ark.enter")).withStyle(ChatFormatting.AQUA));
            whisper(player, ModSounds.of("act.mystery.ark.voice"), 0.7F, 0.5F);
        }
        // Creative and spectator players still get the entry message but never build pressure.
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        boolean submerged = player.isUnderWater();
        // While submerged the Ark gives back air, so the pressure gauge, not drowning, ends the dive.
        if (submerged && player.getAirSupply() < player.getMaxAirSupply()) {
            // Air rises by ARK_AIR per check, capped at the maximum.
            player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + ARK_AIR));
        }
        // Submersion raises the gauge, surfacing drains it.
        int before = house.pressure;
        // Per check, submersion adds 5 and surfacing takes 34, clamped to 0..100. From empty it
        // takes 20 submerged checks to reach the maximum, and 100 drains in three checks (66, 32,
        // 0).
        house.pressure = Math.clamp(house.pressure + (submerged ? PRESSURE_RISE : -PRESSURE_FALL), 0, PRESSURE_MAX);
        // Staying at zero shows no gauge. Reaching zero from above still falls through once, so
        // the gauge shows 0% and the bubbles play.
        if (house.pressure == 0 && before == 0) {
            return;
        }
        Notice.progress(player, gauge(house.pressure), house.pressure / (float) PRESSURE_MAX);
        // Same thresholds as the gauge colours: the heartbeat starts at 60 and quickens at 90.
        if (house.pressure >= 60 && submerged) {
            // A heartbeat as warning before the damage starts.
            whisper(player, ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 1.2F,
                    house.pressure >= 90 ? 1.2F : 0.8F);
        }
        // At the maximum, every further submerged check deals 2 drowning damage until the player
        // surfaces.
        if (house.pressure >= PRESSURE_MAX) {
            player.hurtServer(level, level.damageSources().drown(), PRESSURE_DAMAGE);
        } else if (house.pressure == 0) {
            whisper(player, ModSounds.layer(SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT), 0.6F, 1.4F);
        }
    }

    /** The Ark calls from its direction: two sounds and a halo trail pointing toward it, and a
     * chat line the first time. */
    private static void call(ServerPlayer player, ServerLevel level) {
        State house = state(player);
        long now = level.getGameTime();
        // callAt starts at 0, so the first deep check calls at once; after that it calls at most
        // once every CALL_EVERY ticks.
        if (now < house.callAt) {
            return;
        }
        house.callAt = now + CALL_EVERY;
        // The search is costly: it runs again only after the player has moved CALL_RESEEK away.
        BlockPos at = player.blockPosition();
        // A null result is cached as well, so a failed search is not repeated until the player
        // moves CALL_RESEEK from where it ran.
        if (house.arkFrom == null || !house.arkFrom.closerThan(at, CALL_RESEEK)) {
            house.arkFrom = at;
            house.arkAt = seek(level, at);
        }
        if (house.arkAt == null) {
            return;
        }
        // Aim toward the Ark, tilted toward ARK_DEPTH; close enough, and it stays quiet.
        Vec3 to = new Vec3(house.arkAt.getX() + 20.5 - player.getX(), 0, house.arkAt.getZ() + 8.5 - player.getZ());
        double toward = to.length();
        // Within CALL_NEAR blocks horizontally the call stays quiet, though the timer has already
        // been pushed on.
        if (toward < CALL_NEAR) {
            return;
        }
        // Vertical tilt per block of horizontal distance, clamped to -0.6..0.2. A player at y 80
        // with the aim point 100 blocks away gets (32 - 80) / 100 = -0.48, pointing down; a player
        // far below 32 is capped at an upward tilt of 0.2.
        double depth = Mth.clamp((ARK_DEPTH - player.getY()) / toward, -0.6, 0.2);
        Vec3 aim = to.scale(1 / toward).add(0, depth, 0).normalize();
        Vec3 far = player.getEyePosition().add(aim.scale(14));
        level.playSound(null, far.x, far.y, far.z, ModSounds.of("act.mystery.ark.call"),
                SoundSource.AMBIENT, 3, 0.5F);
        level.playSound(null, far.x, far.y, far.z, ModSounds.layer(SoundEvents.ELDER_GUARDIAN_AMBIENT),
                SoundSource.AMBIENT, 1.2F, 0.5F);
        for (int i = 0; i < 5; i++) {
            // Five puffs at 4, 6.5, 9, 11.5 and 14 blocks out, shrinking from 1.6 to 0.8, so the
            // last sits where the sounds play.
            Vec3 puff = player.getEyePosition().add(aim.scale(4 + i * 2.5));
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.HALO, 0x58F0DC, 1.6F - i * 0.2F),
                    puff.x, puff.y, puff.z, 1, 0.1, 0.1, 0.1, 0);
        }
        // called lives in the per-player state, so the chat line comes back only once that state
        // is gone.
        if (!house.called) {
            house.called = true;
            player.sendSystemMessage(Component.translatable(message("ark.call")).withStyle(ChatFormatting.AQUA));
        }
    }

    /** The nearest Ark start within CALL_CELLS placement cells of a position whose biome allows
     * the Ark. */
    private static @Nullable BlockPos seek(ServerLevel level, BlockPos at) {
        Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(Identifier.fromNamespaceAndPath("unbound", ARK)).orElse(null);
        if (holder == null) {
            return null;
        }
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        var biomes = level.getChunkSource().getGenerator().getBiomeSource()
                .createUncachedResolver(state.randomState());
        BlockPos best = null;
        for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
            // Only random-spread placements can be stepped cell by cell; any other kind is
            // ignored.
            if (!(placement instanceof RandomSpreadStructurePlacement spread)) {
                continue;
            }
            // Chunk coordinate to placement cell. floorDiv keeps negative chunks in the right
            // cell: chunk -1 with spacing 32 is cell -1, not 0.
            int cellX = Math.floorDiv(at.getX() >> 4, spread.spacing());
            int cellZ = Math.floorDiv(at.getZ() >> 4, spread.spacing());
            for (int dx = -CALL_CELLS; dx <= CALL_CELLS; dx++) {
                for (int dz = -CALL_CELLS; dz <= CALL_CELLS; dz++) {
                    // Each cell yields one candidate chunk picked from the seed; the 5x5 cells
                    // around the player are tried.
                    ChunkPos pos = spread.getPotentialStructureChunk(state.getLevelSeed(),
                            (cellX + dx) * spread.spacing(), (cellZ + dz) * spread.spacing());
                    // isStructureChunk applies the placement's own filters, so candidates the
                    // placement would skip are not counted.
                    if (!spread.isStructureChunk(state, pos.x(), pos.z())) {
                        continue;
                    }
                    // Candidates are compared by their chunk's corner at height 32, so the
                    // distance includes the player's height offset from 32.
                    BlockPos origin = new BlockPos(pos.getMinBlockX(), 32, pos.getMinBlockZ());
                    // The cheap distance test runs first, so the biome is only sampled for a site
                    // that would beat the current best.
                    if (best != null && origin.distSqr(at) >= best.distSqr(at)) {
                        continue;
                    }
                    // Only sites whose biome can hold the Ark.
                    var biome = biomes.getNoiseBiome(
                            QuartPos.fromBlock(origin.getX()), QuartPos.fromBlock(origin.getY()), QuartPos.fromBlock(origin.getZ()));
                    if (holder.value().biomes().contains(biome)) {
                        best = origin;
                    }
                }
            }
        }
        return best;
    }

    private static void whisper(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Sent only to this player, at their eye, so nobody else hears it.
        player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.AMBIENT, player.getX(), player.getEyeY(), player.getZ(), volume, pitch, player.level().getRandom().nextLong()));
    }

    // --- The Ark's bells: play the song ---

    /** A bell is struck: it rings, and the song advances on the right note. A wrong note after a
     * good start breaks the song; a long pause starts it over. */
    public static void toll(ServerPlayer player, ServerLevel level, BlockPos at, int note) {
        float pitch = ArkSong.pitch(note);
        level.playSound(null, at, ArkSong.bell(), SoundSource.BLOCKS, 2, pitch); // one bell sound, pitched per note
        level.playSound(null, at, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 1.6F, pitch);
        double cx = at.getX() + 0.5;
        double cy = at.getY() + 0.6;
        double cz = at.getZ() + 0.5;
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0x58F0DC, 1.4F + note * 0.3F),
                cx, cy, cz, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, 0x58F0DC, 1),
                cx, cy + 0.4, cz, note + 1, 0.4, 0.3, 0.4, 0.02);

        State house = state(player);
        long now = level.getGameTime();
        // More than 900 ticks since the last strike and the song starts over silently.
        if (now - house.tolledAt > 900) {
            house.sung = 0;
        }
        house.tolledAt = now;
        // sung is always below SONG.length here, since reaching the length resets it to 0 below.
        if (note == ArkSong.SONG[house.sung]) {
            house.sung++;
        } else {
            // A wrong note restarts the song (at one if it was the first note); only a song that
            // had begun counts as broken.
            boolean broke = house.sung > 0;
            // A wrong note that is the song's first note counts as a fresh start, yet if a song
            // was under way it is still reported as broken.
            house.sung = note == ArkSong.SONG[0] ? 1 : 0;
            if (broke) {
                GearTasks.later(level, 8, () -> level.playSound(null, at,
                        ModSounds.of("act.mystery.ark.song.lost"), SoundSource.BLOCKS, 1, 0.5F));
                Notice.send(player, Notice.Kind.WARN, Component.translatable(message("ark.bells.broke")));
            }
        }
        if (house.sung >= ArkSong.SONG.length) {
            house.sung = 0;
            sung(player, level, at);
        }
    }

    /** The song is complete: the bells echo it, the singer and anyone near the Ark pass its tablet,
     * and the Ark's niches open or light. */
    private static void sung(ServerPlayer player, ServerLevel level, BlockPos at) {
        BoundingBox ark = arkNear(level, at);
        Moments.play(level, "mystery/ark", Vec3.atBottomCenterOf(at), 0, 0, null, player, 0);
        Map<Integer, BlockPos> found = bells(level, at);
        // In song order.
        for (int i = 0; i < ArkSong.SONG.length; i++) {
            int note = ArkSong.SONG[i];
            BlockPos bell = found.get(note);
            // Notes with no bell found in the row are skipped. Echoes start 10 ticks out and
            // follow 24 ticks apart; a note repeated in the song echoes the same bell again.
            if (bell != null) {
                GearTasks.later(level, 10 + i * 24, () -> echo(level, bell, note));
            }
        }
        // The singer is always tried. Others are tried only inside the Ark grown by ARK_MARGIN,
        // and nobody else when no Ark is found near the bell. Tablets.pass is the last test, so it
        // runs only for players who qualify.
        for (ServerPlayer other : level.players()) {
            // The singer and players near the Ark pass; the line goes out only when the pass takes.
            if (other != player && (ark == null || !ark.inflatedBy(ARK_MARGIN).isInside(other.blockPosition()))
                    || !Tablets.pass(other, "ark")) {
                continue;
            }
            other.sendSystemMessage(Component.translatable(message("ark.bells.sung")).withStyle(ChatFormatting.AQUA));
        }
        if (ark == null) {
            return;
        }
        // Shortly after the echoes begin, open or light the niches inside the Ark.
        GearTasks.later(level, 30, () -> {
            // Runs 30 ticks out; only niches in chunks loaded by then are touched.
            for (int cx = ark.minX() >> 4; cx <= ark.maxX() >> 4; cx++) {
                for (int cz = ark.minZ() >> 4; cz <= ark.maxZ() >> 4; cz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        BlockState state = be.getBlockState();
                        if (!(be instanceof NicheBlockEntity) || !(state.getBlock() instanceof NicheBlock)
                                || !ark.isInside(be.getBlockPos())) {
                            continue;
                        }
                        // Sealed niches are unsealed, and unsealed unlit ones are lit with a tick
                        // scheduled 200 ticks out. Every niche inside resonates, lit already or
                        // not.
                        if (state.getValue(NicheBlock.SEALED)) {
                            NicheBlock.unseal(level, be.getBlockPos(), state);
                        } else if (!state.getValue(NicheBlock.LIT)) {
                            // Flag 3 notifies neighbours and sends the change to clients.
                            level.setBlock(be.getBlockPos(), state.setValue(NicheBlock.LIT, true), Block.UPDATE_ALL);
                            level.scheduleTick(be.getBlockPos(), state.getBlock(), 200);
                        }
                        level.playSound(null, be.getBlockPos(),
                                ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 3, 0.6F);
                    }
                }
            }
        });
    }

    /** The pressure as gauge text: red from 90, gold from 60, aqua below. */
    private static Component gauge(int pressure) {
        ChatFormatting risk = pressure >= 90 ? ChatFormatting.RED
                : pressure >= 60 ? ChatFormatting.GOLD : ChatFormatting.AQUA;
        MutableComponent amount = Component.literal(pressure + "%").withStyle(risk);
        return Component.translatable(message(pressure >= 90 ? "ark.pressure.high" : "ark.pressure"), amount);
    }

    /** Bells in the row across the struck bell's axis, keyed by note, the nearest per note. */
    private static Map<Integer, BlockPos> bells(ServerLevel level, BlockPos at) {
        Map<Integer, BlockPos> found = new HashMap<>();
        BlockState clicked = level.getBlockState(at);
        if (!(clicked.getBlock() instanceof ArkBellBlock)) {
            return found;
        }
        Direction.Axis axis = clicked.getValue(ArkBellBlock.AXIS);
        // The row runs across the bell's axis: along Z for an X-axis bell, along X otherwise.
        Direction across = axis == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
        // Distance grows outward from the struck bell, so putIfAbsent keeps the nearest bell per
        // note. The search stops widening once four notes are known, but that is checked only
        // between distance steps.
        for (int d = 0; d <= BELL_REACH && found.size() < 4; d++) {
            // At d 0 both signs read the struck bell's own column twice; putIfAbsent keeps the
            // first.
            for (int sign = 1; sign >= -1; sign -= 2) { // both ways along the row
                for (int dy = -1; dy <= 1; dy++) {
                    spot.set(at.getX() + across.getStepX() * d * sign, at.getY() + dy, at.getZ() + across.getStepZ() * d * sign);
                    if (!level.isLoaded(spot)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(spot);
                    if (state.getBlock() instanceof ArkBellBlock) {
                        found.putIfAbsent(state.getValue(ArkBellBlock.NOTE), spot.immutable());
                    }
                }
            }
        }
        return found;
    }

    private static void echo(ServerLevel level, BlockPos at, int note) {
        BlockState state = level.getBlockState(at);
        if (!(state.getBlock() instanceof ArkBellBlock)) {
            return;
        }
        if (!state.getValue(ArkBellBlock.LIT)) {
            level.setBlock(at, state.setValue(ArkBellBlock.LIT, true), Block.UPDATE_ALL);
        }
        // The tick is scheduled whether or not the bell was already lit.
        level.scheduleTick(at, state.getBlock(), 24);
        // Each note has its own toll moment.
        Moments.play(level, "mystery/ark_toll_" + note, Vec3.atBottomCenterOf(at), 0, 0, null, null, 0);
    }

    /** The Ark at a position, or ARK_MARGIN blocks away in any direction where that chunk is loaded. */
    private static @Nullable BoundingBox arkNear(ServerLevel level, BlockPos at) {
        BoundingBox ark = structureAt(level, at, ARK);
        if (ark != null) {
            return ark;
        }
        // All six directions, so up and down probe ARK_MARGIN blocks above and below in the same
        // column.
        for (Direction direction : Direction.values()) {
            BlockPos near = at.relative(direction, ARK_MARGIN);
            // Neighbours in chunks that are not loaded are skipped rather than loaded.
            if (level.getChunkSource().getChunkNow(near.getX() >> 4, near.getZ() >> 4) != null) {
                BoundingBox found = structureAt(level, near, ARK);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // --- Elders and readouts ---

    /** When an elder topic is told, every tablet the player has passed goes to the station orders. */
    private static final Set<String> ELDER_TOPICS = Set.of("slab_setters", "before_storms", "ringwrights");

    public static void told(ServerPlayer player, String event, String topic) {
        if (!ELDER_TOPICS.contains(topic)) {
            return;
        }
        Progress progress = ProgressManager.of(player);
        for (Script.Tablet tablet : Script.tablets()) {
            // A tablet counts once passed, under the ringwright/ prefix; the topic check above
            // drops every other topic.
            if (progress.has("ringwright/" + tablet.id())) {
                StationOrders.tablet(player, event, tablet.id());
            }
        }
    }

    /** The player's current Ark pressure, 0 without state. */
    public static int pressure(ServerPlayer player) {
        State house = STATES.get(player);
        return house == null ? 0 : house.pressure;
    }

    /** A debug summary of the player's state. */
    public static String describe(ServerPlayer player) {
        State house = STATES.get(player);
        if (house == null) {
            return "no state";
        }
        return "hover " + house.hover + " lock " + house.lock + " pressure " + house.pressure
                + " inArk " + house.inArk + " sung " + house.sung + " called " + house.called
                + " ark " + (house.arkAt == null ? "-" : house.arkAt.toShortString());
    }

    // --- Wow ---

    // The pilot in open space hears the signal by holding the ship's aim on it while it is up.
    private static void radio(ServerPlayer player, ServerLevel level) {
        // Only the pilot counts, and only until wow/heard is recorded.
        if (!(player.getVehicle() instanceof ShipEntity ship)
                || ship.pilot() != player
                || ProgressManager.of(player).has("wow/heard")) {
            return;
        }
        State house = state(player);
        // Outside the signal's window the lock drops to zero.
        if (WowSignal.window(level.getGameTime()) < 0) {
            house.lock = 0;
            return; // the signal is not up now
        }
        Vec3 look = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot());
        if (WowSignal.miss(ship.position(), look) <= LOCK_DEGREES) {
            if (++house.lock >= LOCK_SECONDS) {
                house.lock = 0;
                WowSignal.hear(player, "ship");
            }
        } else {
            // A miss takes only one step off the lock, so a brief wobble does not undo it;
            // LOCK_SECONDS held checks hear the signal.
            house.lock = Math.max(0, house.lock - 1);
        }
    }

    // --- Bearings ---

    // Each passed tablet gives the bearing of its body: {tablet, body}.
    public static final String[][] BEARINGS = {{"gaze", "moon"}, {"mirrors", "ceres"}, {"ark", "europa"}};

    private static void bearings(ServerPlayer player) {
        Progress progress = ProgressManager.of(player);
        // Runs on every check in every dimension until the fix is granted, then returns at once.
        if (progress.has("wow/fix")) {
            return;
        }
        int rings = 0;
        for (String[] ring : BEARINGS) {
            // rings counts every bearing held, whether granted now or earlier; each bearing's line
            // goes out only when it is first granted.
            if (progress.has("ringwright/" + ring[0])) {
                rings++;
                if (!progress.has("wow/bearing/" + ring[1])) {
                    ProgressManager.grant(player, "wow/bearing/" + ring[1]);
                    player.sendSystemMessage(Component.translatable(message("bearing.line"),
                            Component.translatable("space.unbound.body." + ring[1])).withStyle(ChatFormatting.AQUA));
                }
            }
        }
        // All bearings plus the signal itself, heard from the ship or as the anomaly, make the fix.
        if (rings == BEARINGS.length && (progress.has("wow/heard") || progress.has("anomaly/wow_signal"))
                && ProgressManager.grant(player, "wow/fix")) {
            // Reached only when grant reports the fix as new. Since grant is the last test, the
            // line and sounds go out once.
            player.sendSystemMessage(Component.translatable(message("bearing.fix")).withStyle(ChatFormatting.GOLD));
            ServerLevel level = player.level();
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.mystery.bearing"), SoundSource.PLAYERS, 1, 0.7F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1.4F, 0.5F);
        }
    }
}

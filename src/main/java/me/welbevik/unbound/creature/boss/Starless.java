package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.welbevik.unbound.block.dungeon.MirrorBlock;
import me.welbevik.unbound.block.focus.FocusCoreBlock;
import me.welbevik.unbound.block.focus.FocusPortBlock;
import me.welbevik.unbound.block.loom.LoomRifts;
import me.welbevik.unbound.block.loom.SeamBlock;
import me.welbevik.unbound.block.loom.SeamBlockEntity;
import me.welbevik.unbound.block.stellar.ArchiveLampBlock;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.gear.ability.DawnAbility;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModFocus;
import me.welbevik.unbound.registry.ModLoom;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModTabby;
import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Starless boss's phase mechanics: Archive Eclipse (lamps, port and mirrors), Tears in the
 * Margins (rifts that feed the boss and call shades), Heartbeat Order, and Seal of the Sky.
 * {@link BossCreature} ticks it and routes damage through it.
 */
public final class Starless {

    /** Eclipse scan radius (blocks) around the altar, lamps & port alike. */
    private static final int SCAN = 24;
    /** A player beyond this horizontal distance of the altar is out of the hall — the doors don't shut for them. */
    private static final double ARENA = 21.4;
    /** Scan depth under / above the altar. */
    private static final int SCAN_DOWN = 4, SCAN_UP = 18;
    /** Ticks either side of a beat in which a player's hit cracks the heart's ward. */
    public static final int WINDOW = 5;
    /** Ticks per beat — 1.6 s. */
    public static final int BEAT = 32;
    /** The constellations Seal of the Sky spins, in order. */
    static final String[] FIGURES = {"scorpius", "orion", "ursa_major"};

    /** White-gold — the eclipse's light. */
    private static final int LIGHT = 0xFFE6A8;
    /** Void violet — a rift opening, a shade surfacing. */
    private static final int VOID = 0x6A4CFF;
    /** Heart-fire orange — the heartbeat. */
    private static final int FIRE = 0xFF8A30;
    /** Shades one tear may have near it; the hall's shade count grows by this per player, up to the max. */
    private static final int SHADES_PER_TEAR = 2, SHADES_MAX = 6;
    /** A summoned shade's attack damage scale. */
    private static final double SHADE_BITE = 0.4;
    /** Share of damage that gets through while the eclipse, or the sky seal, is live. */
    private static final float ECLIPSE_SHARE = 0.12f, SKY_SHARE = 0.10f;
    /** Most tears open at once. */
    private static final int RIFTS_MAX = 4;
    private static final double BEAM_STEP = 2.0;

    private final BossCreature boss;

    /** The active phase and its resolved attacks. -1 = unresolved. */
    private int cachedPhase = -1;
    /**
     * Resolved in phase(); null means that mechanic is off this phase.
     */
    private @Nullable BossAttack eclipse, tears, heartbeat, sky;

    /** Set while we hurt ourselves on purpose, so {@link #temper} lets it through. */
    private boolean light;

    // ---- Eclipse ------------------------------------------------------------------------
    private boolean scanned;
    /**
     * Filled once by scan and never pruned.
     */
    private final List<BlockPos> lamps = new ArrayList<>();
    /** Lamps this fight put out. */
    private final Set<BlockPos> doused = new HashSet<>();
    /**
     * The first focus port the scan met; null means there is no shaft.
     */
    private @Nullable BlockPos port;
    /** The mirror scramble runs ONCE per pull — never re-rolled mid-fight. */
    private boolean scrambled;
    /** The doors' last open/shut state, and whether it has been settled. */
    private boolean doorShut, doorKnown;
    private final List<BossBeam> beams = new ArrayList<>();
    /** The traced shaft: [0] the port, each mirror the shaft meets, then where it ends or lands. */
    private List<Vec3> path = List.of();
    /** The shaft lands on the boss — scorch when the burn timer runs out. */
    private boolean burning;
    /**
     * Ticks until the next scorch may land.
     */
    private int burn;
    /** Ticks until a shrugged hit shows its effect again — a stream is one sting, not a hundred. */
    private int numb;

    // ---- Tears in the Margins -----------------------------------------------------------
    /** Open tear blocks → countdown to their next shade. */
    private final Map<BlockPos, Integer> rifts = new HashMap<>();
    /** The beam each open rift feeds the boss through. Gone the moment the rift closes. */
    private final Map<BlockPos, BossBeam> feeds = new HashMap<>();
    /** Was the boss rift-stunned last tick — edge-tracked so «reel» fires once, not per tick. */
    private boolean reeling;

    // ---- Heartbeat order ----------------------------------------------------------------
    /** The next beat's arrival, absolute tick; -1 = none scheduled. */
    private long arrival = -1;
    /** When the next ring fires, absolute tick; -1 = none pending. */
    private long ringAt = -1;
    /** The last beat's arrival — a player's strike is judged against it and the next one. */
    private long lastArrival = -1000;
    /** The beat the ward last cracked on — one crack per beat, however many hits land in its window. */
    private long crackedBeat = -1L;
    /** Cracks so far toward a stun. */
    private int cracks;
    /** The heart stun runs out at this tick (0 = none). */
    private long stunUntil;
    // ---- Seal of the Sky ----------------------------------------------------------------
    /** Figures freed so far this phase. */
    private int freed;
    /** Health when the sky phase began — the figures share it out. -1 = off. */
    private float skyBase = -1f;
    /** The spun seam in the world (one at a time). */
    private @Nullable BlockPos skySeam;
    /** The current seam was freed by a player, rather than lost. */
    private boolean skyFreedNow;

    public Starless(BossCreature boss) {
        this.boss = boss;
    }

    /** Heart-stunned, or held by a rift's stun while tears are live. */
    public boolean stunned() {
        // The heart stun runs on game time. The rift stun counts only while tears are live.
        if (boss.level().getGameTime() < stunUntil) return true;
        return tears != null && LoomRifts.stunned(boss);
    }

    /** Tears are live, or rifts of a resolved phase are still open. */
    boolean quietRifts() { return tears != null || cachedPhase >= 0 && !rifts.isEmpty(); }

    // ---- tick --------------------------------------------------------------------------

    void tick(ServerLevel level) {
        int phase = boss.phase();
        if (phase != cachedPhase) phase(level, phase);

        // nothing live and nothing left to clean up
        if (eclipse == null && tears == null && heartbeat == null && sky == null
                && beams.isEmpty() && rifts.isEmpty() && doused.isEmpty()) return;
        if (boss.isDeadOrDying()) return;

        if (numb > 0) numb--;
        // The doors are checked once a second, and also right away whenever their state is
        // unsettled.
        if (boss.tickCount % 20 == 0 || !doorKnown) door(level);

        // a rift stun halts the boss and plays «reel» once as it begins
        if (tears != null) {
            boolean stun = LoomRifts.stunned(boss);
            if (stun && !reeling) {
                boss.halt();
                boss.triggerAnim("boss", "reel");
            }
            reeling = stun;
        }

        if (eclipse != null) tickEclipse(level, eclipse);
        else if (!beams.isEmpty()) dropBeams();
        // Runs only on ticks divisible by 20, which tickDark's own % 200 check relies on.
        if (!doused.isEmpty() && boss.tickCount % 20 == 0) tickDark(level);

        tickTears(level);
        if (heartbeat != null) tickHeart(level, heartbeat);
        if (sky != null) tickSky(level);
    }

    private void phase(ServerLevel level, int phase) {
        this.cachedPhase = phase;
        // The eclipse and the heartbeat count only as markers (range <= 0). Tears and sky take the
        // first attack of their kind, markers or not.
        this.eclipse = marker(phase, BossAttack.Kind.ECLIPSE);
        this.tears = find(phase, BossAttack.Kind.TEARS);
        this.heartbeat = marker(phase, BossAttack.Kind.HEARTBEAT);
        this.sky = find(phase, BossAttack.Kind.SKY);
        // a dropped mechanic takes its effects with it
        if (eclipse == null) dropBeams();
        if (tears == null) closeTears(level);
        // Entering any phase that has the heartbeat restarts the beat. The crack count carries
        // over and is reset only when a phase lacks the heartbeat.
        if (heartbeat != null) {
            // the first ring lands 2.5 s in
            arrival = -1;
            ringAt = level.getGameTime() + 50;
        } else {
            cracks = 0;
            stunUntil = 0L;
        }
        // Snapshotted once per pull. skyBase is reset only by release, so a later sky phase reuses
        // the first entrance health.
        if (sky != null && skyBase < 0) {
            // snapshot the entrance health the figures share out
            skyBase = boss.getHealth();
            freed = 0;
        }
    }

    /** A marker (range{@code <=0}) of a kind — the attacks that ARE the phase's stance. */
    private @Nullable BossAttack marker(int phase, BossAttack.Kind kind) {
        BossKind bossKind = boss.kind().boss();
        if (bossKind == null) return null;
        for (BossAttack attack : bossKind.attacksOf(phase)) {
            if (attack.kind() == kind && attack.range() <= 0) return attack;
        }
        return null;
    }

    /** An attack of a kind, markers included. */
    private @Nullable BossAttack find(int phase, BossAttack.Kind kind) {
        BossKind bossKind = boss.kind().boss();
        if (bossKind == null) return null;
        for (BossAttack attack : bossKind.attacksOf(phase)) {
            if (attack.kind() == kind) return attack;
        }
        return null;
    }

    // ---- the shrug ---------------------------------------------------------------------

    /**
     * Scale down a hit while a mechanic is live. Our own light and damage that bypasses
     * invulnerability pass untouched; the heartbeat judges hits by {@link #beat}; the eclipse and
     * the sky seal let only their share through, with a shrug effect for player hits.
     */
    float temper(ServerLevel level, DamageSource source, float damage) {
        if (light || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return damage;
        // The heartbeat takes precedence: while it is live, the eclipse and sky shares are never
        // applied.
        if (heartbeat != null) {
            return beat(level, source, damage, heartbeat);
        }
        if (eclipse != null || sky != null) {
            // Non-player hits, and player hits during the 10-tick numb spell, are scaled without
            // the shrug effect.
            if (numb > 0 || !(source.getEntity() instanceof ServerPlayer)) return damage * (eclipse != null ? ECLIPSE_SHARE : SKY_SHARE);
            numb = 10;
            Vec3 at = hitPoint(source);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, 0x2A1E52, 1.6f),
                    at.x, at.y, at.z, 1, 0, 0, 0, 0);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.VOID_MOTE, VOID, 1f),
                    at.x, at.y, at.z, 6, 0.3, 0.4, 0.3, 0.04);
            boss.playSound(ModSounds.of("act.starless.numb"), 1.6f, 0.5f);
            return damage * (eclipse != null ? ECLIPSE_SHARE : SKY_SHARE);
        }
        return damage;
    }

    /** Where the hit met the boss's box, else the box's centre. */
    private Vec3 hitPoint(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct != null) {
            Vec3 from = direct instanceof LivingEntity living ? living.getEyePosition() : direct.position();
            Vec3 to = boss.getBoundingBox().getCenter();
            // Casts from the attacker's eye, or its position, toward the boss's centre against a
            // box widened by 0.2.
            Optional<Vec3> entry = boss.getBoundingBox().inflate(0.2).clip(from, to);
            if (entry.isPresent()) return entry.get();
        }
        return boss.getBoundingBox().getCenter();
    }

    // ---- release -------------------------------------------------------------------------

    /** The fight ends — beams faded, rifts closed, lamps relit, the doors opened, the sky seam removed. */
    void release() {
        dropBeams();
        if (boss.level() instanceof ServerLevel level) {
            closeTears(level);
            relightAll(level);
            // Opening skips the occupant check, so every hatch clears. The doors are then marked
            // settled and open.
            sealDoor(level, false);
            doorShut = false;
            doorKnown = true;
            // The seam is removed only if its block is still a seam.
            if (skySeam != null && level.getBlockState(skySeam).getBlock() instanceof SeamBlock) {
                level.setBlock(skySeam, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        skySeam = null;
        skyBase = -1f;
        freed = 0;
        scrambled = false;
        cracks = 0;
        stunUntil = 0L;
        // -1 makes the next tick resolve the phase afresh.
        cachedPhase = -1;
        eclipse = tears = heartbeat = sky = null;
    }

    /**
     * Shut the hall's doors while a player is in the arena and the boss has a target; open them
     * otherwise. A door that couldn't shut is retried on the next check.
     */
    private void door(ServerLevel level) {
        BlockPos altar = boss.altarPos();
        if (altar == null) { doorKnown = true; return; }
        boolean player = false;
        for (ServerPlayer pla : level.players()) {
            if (!pla.isAlive() || pla.isSpectator() || pla.isCreative()) continue;
            double dy = pla.getY() - altar.getY();
            // Counts a player from half a block below the altar to 30 above. Distance is measured
            // horizontally from the altar block's centre, hence the 0.5 offsets.
            if (dy > -0.5 && dy < 30 && Math.hypot(pla.getX() - altar.getX() - 0.5,
                    pla.getZ() - altar.getZ() - 0.5) < ARENA) {
                player = true;
                break;
            }
        }
        // The doors shut only when a player is inside and the boss has a target; either one alone
        // leaves them open.
        boolean shut = player && boss.getTarget() != null;
        if (shut != doorShut || !doorKnown) {
            // doorShut changes only when every hatch went along. Otherwise the doors stay
            // unsettled, and the next tick tries again, shutting or opening as then needed.
            if (sealDoor(level, shut)) doorShut = shut;
            doorKnown = shut == doorShut;
        }
    }

    /**
     * Fill — or clear — the four hatches with focus glass. A hatch with someone standing in it
     * isn't shut, and then false is returned so the caller tries again.
     */
    private boolean sealDoor(ServerLevel level, boolean shut) {
        BlockPos altar = boss.altarPos();
        if (altar == null) return true;   // nothing to seal
        net.minecraft.world.level.block.Block glass = ModFocus.FOCUS_GLASS.get();
        boolean agreed = true;
        BlockPos thrown = null;
        // Hatches are numbered 1 to 4. The first missing or far-off hatch ends the loop, and the
        // ones after it are skipped.
        for (int i = 1; i <= 4; i++) {
            Vec3 a = Focus.spot("hatch_" + i + "a");
            Vec3 b = Focus.spot("hatch_" + i + "b");
            if (a == null || b == null) break;
            BlockPos pa = BlockPos.containing(a.x, a.y + 0.5, a.z);
            BlockPos pb = BlockPos.containing(b.x, b.y + 0.5, b.z);
            // the hatch must belong to this altar's hall
            if (pa.distManhattan(altar) > 40) break;
            // never shut a hatch on whoever's in it
            AABB gap = net.minecraft.world.phys.AABB.encapsulatingFullBlocks(pa, pb)
                    .expandTowards(0, -1.6, 0).inflate(0.3, 0, 0.3);
            if (shut && !level.getEntitiesOfClass(LivingEntity.class, gap,
                    e -> e != boss && e.isAlive() && !e.isSpectator()).isEmpty()) {
                agreed = false;
                continue;
            }
            for (BlockPos p : BlockPos.betweenClosed(pa, pb)) {
                BlockState was = level.getBlockState(p);
                // Shutting fills only air and opening clears only focus glass, so other blocks in
                // a hatch are never placed over or removed.
                if (shut ? was.isAir() : was.is(glass)) {
                    level.setBlock(p, shut ? glass.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    thrown = p.immutable();
                }
            }
        }
        if (thrown != null) {   // one sound and burst for the whole change
            level.playSound(null, thrown, shut ? ModSounds.layer(SoundEvents.AMETHYST_BLOCK_PLACE)
                    : ModSounds.layer(SoundEvents.AMETHYST_BLOCK_BREAK), SoundSource.BLOCKS, 2f, 0.6f);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.GLEAM, LIGHT, 1f),
                    thrown.getX() + 0.5, thrown.getY() + 1.2, thrown.getZ() + 0.5, 16, 1.2, 0.6, 1.2, 0.03);
        }
        return agreed;
    }

    // ---- Archive Eclipse -----------------------------------------------------------------

    /** The hall's lamps and the focus port, found once. */
    private void scan(ServerLevel level) {
        // Runs once for the life of this instance. release does not reset it, so the lamps and
        // port found the first time serve every later pull.
        if (scanned) return;
        scanned = true;
        BlockPos altar = boss.altarPos() != null ? boss.altarPos() : boss.blockPosition();
        // The box spans 49 × 23 × 49 blocks around the altar, or around the boss's own block
        // without one.
        for (BlockPos pos : BlockPos.betweenClosed(altar.offset(-SCAN, -SCAN_DOWN, -SCAN), altar.offset(SCAN, SCAN_UP, SCAN))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(ModTabby.ARCHIVE_LAMP.get())) lamps.add(pos.immutable());
            else if (state.getBlock() instanceof FocusPortBlock && port == null) port = pos.immutable();
        }
    }

    /** Relight every lamp this fight put out. */
    private void relightAll(ServerLevel level) {
        // Only lamps this fight doused are relit, and only if each is still a lamp and still dark.
        for (BlockPos lamp : doused) {
            BlockState state = level.getBlockState(lamp);
            if (state.is(ModTabby.ARCHIVE_LAMP.get()) && !state.getValue(ArchiveLampBlock.LIT)) {
                ArchiveLampBlock.relight(level, lamp, state);
            }
        }
        doused.clear();
    }

    private void tickEclipse(ServerLevel level, BossAttack attack) {
        scan(level);
        // The burn timer runs down even while there is no port.
        if (burn > 0) burn--;
        if (port == null) return;

        if (!scrambled) { scrambled = true; scramble(level); }

        // The path is traced every other tick, but the beams are re-aimed every tick from the last
        // trace.
        if (boss.tickCount % 2 == 0) trace(level);
        aimBeams(level);

        // a shaft on the boss scorches it each time the burn timer runs out
        if (burning && burn <= 0) scorch(level, attack);
    }

    /**
     * Walk the shaft from the port through every mirror it meets until something solid stops it or
     * it runs out. If a leg meets the boss's box, {@link #path} is cut there and the shaft burns.
     */
    private void trace(ServerLevel level) {
        // If the port block is gone, the path empties and the shaft stops burning.
        BlockState portState = level.getBlockState(port);
        if (!(portState.getBlock() instanceof FocusPortBlock)) { path = List.of(); burning = false; return; }
        Direction dir = portState.getValue(FocusPortBlock.FACING);
        List<Vec3> hits = new ArrayList<>();
        // The shaft starts on the port's outer face, half a block out from its centre.
        Vec3 origin = Vec3.atCenterOf(port).add(dir.getStepX() * 0.5, 0, dir.getStepZ() * 0.5);
        hits.add(origin);
        BlockPos at = port;
        boolean sealed = false;
        // A shaft is at most 96 cells long. One that nothing stops ends at the last cell walked.
        for (int step = 0; step < 96 && !sealed; step++) {
            at = at.relative(dir);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof MirrorBlock mirror) {
                hits.add(Vec3.atCenterOf(at));
                // A mirror that cannot turn this heading ends the shaft at its centre.
                Direction next = mirror.reflect(dir);
                if (next == null) sealed = true; else dir = next;
            } else if (!state.getCollisionShape(level, at).isEmpty() && !(state.getBlock() instanceof FocusCoreBlock)) {
                // A solid block ends the shaft on its near face. Focus cores have collision but
                // let the shaft through.
                hits.add(Vec3.atCenterOf(at).subtract(dir.getStepX() * 0.5, 0, dir.getStepZ() * 0.5));
                sealed = true;
            }
        }
        if (!sealed) hits.add(Vec3.atCenterOf(at));

        // does any leg meet the boss? a box standing just above the shaft is stretched down to it
        AABB tight = boss.getBoundingBox().inflate(0.15);
        double floor = origin.y;
        // Example: shaft at y 65.5 and the boss's feet at 67 gives a gap of 1.5 ≤ 2. The box then
        // reaches down to 65.0 and the shaft meets it.
        if (tight.minY > floor && tight.minY - floor <= 2.0) tight = tight.setMinY(floor - 0.5);
        burning = false;
        int i = 0;
        while (i + 1 < hits.size()) {
            Optional<Vec3> here = tight.clip(hits.get(i), hits.get(i + 1));
            // The contains check covers a leg that starts inside the box; such a leg lands at its
            // own start.
            if (here.isPresent() || tight.contains(hits.get(i))) {
                // Legs past the hit are dropped, so the beams stop at the boss.
                List<Vec3> trimmed = new ArrayList<>(hits.subList(0, i + 1));
                trimmed.add(here.orElse(hits.get(i)));
                hits = trimmed;
                burning = true;
                break;
            }
            i++;
        }
        path = hits;
    }

    /**
     * Once per pull: walk the shaft and flip every mirror whose turn reaches another mirror while
     * the opposite turn doesn't, so the players have to set them right.
     */
    private void scramble(ServerLevel level) {
        BlockState portState = level.getBlockState(port);
        if (!(portState.getBlock() instanceof FocusPortBlock)) return;
        Direction dir = portState.getValue(FocusPortBlock.FACING);
        BlockPos at = port;
        Set<BlockPos> seen = new HashSet<>();
        for (int step = 0; step < 96; step++) {
            at = at.relative(dir);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof MirrorBlock mirror) {
                // a mirror met twice means the shaft loops
                if (!seen.add(at.immutable())) return;
                Direction out = mirror.reflect(dir);
                if (out == null) return;
                boolean fwd = reaches(level, at, out);
                boolean back = reaches(level, at, out.getOpposite());
                // Only a mirror whose turn leads on while the opposite turn leads nowhere is
                // flipped. After the swap the walk keeps the original turn, so mirrors further
                // along the intended route are scrambled too.
                if (fwd && !back) {
                    // swap in the mirror that turns the shaft the wrong way
                    for (net.minecraft.world.level.block.Block signature
                            : List.of(ModBlocks.MIRROR_A.get(), ModBlocks.MIRROR_B.get())) {
                        // Whichever of the two mirror blocks sends this heading the opposite way
                        // replaces the mirror.
                        if (signature instanceof MirrorBlock twin && twin.reflect(dir) == out.getOpposite()) {
                            level.setBlock(at, signature.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                    Sprays.burst(level, new BossParticle(BossParticle.Kind.VOID_MOTE, VOID, 1f),
                            at.getX() + 0.5, at.getY() + 1.1, at.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.04);
                    level.playSound(null, at, ModSounds.of("act.starless.mirror"), SoundSource.HOSTILE, 1.4f, 0.6f);
                    dir = out;
                } else if (!fwd && back) {
                    // The opposite turn is the one that leads on, so the walk follows it.
                    dir = out.getOpposite();
                } else if (!fwd) {
                    return;   // neither side reaches a mirror
                } else {
                    dir = out;   // both sides reach one: leave it as it is
                }
            } else if (!state.getCollisionShape(level, at).isEmpty() && !(state.getBlock() instanceof FocusCoreBlock)) {
                return;   // anything solid ends the shaft
            }
        }
    }

    /** Does a shaft sent out of {@code from} along {@code out} meet another mirror before anything solid? */
    private static boolean reaches(ServerLevel level, BlockPos from, Direction out) {
        BlockPos at = from;
        // Looks at most 40 cells ahead; meeting nothing in that distance counts as not reaching.
        for (int step = 0; step < 40; step++) {
            at = at.relative(out);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof MirrorBlock) return true;
            if (!state.getCollisionShape(level, at).isEmpty() && !(state.getBlock() instanceof FocusCoreBlock)) return false;
        }
        return false;
    }

    /** One beam per leg of the path: reuse the live ones in place, grow or retire at the end. */
    private void aimBeams(ServerLevel level) {
        // n path points make n − 1 legs, so an empty or single-point path leaves no beams.
        int targetCount = Math.max(0, path.size() - 1);
        // Dead and fading beams go first, so the reused indices hold only live beams.
        beams.removeIf(b -> b.isRemoved() || b.fading());
        while (beams.size() > targetCount) beams.remove(beams.size() - 1).fade();
        while (beams.size() < targetCount) {
            Vec3 from = path.get(beams.size());
            // A new beam starts at its leg's first point. The first leg is drawn a little wider.
            beams.add(BossBeam.spawn(level, from, "sun", LIGHT, beams.isEmpty() ? 0.9f : 0.8f));
        }
        for (int i = 0; i < targetCount; i++) {
            boolean last = i == targetCount - 1;
            boolean landing = last && burning;
            int hints = 0;
            if (last) hints |= landing ? 0b10 : 0b01;
            if (i > 0) hints |= 0b10000;
            // hints: 1 = last leg, 2 = last leg landing on the boss, 0x10 = not the first leg
            beams.get(i).aim(path.get(i), null, path.get(i + 1), hints);
        }
    }

    private void dropBeams() {
        for (BossBeam beam : beams) beam.fade();
        beams.clear();
        path = List.of();
        burning = false;
    }

    private void scorch(ServerLevel level, BossAttack attack) {
        // The next scorch comes no sooner than 4 ticks.
        burn = Math.max(4, attack.delay());
        Vec3 at = path.isEmpty() ? boss.getBoundingBox().getCenter() : path.get(path.size() - 1);

        light = true;
        try {
            // attack.damage is a fraction of max health: 0.05 on 600 max health is 30 per scorch.
            boss.hurtServer(level, level.damageSources().magic(), (float) (boss.getMaxHealth() * attack.damage()));
        } finally { light = false; }

        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, LIGHT, 2.2f), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, LIGHT, 1.6f), at.x, at.y, at.z, 18, 0.4, 0.6, 0.4, 0.16);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.VOID_MOTE, VOID, 1.3f), at.x, at.y, at.z, 14, 0.6, 0.9, 0.6, 0.08);
        boss.playSound(ModSounds.of("act.starless.burn"), 2.0f, 0.5f);
        boss.playSound(ModSounds.layer(SoundEvents.WARDEN_HURT), 2.0f, 0.4f);

        // shove the boss sideways off the last leg, away from the shaft
        if (path.size() >= 2) {
            Vec3 prev = path.get(path.size() - 2);
            Vec3 seg = at.subtract(prev);
            // The last leg turned 90° in the horizontal plane: a leg along (4, 0, 0) gives (0, 0,
            // 1).
            Vec3 perp = new Vec3(-seg.z, 0, seg.x).normalize();
            // Flipped if needed so it points toward the boss's side of the leg, pushing him off
            // the shaft.
            if (perp.dot(boss.position().subtract(prev)) < 0) perp = perp.scale(-1);
            boss.setDeltaMovement(boss.getDeltaMovement().add(perp.scale(0.9)).add(0, 0.15, 0));
            boss.needsSync = true;
        }
        boss.triggerAnim("boss", "recoil");
    }

    /**
     * Put out the lit lamps nearest the target (those not guarded by dawn light), up to the
     * attack's count, and darken the players beside each one.
     */
    void snuff(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        // The lamps are found here too, in case the eclipse tick has not run yet.
        scan(level);
        List<BlockPos> lit = new ArrayList<>();
        for (BlockPos lamp : lamps) {
            BlockState state = level.getBlockState(lamp);
            if (state.is(ModTabby.ARCHIVE_LAMP.get()) && state.getValue(ArchiveLampBlock.LIT)
                    && !DawnAbility.shines(level, Vec3.atCenterOf(lamp))) {
                lit.add(lamp);
            }
        }
        Vec3 near = target != null ? target.position() : boss.position();
        // Nearest the target first; without a target, nearest the boss.
        lit.sort(Comparator.comparingDouble((BlockPos lamp) -> Vec3.atCenterOf(lamp).distanceToSqr(near)));
        Vec3 crown = boss.position().add(0, boss.getBbHeight() * 1.05, 0);
        // At least one lamp even when count is zero, and never more than are lit.
        for (int i = 0; i < Math.min(Math.max(1, attack.count()), lit.size()); i++) {
            BlockPos lamp = lit.get(i);
            ArchiveLampBlock.douse(level, lamp, level.getBlockState(lamp));
            doused.add(lamp);
            BossBeam.strike(level, Vec3.atCenterOf(lamp), crown, "gaze", 0x3A2A70, 0.5f, 14, 16);
            for (ServerPlayer player : level.players()) {
                // Players within 8 blocks of the lamp (64 = 8²) are darkened for 40 to 60 ticks,
                // whatever the attack's duration.
                if (!player.isSpectator() && !player.isCreative() && player.distanceToSqr(Vec3.atCenterOf(lamp)) < 64) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                            Math.min(60, Math.max(40, attack.duration())), 0, false, false, true));
                }
            }
        }
        boss.playSound(ModSounds.of("act.starless.shriek"), 2.0f, 0.5f);
    }

    /**
     * Forget lamps that were relit or removed. While the eclipse holds and at least half the lamps
     * are out, players in the hall outside dawn light are darkened every 10 s.
     */
    private void tickDark(ServerLevel level) {
        // Relit or replaced lamps leave the set. Once it is empty, tick no longer keeps running on
        // its account.
        doused.removeIf(lamp -> {
            BlockState state = level.getBlockState(lamp);
            return !state.is(ModTabby.ARCHIVE_LAMP.get()) || state.getValue(ArchiveLampBlock.LIT);
        });
        // Needs at least half the lamps out: 5 of 10 qualifies, 4 does not.
        if (eclipse != null && !lamps.isEmpty() && doused.size() * 2 >= lamps.size() && boss.tickCount % 200 == 0) {
            BlockPos altar = boss.altarPos() != null ? boss.altarPos() : boss.blockPosition();
            for (ServerPlayer player : level.players()) {
                // 676 = 26², compared between block positions.
                if (!player.isSpectator() && !player.isCreative() && player.blockPosition().distSqr(altar) < 676
                        && !DawnAbility.shines(level, player.position().add(0, 1, 0))) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
                }
            }
        }
    }

    // ---- Tears in the Margins ------------------------------------------------------------

    /**
     * Open up to the attack's count of tears, at most {@link #RIFTS_MAX} at once: every other one
     * at the edge of open floor out from the altar, facing it, the rest beside a nearby player,
     * facing them.
     */
    void tear(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        BlockPos altar = boss.altarPos() != null ? boss.altarPos() : boss.blockPosition();
        int floorY = Mth.floor(boss.getY() + 0.01);
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && !player.isCreative()
                    && player.distanceToSqr(boss) < attack.range() * attack.range()) {
                near.add(player);
            }
        }
        if (near.isEmpty() && target instanceof ServerPlayer player) {
            near.add(player);
        }
        int opened = 0;
        // Never opens past RIFTS_MAX; with four already open, nothing is tried.
        int wanted = Math.min(Math.max(1, attack.count()), RIFTS_MAX - rifts.size());
        // Up to four tries per wanted tear. A spot that fails still uses up a try.
        for (int tries = 0; tries < Math.max(1, attack.count()) * 4 && opened < wanted; tries++) {
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
            BlockPos at;
            Direction facing;
            // Even-numbered tears go at the floor's edge and odd ones beside a player. With no
            // player near, they all go to the edge.
            if (opened % 2 == 0 || near.isEmpty()) {
                // walk out from the altar while the air stays clear
                BlockPos edge = null;
                // Walks 3 to 25 blocks out at two above the floor. The tear sits in the last air
                // cell before the first block.
                for (int r = 3; r < 26; r++) {
                    BlockPos probe = new BlockPos(altar.getX() + (int) Math.round(Math.cos(angle) * r), floorY + 2,
                            altar.getZ() + (int) Math.round(Math.sin(angle) * r));
                    if (!level.getBlockState(probe).isAir()) break;
                    edge = probe;
                }
                if (edge == null) continue;
                at = edge;
                // Faces back toward the altar.
                facing = Direction.getApproximateNearest(-Math.cos(angle), 0, -Math.sin(angle));
            } else {
                // Cycles through the nearby players by tear index.
                ServerPlayer victim = near.get(opened % near.size());
                // 3 to 5.5 blocks from the player, one above the floor.
                double out = 3.0 + boss.getRandom().nextDouble() * 2.5;
                at = BlockPos.containing(victim.getX() + Math.cos(angle) * out, floorY + 1,
                        victim.getZ() + Math.sin(angle) * out);
                Vec3 toward = victim.position().subtract(Vec3.atCenterOf(at));
                facing = Direction.getApproximateNearest(toward.x, 0, toward.z);
            }
            if (!facing.getAxis().isHorizontal()) facing = Direction.NORTH;
            // The cell must be air, with air below or above it, and LoomRifts must accept the
            // spin. Each tear lives at least 100 ticks.
            if (level.getBlockState(at).isAir()
                    && (level.getBlockState(at.below()).isAir() || level.getBlockState(at.above()).isAir())
                    && LoomRifts.spin(level, boss, at, facing, Math.max(100, attack.duration()))) {
                // The first shade comes after half the attack's delay, but no sooner than 20
                // ticks.
                rifts.put(at.immutable(), Math.max(20, attack.delay() / 2));
                opened++;
                Sprays.burst(level, new BossParticle(BossParticle.Kind.WAVE, VOID, 1.4f), at.getX() + 0.5,
                        floorY + 0.1, at.getZ() + 0.5, 16, 1.4, 0, 1.4, 0.12);
            }
        }
        if (opened > 0) {
            boss.playSound(ModSounds.of("act.starless.charge"), 1.6f, 0.5f);
            boss.playSound(ModSounds.layer(SoundEvents.WARDEN_SONIC_CHARGE), 1.6f, 0.6f);
        }
    }

    /**
     * Each open tear of ours feeds the boss through a beam: once a second it heals him (up to just
     * under the phase's top) and counts down to its next shade. Solved or lost tears are dropped.
     */
    private void tickTears(ServerLevel level) {
        if (rifts.isEmpty()) return;
        Vec3 chest = boss.position().add(0, boss.getBbHeight() * 0.8, 0);
        boolean second = boss.tickCount % 20 == 0;
        Iterator<Map.Entry<BlockPos, Integer>> it = rifts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Integer> entry = it.next();
            BlockPos key = entry.getKey();
            // Only unsolved seams this boss spun are kept. Anything else leaves the map, and its
            // feed fades.
            if (level.getBlockEntity(key) instanceof SeamBlockEntity seam
                    && !seam.solved() && boss.getUUID().equals(seam.owner())) {
                Vec3 from = Vec3.atCenterOf(key);
                BossBeam feed = feeds.get(key);
                // A feed that faded or was removed while its rift is still open is respawned.
                if (feed == null || feed.isRemoved() || feed.fading()) {
                    feed = BossBeam.spawn(level, from, "gaze", 0x8A5CE0, 0.45f);
                    feeds.put(key, feed);
                }
                feed.aim(from, null, chest, 18);
                if (second && tears != null) {
                    // Heals only while more than 1 below the phase's top. With max 500 and a top
                    // of 0.6, it feeds while health is under 299.
                    if (boss.getHealth() < boss.getMaxHealth() * phaseTop() - 1f) {
                        boss.heal((float) (boss.getMaxHealth() * tears.damage()));
                        Sprays.burst(level, new BossParticle(BossParticle.Kind.HEAL, 0xB07CFF, 1.2f),
                                chest.x, chest.y, chest.z, 2, 0.6, 0.6, 0.6, 0.02);
                    }
                    // The countdown is in ticks but checked once a second, so it drops 20 at a
                    // time.
                    int left = entry.getValue() - 20;
                    if (left <= 0) {
                        // Later shades come every attack delay, at least 40 ticks, whether or not
                        // shade() actually spawns one.
                        left = Math.max(40, tears.delay());
                        shade(level, key);
                    }
                    entry.setValue(left);
                }
                continue;
            }
            it.remove();
            BossBeam feed = feeds.remove(key);
            if (feed != null) feed.fade();
        }
    }

    /**
     * Call a shade out of a tear, unless the tear already has enough nearby or the hall is at its
     * cap (more players, more shades, up to {@link #SHADES_MAX}).
     */
    private void shade(ServerLevel level, BlockPos pos) {
        EntityType<?> type = ModEntities.creature(tears != null && tears.creature() != null ? tears.creature()
                : "hunger_shade");
        if (type == null) return;
        AABB hall = new AABB(boss.altarPos() != null ? boss.altarPos() : boss.blockPosition()).inflate(24.0, 16.0, 24.0);
        List<? extends Entity> shades = level.getEntities(type, hall, Entity::isAlive);
        long nearTear = shades.stream().filter(shade -> shade.distanceToSqr(Vec3.atCenterOf(pos)) < 36.0).count();
        long hunters = level.players().stream()
                .filter(player -> !player.isSpectator() && !player.isCreative() && hall.contains(player.position()))
                .count();
        // At most 2 shades within 6 blocks of this tear. The hall total may be 2 + 2 per player
        // present (at least one player counted), up to 6: one player allows 4, two or more allow
        // 6.
        if (nearTear < SHADES_PER_TEAR
                && shades.size() < Math.min(SHADES_MAX, SHADES_PER_TEAR + SHADES_PER_TEAR * Math.max(1L, hunters))) {
            // The cast assumes the type builds a Creature.
            Creature spawned = (Creature) type.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (spawned == null) return;
            AttributeInstance bite = spawned.getAttribute(Attributes.ATTACK_DAMAGE);
            if (bite != null) bite.setBaseValue(bite.getBaseValue() * SHADE_BITE);
            Vec3 at = Vec3.atCenterOf(pos);
            // Placed half a block below the tear's centre, with a random yaw.
            spawned.snapTo(at.x, at.y - 0.5, at.z, boss.getRandom().nextFloat() * 360f, 0f);
            level.addFreshEntity(spawned);
            boss.adopt(spawned.getUUID());
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, 0x6F82FF, 1.8f), at.x, at.y, at.z, 1, 0, 0, 0, 0);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.VOID_MOTE, VOID, 1f), at.x, at.y, at.z, 12,
                    0.4, 0.7, 0.4, 0.04);
            level.playSound(null, pos, ModSounds.of("act.shade.arrive"), SoundSource.HOSTILE, 0.8f, 0.6f);
        }
    }

    /** Fade every feed and close our open tears. */
    private void closeTears(ServerLevel level) {
        for (BossBeam beam : feeds.values()) beam.fade();
        feeds.clear();
        if (!rifts.isEmpty()) {
            // LoomRifts.clear is called only when this boss has rifts on record.
            LoomRifts.clear(level, boss.getUUID(), boss.altarPos() != null ? boss.altarPos() : boss.blockPosition());
        }
        rifts.clear();
    }

    // ---- Heartbeat order -----------------------------------------------------------------

    /** The heart — in front of the body at 0.83 of its height. Rings, bursts and cracks sit here. */
    private Vec3 heart() {
        float yaw = boss.yBodyRot * ((float) Math.PI / 180F);
        double right = boss.getBbWidth() * 0.45;
        return boss.position().add(-Mth.sin(yaw) * right, boss.getBbHeight() * 0.83, Mth.cos(yaw) * right);
    }

    private void tickHeart(ServerLevel level, BossAttack attack) {
        long now = level.getGameTime();
        // While stunned, no ring or beat runs; embers show every 10 ticks.
        if (stunUntil > 0) {
            if (now >= stunUntil) {
                // the stun is over: restart the beat with a ring a second later
                stunUntil = 0L;
                arrival = -1L;
                ringAt = now + 20;
            } else {
                if (boss.tickCount % 10 == 0) {
                    Vec3 core = heart();
                    Sprays.burst(level, new BossParticle(BossParticle.Kind.EMBER, FIRE, 1.1f),
                            core.x, core.y, core.z, 3, 0.4, 0.4, 0.4, 0.05);
                }
                return;
            }
        }
        // a pending ring starts the beat
        if (ringAt >= 0 && now >= ringAt) {
            // A ring fires alone; its beat lands one BEAT (32 ticks) later.
            ringAt = -1L;
            emitRing(level, attack);
            arrival = now + BEAT;
            return;
        }
        if (arrival < 0 || now < arrival) return;
        // the beat lands
        lastArrival = arrival;
        Vec3 core = heart();
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, FIRE, 1.4f), core.x, core.y, core.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, FIRE, (float) (boss.getBbWidth() * 0.9)),
                boss.getX(), boss.getY() + 0.15, boss.getZ(), 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.WAVE, FIRE, 1.2f), boss.getX(), boss.getY() + 0.1, boss.getZ(),
                6, boss.getBbWidth() * 0.6, 0, boss.getBbWidth() * 0.6, 0.1);
        boss.playSound(ModSounds.of("act.starless.heart"), 3f, 0.7f);
        // Each beat schedules the next and rings at once, so every ring leads its beat by 32
        // ticks.
        arrival = now + BEAT;
        emitRing(level, attack);
    }

    /** Fire the visual beat ring from the heart, sized by {@code attack.radius}. */
    private void emitRing(ServerLevel level, BossAttack attack) {
        Vec3 core = heart();
        Sprays.burst(level, new BossParticle(BossParticle.Kind.BEAT, FIRE, (float) Math.max(1, attack.radius())),
                core.x, core.y, core.z, 1, 0, 0, 0, 0);
    }

    /**
     * Heartbeat damage law.
     *
     * <ul>
     *   <li>While stunned, hits land in full.</li>
     *   <li>A player's hit within {@link #WINDOW} ticks of a beat lands in full and cracks the ward
     *       (once per beat).</li>
     *   <li>Any other hit is scaled by {@code attack.damage}; a player's direct melee hit also
     *       shoves the attacker away.</li>
     * </ul>
     */
    private float beat(ServerLevel level, DamageSource source, float damage, BossAttack attack) {
        long tick = level.getGameTime();
        // While the heart stun lasts, every hit lands in full, with no shove and no crack.
        if (tick < stunUntil) return damage;
        boolean toolHit = source.getEntity() instanceof ServerPlayer;
        // Distance to the nearer of the last and the next beat. lastArrival starts at -1000 and
        // arrival is -1 when none is due, so before the first beat no hit falls in the window.
        long nearest = Math.min(Math.abs(tick - lastArrival), Math.abs(arrival - tick));
        // This is the beat the hit is credited to. With lastArrival 1000 and arrival 1032, a hit
        // at 1029 is 3 early and counts for 1032. Once 1032 lands and becomes lastArrival, hits up
        // to 1037 map to the same beat and add no crack.
        long struck = Math.abs(tick - lastArrival) <= Math.abs(arrival - tick) ? lastArrival : arrival;
        // Any player-caused hit counts here, projectiles included. Only the shove below is limited
        // to direct melee.
        if (toolHit && nearest <= WINDOW) {
            // many hits in one window are ONE crack
            if (struck != crackedBeat) { crackedBeat = struck; crack(level, attack); }
            return damage;
        }

        if (toolHit && source.getDirectEntity() instanceof LivingEntity living && !(source.getDirectEntity() instanceof Projectile)) {
            boss.shove(living, 1.3);
            Vec3 at = hitPoint(source);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, FIRE, 1.2f), at.x, at.y, at.z, 1, 0, 0, 0, 0);
            boss.playSound(ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), 0.6f, 1.8f);
        }

        // Clamped at zero, so a negative attack damage never turns a hit negative.
        return damage * (float) Math.max(0.0, attack.damage());
    }

    /** One crack in the ward; after {@code attack.count} cracks the boss is stunned for the attack's duration. */
    private void crack(ServerLevel level, BossAttack attack) {
        cracks++;
        Vec3 core = heart();
        Sprays.burst(level, new BossParticle(BossParticle.Kind.CRACK, 0xFFE0A0, 2.2f), core.x, core.y, core.z, 3, 0.4, 0.4, 0.4, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, FIRE, 1.6f), core.x, core.y, core.z, 16, 0.4, 0.4, 0.4, 0.18);
        boss.playSound(ModSounds.of("act.starless.crack"), 2.4f, 0.6f);
        // The pitch rises 0.15 with each crack.
        boss.playSound(ModSounds.layer(SoundEvents.BELL_RESONATE), 1.6f, 0.6f + 0.15f * cracks);
        if (cracks < Math.max(1, attack.count())) {
            boss.triggerAnim("boss", "crack");
            return;
        }
        // Reaching the count resets the cracks and stuns the boss for at least 40 ticks.
        cracks = 0;
        stunUntil = level.getGameTime() + Math.max(40, attack.duration());
        boss.halt();
        boss.triggerAnim("boss", "stun");
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, 0xFFF0C0, 4f), core.x, core.y, core.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.EMBER, FIRE, 1.6f), core.x, core.y, core.z, 40, 1, 1, 1, 0.25);
        boss.playSound(ModSounds.of("act.starless.break"), 2.4f, 0.6f);
        boss.playSound(ModSounds.layer(SoundEvents.GLASS_BREAK), 2.4f, 0.5f);
    }

    // ---- Seal of the Sky -----------------------------------------------------------------

    /**
     * The boss holds still. When the seam is gone or solved without a player freeing it, the boss
     * heals a little and the seam is forgotten.
     */
    private void tickSky(ServerLevel level) {
        // Navigation is stopped every tick while the sky is live, whether or not a seam stands.
        boss.getNavigation().stop();
        if (skySeam == null) return;

        // A seam that was broken, replaced or solved ends here. Only freed() sets skyFreedNow, so
        // any other ending heals the boss by 3% of max health.
        if (!(level.getBlockEntity(skySeam) instanceof SeamBlockEntity seam) || seam.solved()) {
            if (!skyFreedNow) {
                boss.heal(boss.getMaxHealth() * 0.03f);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.HEAL, LIGHT, 1.4f),
                        boss.getX(), boss.getY() + boss.getBbHeight() * 0.7, boss.getZ(), 10, 0.8, 0.8, 0.8, 0.03);
                boss.playSound(ModSounds.layer(SoundEvents.WARDEN_SNIFF), 2f, 0.5f);
            }
            skySeam = null;
            skyFreedNow = false;
        }
    }

    /**
     * Spin the next figure's seam beside the boss — toward the target first, then the other sides —
     * and name the figure to nearby players.
     */
    void sky(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        // Once all three figures are freed, no seam is spun.
        if (freed >= FIGURES.length) return;
        // one seam at a time
        if (skySeam != null) return;
        Vec3 toward = target != null ? target.position().subtract(boss.position()) : boss.getLookAngle();
        Direction claimed = Direction.getApproximateNearest(toward.x, 0, toward.z);
        if (!claimed.getAxis().isHorizontal()) claimed = Direction.NORTH;
        // Tried in order: toward the target, then clockwise, counter-clockwise, and behind.
        Direction[] ring = {claimed, claimed.getClockWise(), claimed.getCounterClockWise(), claimed.getOpposite()};
        int floorY = Mth.floor(boss.getY() + 0.01);
        for (Direction side : ring) {
            // a little past the boss's side, three blocks up
            double out = boss.getBbWidth() * 0.5 + 2.8;
            BlockPos mount = BlockPos.containing(boss.getX() + side.getStepX() * out, floorY + 3,
                    boss.getZ() + side.getStepZ() * out);
            if (!clear(level, mount, side)) continue;
            level.setBlock(mount, ModLoom.SEAM.get().defaultBlockState()
                    .setValue(SeamBlock.MODE, SeamBlock.Mode.SKY).setValue(SeamBlock.FACING, side), Block.UPDATE_ALL);
            // If the seam's block entity is missing, the next side is tried.
            if (!(level.getBlockEntity(mount) instanceof SeamBlockEntity fresh)) continue;
            String figure = FIGURES[freed];
            // The seam expires no sooner than 200 ticks.
            fresh.spun(boss.getUUID(), level.getGameTime() + Math.max(200, attack.duration()), figure);
            skySeam = mount.immutable();
            skyFreedNow = false;
            Vec3 from = boss.position().add(0, boss.getBbHeight() * 0.8, 0);
            Vec3 to = Vec3.atCenterOf(mount);
            BossBeam.strike(level, from, to, "prism", LIGHT, 0.7f, 18, 0);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, LIGHT, 3f), to.x, to.y, to.z, 1, 0, 0, 0, 0);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.GLEAM, LIGHT, 1.2f), to.x, to.y, to.z, 24, 2, 1.4, 0.3, 0.04);
            boss.playSound(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 2.4f, 0.7f);
            boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.4f, 0.5f);
            // one hint per spun seam, to players within 40 blocks
            Component figureName = Component.translatable("guide.unbound.node.constellation." + figure + ".title");
            for (ServerPlayer near : level.players()) {
                // Every non-spectator within 40 blocks gets the hint, creative players included.
                if (!near.isSpectator() && near.distanceToSqr(boss) < 40 * 40) {
                    Notice.send(near, Notice.Kind.HINT,
                            Component.translatable("creature.unbound.starless.sky", figureName));
                }
            }
            return;
        }
    }

    /** Are the sample points across the seam's face (along and above it) free of blocks? */
    private static boolean clear(ServerLevel level, BlockPos at, Direction out) {
        Direction along = out.getClockWise();
        // Samples a 3 × 3 grid: 3 blocks either way along the face, and 2 above and below. Light
        // blocks count as free.
        for (int u = -3; u <= 3; u += 3) {
            for (int v = -2; v <= 2; v += 2) {
                BlockState state = level.getBlockState(at.relative(along, u).above(v));
                if (!state.isAir() && !state.is(net.minecraft.world.level.block.Blocks.LIGHT)) return false;
            }
        }
        return true;
    }

    /**
     * A figure freed. Light show, then the boss is hurt down to the share of the sky phase's
     * entrance health still held by the figures left (at least 5% of max health); the last figure
     * deals more than his remaining health.
     */
    void freed(ServerLevel level, BlockPos seam, @Nullable ServerPlayer answered) {
        freed++;
        // Marks this seam as freed, so tickSky does not heal the boss when it finds it solved.
        skyFreedNow = true;
        Vec3 chair = Vec3.atCenterOf(seam);

        BossBeam.strike(level, chair.add(0, -1, 0), chair.add(0, 30, 0), "column_star", LIGHT, 1.6f, 40, 0);
        BossBeam.strike(level, boss.position().add(0, boss.getBbHeight() * 0.8, 0), chair, "prism", LIGHT, 1f, 20, 2);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, 5f), chair.x, chair.y, chair.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.GLEAM, LIGHT, 1.6f), chair.x, chair.y, chair.z, 60, 2.4, 1.6, 0.6, 0.2);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.8f), chair.x, chair.y, chair.z, 30, 1.6, 1.2, 0.6, 0.3);
        boss.playSound(ModSounds.layer(SoundEvents.BELL_RESONATE), 3f, 0.8f);
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 3f, 0.6f);
        boss.playSound(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 3f, 0.6f);

        // The prize is the entrance health the figures still unfreed hold. With skyBase 300 and
        // one of three freed, prize = 300 × 2 / 3 = 200. Without a snapshot it falls back to the
        // phase top of max health.
        float prize = (skyBase > 0f ? skyBase : boss.getMaxHealth() * phaseTop()) * Math.max(0, FIGURES.length - freed) / FIGURES.length;
        // This is damage, not a target health. It brings the boss down to the prize, but never by
        // less than 5% of max: health 280, prize 200, max 400 gives max(80, 20) = 80. The last
        // figure deals health + 50, so nothing survives it.
        float highhand = freed >= FIGURES.length ? boss.getHealth() + 50f
                : Math.max(boss.getHealth() - prize, boss.getMaxHealth() * 0.05f);
        // Our own hit must pass temper unscaled. The finally clears the flag even if hurtServer
        // throws; otherwise every later hit would pass in full.
        light = true;
        // A player who answered gets credit for the hit; otherwise it is magic damage.
        try { boss.hurtServer(level, answered != null ? level.damageSources().playerAttack(answered) : level.damageSources().magic(), highhand); }
        finally { light = false; }
        if (boss.isAlive()) boss.triggerAnim("boss", "recoil");
    }

    /** The current phase's health threshold, as a fraction of max health (1 when unresolved). */
    private float phaseTop() {
        BossKind kind = boss.kind().boss();
        // Before a phase resolves, the top is the whole of max health.
        return kind != null && cachedPhase >= 0 ? kind.phase(cachedPhase).health() : 1f;
    }
}

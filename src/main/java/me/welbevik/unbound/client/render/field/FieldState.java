package me.welbevik.unbound.client.render.field;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welbevik.unbound.client.render.RayShock;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Field;
import me.welbevik.unbound.machine.device.GravityGeneratorBlockEntity;
import me.welbevik.unbound.machine.energy.Beams;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Client-side view of a device's field: smoothed reveal and collapse, animated radius and awake-power,
 * proximity ripples, world contact, and the GPU mesh handles the painters use.
 */
public final class FieldState {
    // animation timings, in ticks
    public static final float GROW = 16f;     // a lattice grows to its sphere
    public static final float FOLD = 12f;     // and collapses back to the block
    public static final float WAKE = 10f;     // power charges when the block starts working
    public static final float SLEEP = 18f;    // and drains when the block stops
    public static final float RIPPLE = 26f;   // lifetime of a surface ripple
    public static final float REVEAL = 46f;   // length of the work pulse shown on a hidden field

    private static final int RIPPLES = 8;     // concurrent ripple slots, oldest overwritten
    private static final int TRACKED = 24;
    private static final double WATCH = 56.0; // camera distance beyond the radius past which nothing is watched

    /**
     * Far enough in the past that every ramp keyed on it reads as finished.
     */
    private static final double NEVER = -1.0e9;

    public final BlockPos pos;

    public enum Look { AIR, GRAVITY, ACID, INDUCTION }

    public Look look = Look.AIR;
    public int color;       // accent
    public int grade = 1;   // device mark number
    public float strength = 1f; // gravity generator strength, 1 otherwise
    public float daylight;

    public boolean shown;
    public boolean working;
    public float radius;
    private float radiusFrom;
    private double radiusAt = NEVER;
    private double shownAt = NEVER;
    private double hiddenAt = NEVER;
    private double workAt = NEVER;
    private double idleAt = NEVER;
    private double flashAt = NEVER;
    private boolean fresh = true;
    private boolean pending; // reveal flash deferred while a screen is open
    /**
     * Long.MIN_VALUE so the first update never matches a real game time.
     */
    private long tick = Long.MIN_VALUE;
    public double seen;

    // proximity ripples: direction from the center, strength, start time
    public final float[] rippleX = new float[RIPPLES];
    public final float[] rippleY = new float[RIPPLES];
    public final float[] rippleZ = new float[RIPPLES];
    public final float[] rippleStrength = new float[RIPPLES];
    public final double[] rippleAt = new double[RIPPLES];
    private int rippleNext;

    private final int[] trackedId = new int[TRACKED];
    private final float[] trackedSide = new float[TRACKED];
    private final long[] trackedRipple = new long[TRACKED];
    private final long[] trackedSeen = new long[TRACKED];
    private int tracked;

    // world truth for the surface, rescanned around moves, not every frame
    public final FieldContact.Sink contact = new FieldContact.Sink();
    private boolean contactDirty = true;
    private double contactAt = NEVER;
    /** The radius contact was last computed at; buried flags are reused only while it matches. */
    private float contactRadius = -1f;
    /** Buried flags per mesh frequency, cleared on every contact pass. */
    private final byte[][] buried = new byte[13][];
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    // cached culling box, rebuilt when the radius changes
    private @Nullable AABB bounds;
    private float boundsRadius = -1f;

    // reused across frames so a watched field does not allocate per tick
    private static final List<LivingEntity> NEARBY = new ArrayList<>();
    private static final EntityTypeTest<Entity, LivingEntity> LIVING = EntityTypeTest.forClass(LivingEntity.class);

    /** Camera position and frame time handed to the painters. */
    public float eyeX;
    public float eyeY;
    public float eyeZ;
    /** Camera orientation for the painters. */
    public final Quaternionf facing = new Quaternionf();
    public double frame;
    public final FieldArt.Detail detail = new FieldArt.Detail();
    /** The level the painters read; nothing is painted while null. */
    public @Nullable BlockGetter level;

    /** Geometry callbacks that paint the glow and the tint passes. */
    public final SubmitNodeCollector.CustomGeometryRenderer painter;
    public final SubmitNodeCollector.CustomGeometryRenderer tinter;

    // built GPU meshes and their quad counts, released by closeMeshes
    public @Nullable GpuBuffer glowMesh;
    public int glowQuads;
    public @Nullable GpuBuffer tintMesh;
    public int tintQuads;
    public @Nullable GpuBuffer extrasMesh;
    public int extrasQuads;
    public long extrasAt;
    public boolean extrasBuilt;
    // the state the built meshes were derived from
    public long builtTick = Long.MIN_VALUE;
    public float builtVisible = -1f;
    public float builtSpan = -1f;
    public float builtRadius = -1f;
    public float builtPower = -1f;
    public float builtFade = -1f;
    public int builtFrequency;
    public boolean builtGlow;
    public boolean builtShown;

    public FieldState(BlockPos pos) {
        this.pos = pos.immutable();
        Arrays.fill(rippleAt, NEVER);
        painter = (pose, consumer) -> {
            // Painting is skipped while level is null.
            if (level != null) FieldArt.paint(pose, consumer, this, level, eyeX, eyeY, eyeZ, facing, frame, detail);
        };
        tinter = (pose, consumer) -> {
            if (level != null) FieldArt.tint(pose, consumer, this, level, eyeX, eyeY, eyeZ, frame, detail);
        };
    }

    /** Drop every GPU buffer this field owns. */
    public void closeMeshes() {
        closeShell();
        closeExtras();
        extrasBuilt = false;
    }

    public void closeExtras() {
        if (extrasMesh != null) { extrasMesh.close(); extrasMesh = null; }
        extrasQuads = 0;
    }

    public void closeShell() {
        if (glowMesh != null) { glowMesh.close(); glowMesh = null; }
        if (tintMesh != null) { tintMesh.close(); tintMesh = null; }
        glowQuads = 0;
        tintQuads = 0;
    }

    /** Pulls the device's state once per game tick: look, color, reveal and work transitions, radius animation,
     *  contact rescans and entity watching. */
    public void update(Level level, DeviceBlockEntity entity, Field.Host host, double seen) {
        long tick = level.getGameTime();
        this.seen = seen;
        // seen is stored before the tick check, so painters get the latest time on every call
        // while state changes run at most once per game tick.
        if (tick == this.tick) return; // once per game tick
        this.tick = tick;

        Field field = host.field();
        this.look = switch (entity.kind()) {
            case GRAVITY_GENERATOR -> Look.GRAVITY;
            case ACID_SCRUBBER -> Look.ACID;
            case INDUCTOR -> Look.INDUCTION;
            default -> Look.AIR;
        };
        // The mask drops the alpha byte.
        this.color = host.fieldColor() & 0xFFFFFF;
        this.grade = entity.mark().number();
        this.strength = entity instanceof GravityGeneratorBlockEntity gen ? gen.strength() : 1f;
        // Example: sky light 15, no darkening gives (15 - 0 - 4) / 11 = 1. Sky light 4 or less
        // gives 0.
        this.daylight = Mth.clamp((level.getBrightness(LightLayer.SKY, pos.above()) - level.getSkyDarken() - 4) / 11f, 0f, 1f);

        boolean shownTarget = field.shown();
        boolean workingTarget = entity.working();
        float radiusTarget = field.radius();

        // The first update adopts the device's state outright: no bloom, flash or sound for a
        // field that was already shown or working.
        if (fresh) {
            fresh = false;
            this.shown = shownTarget;
            this.working = workingTarget;
            this.radius = radiusTarget;
            this.radiusFrom = radiusTarget;
        } else {
            if (shownTarget != shown) {
                shown = shownTarget;
                if (shown) {
                    if (Minecraft.getInstance().gui.screen() != null) {
                        // 32 ticks exceeds GROW, so visible and span already read fully grown when
                        // the screen closes.
                        shownAt = seen - 32.0; // bloom was missed under the screen, arrive lit
                        pending = true;
                    } else {
                        shownAt = seen;
                        flashAt = seen;
                        sound(level, true, 1.0f);
                    }
                } else {
                    // Hiding cancels a reveal flash still waiting for the screen to close.
                    pending = false;
                    hiddenAt = seen;
                    sound(level, false, 0.8f);
                }
            }
            if (pending && shown && Minecraft.getInstance().gui.screen() == null) {
                // the screen closed: play the deferred reveal flash now
                pending = false;
                flashAt = seen;
                sound(level, true, 1.0f);
            }
            if (workingTarget != working) {
                working = workingTarget;
                if (working) {
                    workAt = seen;
                    // Work start flashes only if the last flash is over 40 ticks old, so a reveal
                    // followed by work start gives one flash.
                    if (seen - flashAt > 40.0) {
                        flashAt = seen;
                        sound(level, true, shown ? 0.7f : 0.5f);
                        shock(level);
                    }
                } else {
                    idleAt = seen;
                    sound(level, false, 0.6f);
                }
            }
            if (Math.abs(radiusTarget - radius) > 0.01f) {
                // animate from the displayed value: settings changes mid-growth must continue, not snap
                radiusFrom = radius(seen);
                radiusAt = seen;
                radius = radiusTarget;
                contactDirty = true;
            }
        }

        // Within 200 ticks of a reveal or work start, contact is rescanned every 40 ticks;
        // otherwise every 400.
        boolean freshNow = seen - Math.max(shownAt, workAt) < 200f;
        if (contactDirty || seen - contactAt > (freshNow ? 40f : 400f)) {
            // No scan while invisible. contactDirty stays set, so the scan runs once the field
            // shows.
            if (visible(seen) > 0f) recontact(level, seen);
        }
        if (working || visible(seen) > 0f) watch(level, tick, seen);
    }

    private void recontact(Level level, double seen) {
        contactDirty = false;
        contactAt = seen;
        this.contactRadius = radius;
        FieldContact.compute(level, pos, radius, contact);
        // Buried flags depend on contact, so every pass invalidates all frequencies.
        Arrays.fill(buried, null);
    }

    /** A block changed near this field: the surface may have moved. */
    public void touched(BlockPos changed) {
        double dx = changed.getX() - pos.getX();
        double dy = changed.getY() - pos.getY();
        double dz = changed.getZ() - pos.getZ();
        // Only changes within 2 blocks of the sphere surface can move contact. Distance runs
        // corner to corner, so the half-block offsets cancel.
        if (Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - radius) < 2.0) contactDirty = true;
    }

    private void watch(Level level, long tick, double now) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        // Beyond WATCH plus the radius, all tracking is dropped. An entity seen again later starts
        // fresh instead of comparing against a stale side.
        if (camera == null || camera.distanceToSqr(cx, cy, cz) > (WATCH + radius) * (WATCH + radius)) {
            tracked = 0; // too far to see anything, and too far for any entity to matter
            return;
        }
        double reach = radius + 2.5;
        NEARBY.clear();
        level.getEntities(LIVING, new AABB(cx - reach, cy - reach, cz - reach, cx + reach, cy + reach, cz + reach),
                LivingEntity::isAlive, NEARBY, 32);
        for (LivingEntity mob : NEARBY) {
            double dx = mob.getX() - cx;
            double dy = mob.getY() + mob.getBbHeight() * 0.5 - cy;
            double dz = mob.getZ() - cz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            float signed = (float) (dist - radius);
            float halfWidth = Math.max(0.3f, mob.getBbWidth() * 0.5f);
            int index = find(mob.getId());
            // Unknown entities are recorded only within 3 blocks of the surface and while a slot
            // is free. Their first sighting never ripples, and the ripple stamp 1000 ticks back
            // puts the first real crossing past the cooldown.
            if (index < 0) {
                if (tracked < TRACKED && Math.abs(signed) <= 3f) {
                    trackedId[tracked] = mob.getId();
                    trackedSide[tracked] = signed;
                    trackedRipple[tracked] = tick - 1000;
                    trackedSeen[tracked++] = tick;
                }
                continue;
            }
            // A crossing is a change of side since last tick. A signed distance of exactly 0
            // counts as inside.
            boolean crossed = (trackedSide[index] > 0f) != (signed > 0f);
            // This mixes squared velocity with the change in signed distance. The 0.0004 threshold
            // equals a speed of 0.02 blocks per tick with no radial change.
            double moved = mob.getDeltaMovement().lengthSqr() + Math.abs(trackedSide[index] - signed);
            trackedSide[index] = signed;
            trackedSeen[index] = tick;
            // A skirt is a body overlapping the surface (within half its width, at least 0.3)
            // while moving, even if it never crosses.
            boolean skirt = Math.abs(signed) < halfWidth && moved > 0.0004;
            if (!crossed && !skirt) continue;
            // Per-entity cooldown: 4 ticks between crossing ripples, 7 between skirt ripples.
            if (tick - trackedRipple[index] < (crossed ? 4 : 7)) continue;
            // The ripple direction divides by dist, so a mob at the exact center is skipped.
            if (dist <= 0.01) continue;
            trackedRipple[index] = tick;
            float power = crossed ? 1f : 0.55f;
            ripple((float) (dx / dist), (float) (dy / dist), (float) (dz / dist), power, now);
            if (crossed) rippleSound(level, mob, power);
        }
        // Swap-remove every entry not refreshed this tick. Walking downward means the entry moved
        // into slot i was already checked and kept, so none is skipped.
        for (int i = tracked - 1; i >= 0; i--) {
            if (trackedSeen[i] != tick) {
                tracked--;
                trackedId[i] = trackedId[tracked];
                trackedSide[i] = trackedSide[tracked];
                trackedRipple[i] = trackedRipple[tracked];
                trackedSeen[i] = trackedSeen[tracked];
            }
        }
    }

    private int find(int id) {
        for (int i = 0; i < tracked; i++) if (trackedId[i] == id) return i;
        return -1;
    }

    public void ripple(float x, float y, float z, float strength, double now) {
        // Ring buffer: with all RIPPLES slots busy, the oldest ripple is overwritten.
        int slot = rippleNext;
        rippleNext = (rippleNext + 1) % RIPPLES;
        rippleX[slot] = x;
        rippleY[slot] = y;
        rippleZ[slot] = z;
        rippleStrength[slot] = strength;
        rippleAt[slot] = now;
    }

    // animated quantities

    public float radius(double now) {
        // Smoothstep over 10 ticks: t = 0.25 gives 0.156 of the way, t = 0.5 gives 0.5.
        float t = (float) Mth.clamp((now - radiusAt) / 10.0, 0.0, 1.0);
        return Mth.lerp(t * t * (3f - 2f * t), radiusFrom, radius);
    }

    /** Visibility ramp: bloom, hold, fold. */
    public float visible(double now) {
        float fold;
        if (shown) {
            // radiusAt, shownAt and hiddenAt start at NEVER, so a field that starts shown reads
            // fully visible and one that starts hidden reads 0.
            fold = (float) Mth.clamp((now - shownAt) / GROW, 0.0, 1.0);
        } else {
            fold = 1f - (float) Mth.clamp((now - hiddenAt) / FOLD, 0.0, 1.0);
        }
        // starting work briefly pulses a hidden field into view
        float pulse = 0f;
        double dt = now - workAt;
        // The pulse runs REVEAL ticks and peaks at phase 0.5 with 0.75 * 1 * 0.8 = 0.6.
        if (!shown && working && dt >= 0.0 && dt < REVEAL) {
            float phase = (float) (dt / REVEAL);
            pulse = 0.75f * Mth.sin(phase * Mth.PI) * (1f - phase * 0.4f);
        }
        return Math.max(fold, pulse);
    }

    /** Lattice scale: overshoots and settles while showing, shrinks while folding. */
    public float span(double now) {
        if (shown) {
            float t = (float) Mth.clamp((now - shownAt) / GROW, 0.0, 1f);
            // Starts at 0 for t = 0 and ends at exactly 1. With this constant it overshoots to
            // about 1.1 before settling.
            float c = 1.70158f; // easeOutBack: one clean settle, no bounce
            t -= 1f;
            return 1f + (c + 1f) * t * t * t + c * t * t;
        }
        // a folding lattice shrinks to nothing over the fold time
        double dt = now - hiddenAt;
        // Once the fold is over, scale reads 1 again, so a work pulse on a hidden field shows the
        // lattice full size.
        if (dt >= FOLD) return 1f;
        float f = (float) Mth.clamp(dt / FOLD, 0.0, 1.0);
        return 1f - f * f;
    }

    /** Awake-power 0..1: charges when the block wakes, drains when the block stops. */
    public float power(double now) {
        // With workAt or idleAt still NEVER, power reads 1 while working and 0 otherwise, with no
        // ramp.
        if (working) return (float) Mth.clamp((now - workAt) / WAKE, 0.0, 1.0);
        return 1f - (float) Mth.clamp((now - idleAt) / SLEEP, 0.0, 1.0);
    }

    public float flash(double now) {
        double dt = now - flashAt;
        // Decays by e every 6 ticks. It is cut at 24 ticks, where it is near 0.018.
        if (dt < 0.0 || dt > 24.0) return 0f;
        return (float) Math.exp(-dt / 6.0);
    }

    public double flashAt() { return flashAt; }

    public double shownAt() { return shownAt; }

    public double hiddenAt() { return hiddenAt; }

    public AABB bounds() {
        // Built from the target radius, not the animated one. Radius 10 gives a half-extent of 10
        // * 1.15 + 2 = 13.5 blocks.
        if (bounds == null || boundsRadius != radius) {
            boundsRadius = radius;
            double reach = radius * 1.15 + 2.0;
            bounds = new AABB(pos.getX() + 0.5 - reach, pos.getY() + 0.5 - reach, pos.getZ() + 0.5 - reach,
                    pos.getX() + 0.5 + reach, pos.getY() + 0.5 + reach, pos.getZ() + 0.5 + reach);
        }
        return bounds;
    }

    /** True while any ripple is still traveling. */
    public boolean rippling(double now) {
        for (double born : rippleAt) {
            // Slots still at NEVER give a huge age and never count.
            if (now - born >= 0.0 && now - born < RIPPLE) return true;
        }
        return false;
    }

    /**
     * -1 while working, otherwise ticks since the block stopped.
     */
    public float sinceIdle(double now) { return working ? -1f : (float) (now - idleAt); }

    /** Buried flags for this frequency's cells at the given radius, memoized until the next contact pass
     *  or a radius change. */
    public byte[] buried(BlockGetter level, FieldMesh mesh, float radius) {
        byte[] flags = buried[mesh.frequency];
        // Reuse only while the requested radius matches the last contact pass. mesh.frequency must
        // be below 13, the size of the cache.
        if (flags != null && Math.abs(contactRadius - radius) < 0.01f) return flags;
        flags = new byte[mesh.cells];
        for (int cell = 0; cell < mesh.cells; cell++) {
            boolean inside = point(level, mesh.centers, cell * 3, radius);
            // A cell is buried only if its center and corners 0, 2 and 4 are all buried. Each cell
            // holds 18 floats, 6 corners of 3 coordinates, and the loop stops at the first open
            // point.
            for (int c = 0; inside && c < 6; c += 2) inside = point(level, mesh.corners, cell * 18 + c * 3, radius);
            flags[cell] = (byte) (inside ? 1 : 0);
        }
        if (Math.abs(contactRadius - radius) < 0.01f) buried[mesh.frequency] = flags;
        return flags;
    }

    /** Tests a unit-sphere point, scaled by the radius around the block center, against the world. */
    private boolean point(BlockGetter level, float[] unit, int index, float radius) {
        // Unit points scale by the radius and are offset by 0.5 from the block's minimum corner,
        // so the sphere centers on the block.
        return FieldContact.buried(level, pos, 0.5f + unit[index] * radius, 0.5f + unit[index + 1] * radius, 0.5f + unit[index + 2] * radius, probe);
    }

    // sound: a custom cue plus a vanilla layer per look

    private void sound(Level level, boolean on, float volume) {
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        SoundSource source = SoundSource.BLOCKS;
        switch (look) {
            case AIR -> {
                level.playLocalSound(x, y, z, on ? ModSounds.of("act.field.air.on") : ModSounds.of("act.field.air.off"),
                        source, volume * 0.7f, 1.35f, false);
                level.playLocalSound(x, y, z, ModSounds.layer(SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT),
                        source, volume * 0.5f, on ? 1.4f : 0.9f, false);
            }
            case GRAVITY -> {
                level.playLocalSound(x, y, z, on ? ModSounds.of("act.field.gravity.on") : ModSounds.of("act.field.gravity.off"),
                        source, volume * 0.8f, 0.7f, false);
                level.playLocalSound(x, y, z, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE),
                        source, volume * 0.45f, on ? 0.6f : 0.45f, false);
            }
            case ACID -> {
                level.playLocalSound(x, y, z, on ? ModSounds.of("act.field.acid.on") : ModSounds.of("act.field.acid.off"),
                        source, volume * 0.6f, 1.45f, false);
                level.playLocalSound(x, y, z, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH),
                        source, volume * 0.35f, on ? 1.6f : 0.9f, false);
            }
            case INDUCTION -> {
                level.playLocalSound(x, y, z, on ? ModSounds.of("act.field.induction.on") : ModSounds.of("act.field.induction.off"),
                        source, volume * 0.6f, 1.8f, false);
                level.playLocalSound(x, y, z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                        source, volume * 0.8f, on ? 1.5f : 0.8f, false);
            }
        }
    }

    private void rippleSound(Level level, Entity mob, float power) {
        // Ripples from the local player play louder than those of other entities.
        boolean player = mob instanceof Player p && p == Minecraft.getInstance().player;
        float volume = (player ? 0.55f : 0.3f) * power;
        float pitch = switch (look) {
            case AIR -> 1.6f;
            case GRAVITY -> 0.8f;
            case ACID -> 1.3f;
            case INDUCTION -> 1.9f;
        };
        level.playLocalSound(mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                ModSounds.of("act.field.ripple"), SoundSource.BLOCKS, volume, pitch, false);
        SoundEvent layer = switch (look) {
            case AIR -> ModSounds.layer(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP);
            case ACID -> ModSounds.layer(SoundEvents.FIRE_EXTINGUISH);
            default -> null;
        };
        if (layer != null) level.playLocalSound(mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                layer, SoundSource.BLOCKS, volume * (look == Look.ACID ? 0.35f : 0.8f),
                look == Look.ACID ? 1.9f : 1.2f, false);
    }

    private void shock(Level level) {
        Player player = Minecraft.getInstance().player;
        // Only shock when the local player is in this field's level.
        if (player == null || player.level() != level) return;
        // induction fields use the beam color of their grade, the rest their own accent
        Vec3 anchor = Vec3.atCenterOf(pos);
        RayShock.shock(anchor, look == Look.INDUCTION ? Beams.color(grade) : color, 0.7f);
    }

}

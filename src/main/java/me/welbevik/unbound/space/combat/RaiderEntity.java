package me.welbevik.unbound.space.combat;

import me.welbevik.unbound.network.RaiderLegPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.rescue.Salvage;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A raider ship: a voxel shape taken from its {@link RaiderKind}, moved along scripted legs.
 * The server plans each leg as a cubic-Hermite segment and sends it to tracking clients, so
 * every side computes the same position from the game time. Combat decisions live in RaiderBrain.
 */
public class RaiderEntity extends Entity implements VoxelBody, Salvage {
    private static final EntityDataAccessor<String> KIND = SynchedEntityData.defineId(
            RaiderEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> HULL = SynchedEntityData.defineId(
            RaiderEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(
            RaiderEntity.class, EntityDataSerializers.INT);
    public static final int APPROACH = 0;

    public static final int ORBIT = 1;
    public static final int FLEE = 2;
    public static final int SURRENDER = 3;
    public static final int DISABLED = 4;
    /** Engine power, 0..1; -1 marks a raider that can never be taken as a trophy. */
    private static final EntityDataAccessor<Float> DRIVE = SynchedEntityData.defineId(
            RaiderEntity.class, EntityDataSerializers.FLOAT);
    /** "hostId;x;y;z;nx;ny;nz" of the raider this one is attached to; "" while free. */
    private static final EntityDataAccessor<String> ANCHOR = SynchedEntityData.defineId(
            RaiderEntity.class, EntityDataSerializers.STRING);
    /** Fraction of the kind's shields left (-1: it has none), quantized to tenths so the sync
     *  only changes in steps. */
    private static final EntityDataAccessor<Float> SHIELD = SynchedEntityData.defineId(
            RaiderEntity.class, EntityDataSerializers.FLOAT);
    static final double BANK = 3.5;
    static final double BANK_MOST = 0.9;

    private @Nullable RaiderKind kind;
    private String kindId = "";

    /** Each leg is a cubic-Hermite segment: pos = h00·p0 + h10·v0 + h01·p1 + h11·v1, endpoints
     *  and velocities in blocks and blocks/tick, time-normalised over legTicks (integer ticks). */
    private boolean legSet;
    private long legStart;
    private double legTicks = 1;
    private Vec3 startPos = Vec3.ZERO, startVel = Vec3.ZERO, endPos = Vec3.ZERO, endVel = Vec3.ZERO;
    private double roll0, roll1;

    /** A parked raider stands still, ignores damage and is saved once it is derelict. */
    private boolean parked;
    /** Set while the hulk is on a tow line. */
    private boolean towed;
    /** When the last haul leg was started, so repeated haul calls don't restart the leg every tick. */
    private long hauledAt = -100;
    /** Last heading, held while there is nothing newer to face. */
    private Vec3 lastNose = new Vec3(0, 0, -1);
    /** Tick on which {@link #lastNose} was last turned toward a pilot — at most once per tick. */
    private int turned = -1;
    private @Nullable RaiderBrain brain;
    /** Registered with BigBodies (kinds reaching further than 14 blocks). */
    private boolean big;

    public RaiderEntity(EntityType<? extends RaiderEntity> type, Level level) {
        super(type, level);
        // Movement comes from scripted legs, not vanilla physics.
        this.noPhysics = true;
        this.blocksBuilding = false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // An empty kind means none yet. kind() then stays null and tick() discards the entity on
        // the server.
        builder.define(KIND, "");
        builder.define(HULL, 1f);
        builder.define(MODE, APPROACH);
        builder.define(ANCHOR, "");
        builder.define(DRIVE, 1f);
        // -1 is the no-shields marker.
        builder.define(SHIELD, -1f);
    }

    public void setKind(RaiderKind k) {
        entityData.set(KIND, k.id());
        entityData.set(HULL, k.hull());
        kind = k;
        kindId = k.id();
        refreshDimensions();
    }

    public @Nullable RaiderKind kind() {
        String id = entityData.get(KIND);
        // The kind is resolved again only when the synced id differs from the cached one. That is
        // how clients pick it up, and dimensions follow the new reach.
        if (!id.equals(kindId)) { kindId = id; kind = RaiderKind.of(id); refreshDimensions(); }
        return kind;
    }

    public float hull() { return entityData.get(HULL); }
    void setHull(float hull) { entityData.set(HULL, Math.max(0, hull)); }
    /** 0..1 of full hull. */
    public float health() {
        RaiderKind k = kind();
        return k == null ? 0 : Math.min(1f, hull() / k.hull());
    }

    public int mode() { return entityData.get(MODE); }
    public boolean derelict() { return mode() == DISABLED; }

    /** Engine power, 0..1, or -1 once the raider can no longer be a trophy. */
    public float drive() { return entityData.get(DRIVE); }
    /**
     * Clamped to 0..1, so only noTrophy() can store -1.
     */
    void setDrive(float d) { entityData.set(DRIVE, Math.max(0, Math.min(1, d))); }
    /** 0..1 of the kind's shields, or -1 for a ship without them. */
    public float shield() { return entityData.get(SHIELD); }
    void setShield(float s) {
        // Quantized to tenths, so 0.46 becomes 0.5 and 0.04 rounds to 0 before the bump below. Any
        // negative input stores -1.
        float q = s < 0 ? -1 : Math.round(Math.max(0, Math.min(1, s)) * 10) / 10f;
        // Any shield left shows as at least one tenth.
        if (q == 0 && s > 0) q = 0.1f;
        // Writing only on change keeps sync traffic to the tenth steps.
        if (entityData.get(SHIELD) != q) entityData.set(SHIELD, q);
    }

    /** Marks this raider as never yielding a trophy. */
    void noTrophy() { entityData.set(DRIVE, -1f); }

    /** Whether this raider can still be taken as a trophy. */
    public boolean trophy() {
        RaiderKind k = kind();
        // A trophy needs a kind with speed and engines, a drive not marked -1, and no host. The
        // ark never qualifies.
        return k != null && drive() >= 0 && k.speed() > 0 && !k.engines().isEmpty()
                && !anchored() && !k.id().equals("ark");
    }

    /** World position of the average engine spot, or null for a kind without engines. */
    public @Nullable Vec3 engines(double day) {
        RaiderKind k = kind();
        if (k == null || k.engines().isEmpty()) return null;
        Vec3 sum = Vec3.ZERO;
        for (Vec3 e : k.engines()) sum = sum.add(e);
        return spot(sum.scale(1.0 / k.engines().size()), day);
    }

    public void salvaged() {
        if (brain != null) brain.lost();
        discard();
    }

    void setMode(int mode) {
        // Writing only on change avoids a resync.
        if (mode != mode()) entityData.set(MODE, mode);
    }

    /** 0..2 damage stages from the hull's health. */
    public int scars() {
        float h = health();
        return h < 0.34f ? 2 : h < 0.67f ? 1 : 0;
    }

    /** Block at a cell of the shape; damaged raiders show the palette's last entry at scattered cells. */
    public BlockState cell(int x, int y, int z) {
        RaiderKind k = kind();
        if (k == null) return Blocks.AIR.defaultBlockState();
        int c = k.cell(x, y, z);
        if (c == 0) return Blocks.AIR.defaultBlockState();
        var pal = k.palette();
        int s = scars();
        if (s > 0) {
            // The hash depends only on the cell and the entity id, so the server, the clients and
            // every mesh rebuild scorch the same cells. The multiply may overflow, which floorMod
            // below tolerates.
            int h = (x * 73 + y * 151 + z * 31 + getId() * 7) * 0x9E3779B1;
            // floorMod keeps a negative hash in 0..6. Stage 1 scorches residues 0..1 (about 2
            // cells in 7) and stage 2 scorches 0..3 (about 4 in 7).
            if (Math.floorMod(h, 7) < s * 2) return pal[pal.length - 1];     // scorch
        }
        return pal[c];
    }

    /** Key for the client mesh: kind, damage stage and entity id. */
    public String shapeKey() { return kindId + ":" + scars() + ":" + getId(); }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (KIND.equals(key)) kind();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        RaiderKind k = kind();
        // The square box is twice the reach rounded up, so reach 6.3 gives 13. A missing kind
        // gives 2.
        float w = k == null ? 2f : (float) Math.ceil(k.reach() * 2);
        return EntityDimensions.fixed(w, w);
    }

    /** Half the box height: legs track the ship's centre, so the entity position sits this far
     *  below it and the bounding box lines up with what is rendered. */
    public double lift() {
        RaiderKind k = kind();
        // This is the same rounding as getDimensions, halved: reach 6.3 gives 6.5.
        return k == null ? 1 : Math.ceil(k.reach() * 2) * 0.5;
    }

    // ---- attached to a host raider ----

    private String anchorText = "";
    private int hostId = -1;
    private Vec3 hostSpot = Vec3.ZERO;
    private Vec3 hostNormal = new Vec3(0, 1, 0);

    void anchor(RaiderEntity host, double[] st) {
        // Locale.ROOT keeps '.' as the decimal separator that Double.parseDouble expects. The spot
        // keeps one decimal and the normal none, so only whole normal components survive.
        entityData.set(ANCHOR, String.format(java.util.Locale.ROOT, "%d;%.1f;%.1f;%.1f;%.0f;%.0f;%.0f",
                host.getId(), st[0], st[1], st[2], st[3], st[4], st[5]));
    }

    /** Parses the anchor string only when it has changed. */
    private void readAnchor() {
        String raw = entityData.get(ANCHOR);
        if (raw.equals(anchorText)) return;
        anchorText = raw;
        String[] p = raw.split(";");
        // Fewer than seven fields, including the free state, clears the host. A malformed number
        // does the same below.
        if (p.length < 7) { hostId = -1; return; }
        try {
            hostId = Integer.parseInt(p[0]);
            hostSpot = new Vec3(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            hostNormal = new Vec3(Double.parseDouble(p[4]), Double.parseDouble(p[5]), Double.parseDouble(p[6]));
        } catch (NumberFormatException e) { hostId = -1; }
    }

    public @Nullable RaiderEntity host() {
        readAnchor();
        // The host must be loaded in this level and still alive.
        return hostId >= 0 && level().getEntity(hostId) instanceof RaiderEntity s && s.isAlive() ? s : null;
    }
    /**
     * This is true from the synced string alone, even while host() returns null because the host
     * is unloaded or dead.
     */
    public boolean anchored() { readAnchor(); return hostId >= 0; }

    /** The host's surface normal at the anchor, in world space; straight up without a host. */
    public Vec3 outward(double day) {
        RaiderEntity h = host();
        if (h == null) return new Vec3(0, 1, 0);
        // The stored normal is in the host's frame and is turned by the host's current
        // orientation.
        org.joml.Vector3d n = h.turn(day, new org.joml.Quaterniond())
                .transform(new org.joml.Vector3d(hostNormal.x, hostNormal.y, hostNormal.z));
        return new Vec3(n.x, n.y, n.z);
    }

    public VoxelBody.@Nullable Hit shadow(Vec3 source, Vec3 dir, double reach, double day) {
        return VoxelBody.super.trace(source, dir, reach, day);
    }

    // ---- leg publishing (server) ----

    /** Starts a leg and sends it to tracking players (late watchers get it in {@link #startSeenByPlayer}). */
    void fly(long start, int ticks, Vec3 p0, Vec3 v0, Vec3 p1, Vec3 v1, double roll0, double roll1) {
        this.legStart = start;
        // The tick count is clamped to 1..255 so nothing ever divides by zero. The server and the
        // payload both use the clamped value.
        this.legTicks = Math.max(1, Math.min(255, ticks));
        this.startPos = p0; this.startVel = v0; this.endPos = p1; this.endVel = v1;
        this.roll0 = roll0; this.roll1 = roll1;
        this.legSet = true;
        if (level() instanceof ServerLevel sl) {
            // Players who start tracking later get the current leg from startSeenByPlayer.
            sl.getChunkSource().sendToTrackingPlayers(this, new ClientboundCustomPayloadPacket(leg()));
        }
    }

    private RaiderLegPayload leg() {
        // The leg is sent as floats while the server keeps doubles, so client positions can differ
        // by float rounding.
        return new RaiderLegPayload(getId(), legStart, (int) legTicks,
                new float[] {(float) startPos.x, (float) startPos.y, (float) startPos.z},
                new float[] {(float) startVel.x, (float) startVel.y, (float) startVel.z},
                new float[] {(float) endPos.x, (float) endPos.y, (float) endPos.z},
                new float[] {(float) endVel.x, (float) endVel.y, (float) endVel.z},
                (float) roll0, (float) roll1);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only players whose client accepts this payload type get the leg.
        if (legSet && Services.NETWORK.canSend(player, RaiderLegPayload.TYPE))
            Services.NETWORK.sendToPlayer(player, leg());
    }

    /** Takes a leg received from the server. */
    public void applyLeg(RaiderLegPayload q) {
        legStart = q.start();
        // This is clamped again, so a zero tick count from the wire cannot divide by zero.
        legTicks = Math.max(1, q.ticks());
        startPos = new Vec3(q.p0()[0], q.p0()[1], q.p0()[2]);
        startVel = new Vec3(q.v0()[0], q.v0()[1], q.v0()[2]);
        endPos = new Vec3(q.p1()[0], q.p1()[1], q.p1()[2]);
        endVel = new Vec3(q.v1()[0], q.v1()[1], q.v1()[2]);
        roll0 = q.roll0(); roll1 = q.roll1();
        legSet = true;
    }

    boolean flying() { return legSet; }
    long legEnd() { return legStart + (long) legTicks; }

    // ---- scripted position (server and client) ----

    /**
     * Centre position at the given game time: cubic Hermite on the leg, linear extrapolation
     * past its end.
     */
    public Vec3 at(double day) {
        RaiderEntity host = host();
        // An attached raider rides the host's spot at the same game time and ignores its own leg.
        if (host != null) return host.spot(hostSpot, day);
        // Without a leg the entity position is the box bottom, so the centre is lift() above it.
        if (!flying()) return position().add(0, lift(), 0);
        double u = day - legStart;
        // Past the end the ship coasts along endVel, so a late next leg causes no jump. At u =
        // legTicks both branches give endPos.
        if (u >= legTicks) return endPos.add(endVel.scale(u - legTicks));
        // Clamped at 0, so a time before legStart holds at startPos instead of running the curve
        // backwards.
        double t = Math.max(0, u / legTicks);
        double t2 = t * t, t3 = t2 * t;
        // With t normalised to 0..1 and velocities in blocks per tick, the tangent terms are
        // scaled by legTicks. At t = 0.5 this gives h00 = h01 = 0.5, h10 = 0.125·legTicks and h11
        // = -0.125·legTicks.
        double h00 = 2 * t3 - 3 * t2 + 1, h10 = (t3 - 2 * t2 + t) * legTicks;
        double h01 = -2 * t3 + 3 * t2, h11 = (t3 - t2) * legTicks;
        return new Vec3(
                h00 * startPos.x + h10 * startVel.x + h01 * endPos.x + h11 * endVel.x,
                h00 * startPos.y + h10 * startVel.y + h01 * endPos.y + h11 * endVel.y,
                h00 * startPos.z + h10 * startVel.z + h01 * endPos.z + h11 * endVel.z);
    }

    /**
     * World position at the given game time of a point in the shape's cell frame, where the box's
     * corner is the origin: engines, lights, guns, the hangar and anchor spots are given this way.
     */
    public Vec3 spot(Vec3 local, double day) {
        // Offsets from the box centre, turned with the ship, as VoxelBody.cellAt does for cells.
        org.joml.Vector3d off = turn(day, new org.joml.Quaterniond()).transform(new org.joml.Vector3d(
                local.x - sizeX() / 2.0, local.y - sizeY() / 2.0, local.z - sizeZ() / 2.0));
        return at(day).add(off.x, off.y, off.z);
    }

    /** Velocity in blocks per tick: the derivative of {@link #at}. */
    public Vec3 speed(double day) {
        RaiderEntity host = host();
        if (host != null) return host.speed(day);
        if (!flying()) return Vec3.ZERO;
        double u = day - legStart;
        if (u >= legTicks) return endVel;
        double t = Math.max(0, u / legTicks);
        double t2 = t * t;
        // This is the derivative with respect to ticks. The position terms are divided by
        // legTicks, while the velocity terms lose that factor against the scaling in at(). At t =
        // 0 only d10 is 1, giving startVel, and at t = 1 only d11 is 1, giving endVel.
        double d00 = (6 * t2 - 6 * t) / legTicks, d10 = 3 * t2 - 4 * t + 1;
        double d01 = -d00, d11 = 3 * t2 - 2 * t;
        return new Vec3(
                d00 * startPos.x + d10 * startVel.x + d01 * endPos.x + d11 * endVel.x,
                d00 * startPos.y + d10 * startVel.y + d01 * endPos.y + d11 * endVel.y,
                d00 * startPos.z + d10 * startVel.z + d01 * endPos.z + d11 * endVel.z);
    }

    /**
     * How hard a leg turns sideways: the per-tick velocity change projected onto the horizontal
     * perpendicular of the chord. Zero for a leg without horizontal extent.
     */
    static double lean(Vec3 p0, Vec3 v0, Vec3 p1, Vec3 v1, int ticks) {
        Vec3 hull = v1.subtract(v0).scale(1.0 / ticks);
        Vec3 chord = p1.subtract(p0);
        if (chord.lengthSqr() < 1e-6) return 0;
        // The cross product with up is horizontal and perpendicular to the chord. It vanishes for
        // a vertical chord.
        Vec3 lat = chord.cross(new Vec3(0, 1, 0));
        if (lat.lengthSqr() < 1e-6) return 0;
        return hull.dot(lat.normalize());
    }

    /** Roll around the heading, eased between the leg's start and end roll. */
    public double roll(double day) {
        if (host() instanceof RaiderEntity host) return host.roll(day);
        double u = day - legStart;
        double t = Math.max(0, Math.min(1, u / legTicks));
        // Smoothstep easing: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
        double e = t * t * (3 - 2 * t);
        return roll0 + (roll1 - roll0) * e;
    }

    /** Where the front is pointing. */
    public Vec3 nose(double day) {
        RaiderKind k = kind();
        // Unarmed attached raiders face the way their host does.
        if (k != null && k.damage() <= 0 && host() instanceof RaiderEntity host) return host.nose(day);
        // Immobile kinds turn gradually toward the nearest piloted ship, once per tick.
        if (k != null && k.speed() <= 0) {
            // nose() runs several times per tick (turn, trace, rendering), so the blend below is
            // applied only once per tick. Otherwise the turn rate would depend on how often it is
            // asked.
            if (tickCount != turned) {
                turned = tickCount;
                Vec3 there = at(day);
                ShipEntity crew = null;
                // Only ships with a pilot within 160 blocks of the box are considered.
                for (ShipEntity s : level().getEntitiesOfClass(ShipEntity.class,
                        getBoundingBox().inflate(160), ship -> ship.pilot() != null))
                    if (crew == null || s.distanceToSqr(there) < crew.distanceToSqr(there)) crew = s;
                if (crew != null) {
                    Vec3 to = crew.position().add(0, crew.getBbHeight() * 0.5, 0).subtract(there);
                    // Within one block the direction is too unstable to follow, so the heading is
                    // kept.
                    if (to.lengthSqr() > 1) {
                        // Each tick the heading moves a fifth of the way toward the target.
                        Vec3 blend = lastNose.scale(0.8).add(to.normalize().scale(0.2));
                        // Opposite vectors can cancel to nothing, in which case the heading snaps
                        // straight to the target.
                        lastNose = blend.lengthSqr() < 1e-6 ? to.normalize() : blend.normalize();
                    }
                }
            }
            return lastNose;
        }
        // A derelict standing still keeps its yaw; everything else faces along its velocity.
        if (!flying() && derelict()) return Vec3.directionFromRotation(0, getYRot());
        Vec3 v = speed(day);
        // Below a tiny speed the previous heading is kept instead of normalising noise.
        if (v.lengthSqr() > 1e-6) lastNose = v.normalize();
        return lastNose;
    }

    // ---- VoxelBody: the box and the solid mask from the shape file ----

    @Override public int sizeX() { RaiderKind k = kind(); return k == null ? 1 : k.sizeX(); }
    @Override public int sizeY() { RaiderKind k = kind(); return k == null ? 1 : k.sizeY(); }
    @Override public int sizeZ() { RaiderKind k = kind(); return k == null ? 1 : k.sizeZ(); }
    @Override public boolean solid(int x, int y, int z) {
        RaiderKind k = kind();
        return k != null && k.cell(x, y, z) != 0;
    }
    @Override public BlockState stuff(int x, int y, int z) { return cell(x, y, z); }

    @Override
    public void chip(ServerLevel level, int x, int y, int z, @Nullable ShipEntity s, ServerPlayer p) {
        // A chipped cell counts as one point of damage, unless the raider is parked.
        if (brain != null && !parked) brain.hurt(level, p, s, 1f);
    }

    @Override public Vec3 middle(double day) { return at(day); }
    @Override public double reach() { RaiderKind k = kind(); return k == null ? 1 : k.reach(); }

    @Override
    public org.joml.Quaterniond turn(double day, org.joml.Quaterniond out) {
        Vec3 nose = nose(day);
        org.joml.Vector3d fwd = new org.joml.Vector3d(nose.x, nose.y, nose.z);
        org.joml.Vector3d up = new org.joml.Vector3d(0, 1, 0);
        // An up vector nearly parallel to the heading would make lookAlong degenerate, so
        // near-vertical noses use X as up.
        if (Math.abs(fwd.y) > 0.98) up.set(1, 0, 0);
        double roll = roll(day);
        // Roll turns the up vector about the heading before the look rotation is built.
        if (roll != 0) new org.joml.Quaterniond().rotateAxis(roll, fwd).transform(up);
        // lookAlong on the reversed nose maps the nose to local +Z. The conjugate is the inverse,
        // taking local +Z onto the nose in world space.
        return out.identity().lookAlong(new org.joml.Vector3d(-nose.x, -nose.y, -nose.z), up).conjugate();
    }

    @Override public Vec3 drift(double day) { return speed(day); }

    /**
     * Small raiders (sizeZ up to 20) also catch shots that miss their voxels but pass close to
     * the centre; such a hit reports the middle cell.
     */
    @Override
    public VoxelBody.@Nullable Hit trace(Vec3 src, Vec3 dir, double reach, double day) {
        VoxelBody.Hit exact = VoxelBody.super.trace(src, dir, reach, day);
        // Exact voxel hits always win. Raiders deeper than 20 cells get no near-miss test.
        if (exact != null || sizeZ() > 20) return exact;
        Vec3 lit = at(day).subtract(src);
        double d = lit.dot(dir);
        // The test treats dir as unit length, so d is the distance along the shot to the closest
        // approach to the centre.
        if (d <= 0 || d > reach) return null;
        double off = Math.sqrt(Math.max(0, lit.lengthSqr() - d * d));
        // Near-miss radius is 55% of reach plus a margin of 0.021 per block of distance, held
        // between 0.25 and 1.6. For example, reach 4 at d = 50 gives 2.2 + 1.05 = 3.25.
        if (off > reach() * 0.55 + Math.min(1.6, Math.max(0.25, d * 0.021))) return null;
        return new VoxelBody.Hit(sizeX() / 2, sizeY() / 2, sizeZ() / 2, src.add(dir.scale(d)), d);
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler() {
            @Override public net.minecraft.core.@Nullable PositionAndRotation target() { return null; }
            @Override public boolean interpolateTo(net.minecraft.world.entity.@Nullable PositionPath path,
                float first, float second, boolean flag) {
                // Vanilla smoothing is never kept. tick() sets the position from the leg, and
                // smoothing would fight it.
                return flying();
            }
            @Override public void interpolate() { }
            @Override public void applyPredictedMovement(Vec3 predicted) { }
            @Override public boolean hasActiveInterpolation() { return false; }
            @Override public void cancel() { }
        };
    }

    @Override
    public void tick() {
        RaiderKind k = kind();
        if (k == null) {
            // Only the server discards, and only after 20 ticks, which leaves time for setKind
            // after spawning.
            if (level() instanceof ServerLevel && tickCount > 20) discard();  // unknown kind
            return;
        }
        // Registered once. remove() forgets it.
        if (!big && k.reach() > 14) { big = true; BigBodies.note(this); }
        long day = level().getGameTime();
        if (flying() || anchored()) {
            Vec3 pos = at(day);
            // Legs track the centre, so the entity is placed lift() lower.
            setPos(pos.x, pos.y - lift(), pos.z);
        }
        if (level() instanceof ServerLevel sl) {
            if (brain == null) brain = new RaiderBrain(this);
            // A parked raider loaded from save is handed to its brain once it has a brain.
            if (parked && !brain.counted()) brain.placed(sl);
            brain.tick(sl, k, day);
        }
    }

    public RaiderBrain brain() {
        if (brain == null) brain = new RaiderBrain(this);
        return brain;
    }

    @Override
    protected net.minecraft.network.chat.Component getTypeName() {
        RaiderKind k = kind();
        return k == null ? super.getTypeName()
                : net.minecraft.network.chat.Component.translatable("raider.unbound.class." + k.cls());
    }

    /**
     * Nothing collides with it, but it stays pickable until removed so it can be targeted.
     */
    @Override public boolean canBeCollidedWith(@Nullable Entity other) { return false; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return false; }
    /**
     * Rendered within 320 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 320 * 320; }

    @Override
    public void remove(RemovalReason reason) {
        if (brain != null && !brain.counted() && level() instanceof ServerLevel sl) {
            brain.lost();
            Raiders.lost(sl, this, brain);
        }
        if (level() instanceof ServerLevel sl) {
            Torpedoes.blind(sl, this);
            // An ark that goes away without being killed ends the watch.
            if (kind != null && kind.id().equals("ark") && reason != RemovalReason.KILLED)
                me.welbevik.unbound.space.combat.ArkFight.Watch.left(sl);
        }
        if (big) BigBodies.forget(this);
        super.remove(reason);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Parked raiders take no damage; otherwise the brain handles the hit.
        if (isRemoved() || amount <= 0 || parked) return false;
        ServerPlayer shooter = source.getEntity() instanceof ServerPlayer p ? p : null;
        brain().hurt(level() instanceof ServerLevel sl ? sl : level, shooter,
                source.getDirectEntity() instanceof ShipEntity s ? s : null, amount);
        return true;
    }

    // ---- parking and saving ----

    @Override public boolean shouldBeSaved() { return parked && derelict() && !isRemoved(); }
    public boolean parked() { return parked; }

    /** Stops the raider where it is and hands it to its brain as placed. */
    public void park(ServerLevel sl, float yaw) {
        long day = sl.getGameTime();
        if (flying()) {
            Vec3 at = at(day);
            // A one-tick leg with zero velocity tells the clients to stop exactly here. Their
            // extrapolation past its end then stays put, even after legSet is cleared on the
            // server.
            fly(day, 1, at, Vec3.ZERO, at, Vec3.ZERO, roll(day), roll(day));
            setPos(at.x, at.y - lift(), at.z);
        }
        parked = true;
        towed = false;
        legSet = false;                       // the leg's velocity is stale — the ship stands
        setYRot(yaw);
        brain().placed(sl);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.putString("kind", entityData.get(KIND));
        output.putFloat("hull", hull());
        output.putBoolean("derelict", derelict());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        // Missing keys keep the current values.
        entityData.set(KIND, input.getStringOr("kind", entityData.get(KIND)));
        kind();
        setHull(input.getFloatOr("hull", hull()));
        // Only parked derelicts are saved, so the flag restores parked, disabled and zero drive.
        if (input.getBooleanOr("derelict", false)) {
            parked = true;
            setMode(DISABLED);
            setDrive(0);
        }
    }

    // ---- Salvage ----

    @Override public Entity salvageEntity() { return this; }
    @Override public net.minecraft.network.chat.Component salvageName() {
        RaiderKind k = kind();
        return net.minecraft.network.chat.Component.translatable("raider.unbound.hulk",
                k == null ? "" : net.minecraft.network.chat.Component.translatable("raider.unbound.class." + k.cls()));
    }
    @Override public int salvageSlots() {
        RaiderKind k = kind();
        return k == null ? 4 : switch (k.cls()) {
            case "patcher" -> 6;
            case "tug" -> 8;
            default -> 4;
        };
    }
    @Override public float salvageReach() { return (float) reach(); }
    @Override public int salvageColour() {
        RaiderKind k = kind();
        // The alpha byte is dropped from the kind colour.
        return k == null ? 0xFF8060 : k.colour() & 0xFFFFFF;
    }
    @Override public java.util.@Nullable UUID salvageOwner() { return null; }
    @Override public String salvageOwnerName() { return ""; }
    @Override public boolean salvageAdrift() { return derelict(); }
    @Override public java.util.List<ServerPlayer> salvageCrew(net.minecraft.server.MinecraftServer server) { return java.util.List.of(); }

    @Override
    public net.minecraft.network.chat.@Nullable Component salvageRefusal(ServerPlayer by, boolean tow) {
        // A crewed raider can't be salvaged; an unparked derelict asks its brain.
        if (!derelict()) return net.minecraft.network.chat.Component.translatable("raider.unbound.crewed");
        if (parked || brain == null) return null;
        return brain.claim(by);
    }

    @Override public net.minecraft.world.item.ItemStack salvageIcon() {
        RaiderKind k = kind();
        var form = k == null ? null : ShipCatalog.trophyForm(k);
        net.minecraft.world.item.Item item = form == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                        me.welbevik.unbound.ModCommon.id(form.item()));
        // A kind with no trophy item, or an unknown one, shows iron bars.
        return item == null || item == Items.AIR
                ? new net.minecraft.world.item.ItemStack(Items.IRON_BARS)
                : new net.minecraft.world.item.ItemStack(item);
    }

    @Override public net.minecraft.nbt.CompoundTag salvagePack() {
        // Clients return an empty tag.
        if (!(level() instanceof ServerLevel sl)) return new net.minecraft.nbt.CompoundTag();
        var out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, sl.registryAccess());
        out.putString("id", EntityType.getKey(getType()).toString());
        // The data is saved before salvaged() discards the entity.
        saveWithoutId(out);
        net.minecraft.nbt.CompoundTag tag = out.buildResult();
        salvaged();
        return tag;
    }

    @Override public void salvageUnpacked(ServerLevel level, @Nullable ServerPlayer player) {
        park(level, getYRot());
    }

    @Override public void salvageHaul(Vec3 position, float yaw, Vec3 velocity) {
        long day = level().getGameTime();
        setYRot(yaw);
        // Start a fresh 20-tick leg at most every 10 ticks, or when no leg is running.
        if (day - hauledAt >= 10 || !flying()) {
            hauledAt = day;
            // With both velocities equal and the end placed 20 ticks ahead along them, the cubic
            // reduces to straight constant-speed motion.
            fly(day, 20, position, velocity, position.add(velocity.scale(20)), velocity, 0, 0);
        }
        // The server position follows the haul at once, independent of the leg.
        setPos(position.x, position.y - lift(), position.z);
    }

    @Override public void salvageTowed(boolean towed) {
        this.towed = towed;
        // Releasing the tow parks the hulk where it is.
        if (!towed && level() instanceof ServerLevel sl) park(sl, getYRot());
    }
}

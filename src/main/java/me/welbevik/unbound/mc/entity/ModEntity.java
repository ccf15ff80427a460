package me.welbevik.unbound.mc.entity;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class ModEntity extends Entity implements Removable {

    protected ModEntity(final EntityType<?> type, final Level level) {
        super(type, level);
    }

    /* ── Placement ─────────────────────────────────────────────────────────── */

    /**
     * Opt out of vanilla's entity-position lerp for entities that drive their own
     * placement.
     */
    protected boolean keepsOwnPlace() {
        return false;
    }

    /**
     * Ticks over which received server positions are smoothed on the client -
     * {@code 0} takes them verbatim.
     */
    protected int smoothSteps() {
        return 0;
    }

    /* ── Damage routing ─────────────────────────────────────────────────────── */

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public boolean hurtClient(final DamageSource source) {
        return false;
    }

    /**
     * Final so subclasses pick a side: the server path gets the level and amount, the client path
     * only the source.
     */
    @Override
    public final boolean hurt(final DamageSource source, final float amount) {
        return level() instanceof ServerLevel server
                ? this.hurtServer(server, source, amount)
                : this.hurtClient(source);
    }

    @Override
    public void onRemoval(final Entity.RemovalReason reason) {
    }

    /* ── Interact routing + targeting ───────────────────────────────────────── */

    private @Nullable
    Player touchedBy;

    private Vec3 touchedAt = Vec3.ZERO;

    public InteractionResult interact(final Player player, final InteractionHand hand,
                                      final Vec3 location) {
        return super.interact(player, hand);
    }

    /**
     * Records the hit point so the interact() that follows can pass it on.
     */
    @Override
    public InteractionResult interactAt(final Player player, final Vec3 location,
                                        final InteractionHand hand) {
        this.touchedBy = player;
        this.touchedAt = location;
        return super.interactAt(player, location, hand);
    }

    /**
     * Delivers the interaction with the hit point recorded by the preceding
     * {@code interactAt} from the same player, or {@link Vec3#ZERO} if there was none.
     */
    @Override
    public final InteractionResult interact(final Player player, final InteractionHand hand) {
        // touchedBy is cleared before delivery, so a later interact() without a
        // preceding interactAt() cannot reuse a stale hit point.
        final Vec3 at = this.touchedBy == player ? this.touchedAt : Vec3.ZERO;
        this.touchedBy = null;
        return this.interact(player, hand, at);
    }

    /**
     * Collision check against a given entity; {@code null} when no entity is known.
     */
    public boolean canBeCollidedWith(final @Nullable Entity other) {
        return super.canBeCollidedWith();
    }

    /**
     * Final, so subclasses override the one-argument form instead; this path has no other entity.
     */
    @Override
    public final boolean canBeCollidedWith() {
        return this.canBeCollidedWith(null);
    }

    /**
     * Must call super: the three-double overload is final and forwards here, so calling it from
     * this method would recurse.
     */
    public void lerpMotion(final Vec3 motion) {
        super.lerpMotion(motion.x, motion.y, motion.z);
    }

    /**
     * Motion below minus this on all three axes marks the reset packet that
     * opens a split motion sequence.
     */
    private static final double MOTION_LIMIT = 4.0;

    /**
     * Client-side: accumulates the motion packets received after a reset marker
     * within the same tick; applied on the next absolute move.
     */
    private @Nullable
    Vec3 sentMotion;

    private int sentMotionTick;

    /**
     * Client-side, while this instance controls the entity, a reset marker starts a sum and later
     * packets in the same tick add to it instead of applying. Once the tick has moved on, packets
     * apply directly again.
     */
    @Override
    public final void lerpMotion(final double x, final double y, final double z) {
        if (this.level().isClientSide() && this.isControlledByLocalInstance()) {
            if (x < -MOTION_LIMIT && y < -MOTION_LIMIT && z < -MOTION_LIMIT) {
                this.sentMotion = Vec3.ZERO; // reset marker - start accumulating
                this.sentMotionTick = this.tickCount;
                return;
            }
            if (this.sentMotion != null && this.sentMotionTick == this.tickCount) {
                this.sentMotion = this.sentMotion.add(x, y, z);
                return;
            }
        }
        this.lerpMotion(new Vec3(x, y, z));
    }

    /**
     * Applies the motion summed this tick right after the position update, then always drops the
     * sum so it never carries into a later move.
     */
    @Override
    public void absMoveTo(final double x, final double y, final double z,
                          final float yRot, final float xRot) {
        super.absMoveTo(x, y, z, yRot, xRot);
        if (this.sentMotion != null && this.sentMotionTick == this.tickCount
                && this.level().isClientSide() && this.isControlledByLocalInstance()) {
            this.setDeltaMovement(this.sentMotion);
        }
        this.sentMotion = null;
    }

    /**
     * The motion packets for one move: a reset marker followed by the motion
     * split over as many packets as the short fields need, summing exactly to
     * the delta. Non-mod entities get the single vanilla packet.
     */
    public static List<ClientboundSetEntityMotionPacket> motion(final Entity entity) {
        final Vec3 exact = entity.getDeltaMovement();
        if (!(entity instanceof ModEntity)) {
            return List.of(new ClientboundSetEntityMotionPacket(entity));
        }
        // Same fixed-point scale as the packet's short fields: one unit is 1/8000 block per tick.
        final double s = 8000.0;
        final long ix = Math.round(exact.x * s);
        final long iy = Math.round(exact.y * s);
        final long iz = Math.round(exact.z * s);

        // Split the delta so each packet's components fit in a short.
        // Wire bytes are built directly so each packet carries the exact short values.
        final long peak = Math.max(Math.abs(ix), Math.max(Math.abs(iy), Math.abs(iz)));
        // 31200 is 3.9 * 8000, the largest magnitude vanilla sends per axis, so each part stays in
        // a short; parts is the ceiling, e.g. peak 70000 gives (70000 + 31199) / 31200 = 3.
        final int parts = (int) Math.max(1, (peak + 31199) / 31200);
        final List<ClientboundSetEntityMotionPacket> packets = new ArrayList<>(parts + 1);
        // Every axis at -32768 decodes to -4.096, below -MOTION_LIMIT, which vanilla's clamped
        // packet (at most -3.9) never reaches, so clients can tell the marker from real motion.
        packets.add(raw(entity.getId(), -32768, -32768, -32768));
        for (int p = 0; p < parts; p++) {
            packets.add(raw(entity.getId(),
                    share(ix, parts, p), share(iy, parts, p), share(iz, parts, p)));
        }
        return packets;
    }

    /**
     * Splits total into parts integers that sum exactly to total; the first |rem| parts get one
     * extra unit of the remainder's sign. E.g. 70000 over 3 gives 23334, 23333, 23333; -7 over 3
     * gives -3, -2, -2.
     */
    private static int share(final long total, final int parts, final int part) {
        final long base = total / parts;
        final long rem = total - base * parts;
        return (int) (base + (part < Math.abs(rem) ? Long.signum(rem) : 0));
    }

    /**
     * The vanilla constructors clamp each axis to 3.9, so any part at the 31200 limit would come
     * out altered.
     */
    private static ClientboundSetEntityMotionPacket raw(final int id,
                                                        final int dx, final int dy, final int dz) {
        final var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeVarInt(id);
            buf.writeShort(dx);
            buf.writeShort(dy);
            buf.writeShort(dz);
            return ClientboundSetEntityMotionPacket.STREAM_CODEC.decode(buf);
        } finally {
            buf.release();
        }
    }

    /**
     * Fluid-contact override point; defaults to vanilla's fluid update.
     */
    protected boolean updateFluidInteraction() {
        return super.updateInWaterStateAndDoFluidPushing();
    }

    /**
     * Final; subclasses override updateFluidInteraction instead.
     */
    @Override
    protected final boolean updateInWaterStateAndDoFluidPushing() {
        return updateFluidInteraction();
    }

    /**
     * Fall-damage override point taking the fall distance as a double.
     */
    public boolean causeFallDamage(final double distance, final float damageMultiplier,
                                   final DamageSource damageSource) {
        return super.causeFallDamage((float) distance, damageMultiplier, damageSource);
    }

    /**
     * Final; forwards to the double overload, whose default narrows back to float for vanilla.
     */
    @Override
    public final boolean causeFallDamage(final float distance, final float damageMultiplier,
                                         final DamageSource damageSource) {
        return this.causeFallDamage((double) distance, damageMultiplier, damageSource);
    }

    /**
     * Whether this entity acts as a flying vehicle; off by default.
     */
    public boolean isFlyingVehicle() {
        return false;
    }

    /**
     * Whether this instance steers the entity's physics: on the client when it
     * controls the entity, on the server unless a player is the controlling
     * passenger.
     */
    public final boolean isLocalInstanceAuthoritative() {
        return this.level().isClientSide()
                ? this.isControlledByLocalInstance()
                : !(this.getControllingPassenger() instanceof Player);
    }

    /* ── Position smoothing ─────────────────────────────────────────────────── */

    private int lerpSteps;

    private double lerpX;

    private double lerpY;

    private double lerpZ;

    private float lerpYRot;

    private float lerpXRot;

    /**
     * Overrides the packet's step count with smoothSteps(). Targets are kept in private fields and
     * consumed in baseTick.
     */
    @Override
    public void lerpTo(final double x, final double y, final double z, final float yRot,
                       final float xRot, final int steps) {
        if (this.keepsOwnPlace()) {
            return; // the entity places itself
        }
        final int smooth = this.smoothSteps();
        if (smooth <= 0) {
            super.lerpTo(x, y, z, yRot, xRot, steps);
            return;
        }
        // The incoming step count is replaced by smoothSteps().
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        this.lerpSteps = smooth;
    }

    /**
     * The latest server position while smoothing is in progress, otherwise the
     * current position.
     */
    public double lerpTargetX() {
        return this.lerpSteps > 0 ? this.lerpX : this.getX();
    }

    public double lerpTargetY() {
        return this.lerpSteps > 0 ? this.lerpY : this.getY();
    }

    public double lerpTargetZ() {
        return this.lerpSteps > 0 ? this.lerpZ : this.getZ();
    }

    public float lerpTargetXRot() {
        return this.lerpSteps > 0 ? this.lerpXRot : this.getXRot();
    }

    public float lerpTargetYRot() {
        return this.lerpSteps > 0 ? this.lerpYRot : this.getYRot();
    }

    @Override
    public void baseTick() {
        // Each step closes 1/lerpSteps of the remaining gap. With 3 steps that is a third, then
        // half, then the rest, arriving on the last tick.
        if (this.lerpSteps > 0 && this.level().isClientSide()) {
            if (this.isControlledByLocalInstance()) {
                // This client steers the entity itself - drop the pending
                // server position instead of lerping toward it.
                this.lerpSteps = 0;
            } else {
                // Step one tick toward the server position.
                this.lerpPositionAndRotationStep(
                        this.lerpSteps, this.lerpX, this.lerpY, this.lerpZ, this.lerpYRot, this.lerpXRot);
                --this.lerpSteps;
            }
        }
        // Smoothing runs before the vanilla tick so it sees the updated position.
        super.baseTick();
    }
}

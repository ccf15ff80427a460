package me.welbevik.unbound.client.render;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.telescope.TelescopeAim;
import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.block.telescope.TelescopeBlockEntity;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Steers a telescope's head and tube bones toward the observer's view, or for an unoccupied
 * riftscope toward the nearest player, easing in and out over time.
 *
 * <p>The state carries {@link TelescopeAim}, the per-telescope memory of the slew, so this
 * layer owns none of it.</p>
 */
public final class TelescopeAimLayer extends GeoRenderLayer {
    /**
     * Where the telescope should point this frame.
     *
     * @param memory the telescope's aim, kept across frames for the slew to ease from
     * @param active {@code false} means ease back to the animated pose
     * @param yaw    target head yaw, radians, relative to the block's facing
     * @param pitch  target tube pitch, radians
     * @param hide   skip the head and mount bones, for the local player looking through it in first person
     */
    public record Target(TelescopeAim memory, boolean active, float yaw, float pitch, boolean hide) {}

    /**
     * Filled once per render by TelescopeModel. A render state without it leaves the bones
     * untouched.
     */
    public static final DataTicket<Target> AIM =
            DataTicket.create(ModCommon.id("telescope_aim").toString(), Target.class);

    /** Per-second exponential convergence rate. */
    private static final float RATE = 4.0f;

    /** Riftscope follow range. */
    private static final double WATCH = 12.0;

    /** Height of the lens above the block's bottom centre. */
    private static final double EYE = 1.375;

    public TelescopeAimLayer(GeoRenderer renderer) {
        super(renderer);
    }

    /** Minimum and maximum pitch in degrees for each tier. */
    private static float[] limits(TelescopeTier tier) {
        // Exhaustive enum switch, so adding a tier needs a case here. Values are degrees, with
        // positive meaning up.
        return switch (tier) {
            case REFRACTOR  -> new float[]{-5f, 70f};
            case REFLECTOR  -> new float[]{-5f, 75f};
            case ASTROGRAPH -> new float[]{0f, 75f};
            case GRAVISCOPE -> new float[]{-30f, 85f};
            case RIFTSCOPE  -> new float[]{-35f, 60f};
            case MAGMASCOPE -> new float[]{0f, 0f};
        };
    }

    public static Target target(TelescopeBlockEntity scope) {
        TelescopeAim memory = scope.aim;
        Level level = scope.getLevel();
        TelescopeTier tier = scope.tier();
        BlockState state = scope.getBlockState();
        // No level, a magma sky, an unassembled structure or a block without FACING yields an
        // inactive target, which eases the head back to the animated pose.
        if (level == null || tier.sky() == TelescopeTier.Sky.MAGMA
                || !scope.assembled() || !state.hasProperty(TelescopeBlock.FACING)) {
            return new Target(memory, false, 0f, 0f, false);
        }
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The block's facing as a yaw in degrees. The target yaw is taken relative to it, so the
        // head turns within its own frame.
        float pad = state.getValue(TelescopeBlock.FACING).toYRot();
        boolean seated = state.getValue(TelescopeBlock.OBSERVING);
        // A negative observer id means nobody is seated. An id whose entity is not loaded also
        // gives no eye.
        Entity eye = seated && scope.observer() >= 0 ? level.getEntity(scope.observer()) : null;
        boolean zoomedIn = eye != null;
        if (zoomedIn) {
            boolean own = (eye == mc.player);
            // The local player's current rotation is used as is, so the tube keeps up with the
            // camera. Other players are interpolated with the partial tick.
            float eyeYaw = own ? eye.getYRot() : eye.getViewYRot(partial);
            float eyePitch = own ? eye.getXRot() : eye.getViewXRot(partial);
            // Entity pitch is positive looking down, while the tube pitch is positive looking up,
            // hence the sign flip.
            return aimed(memory, tier, eyeYaw - pad, -eyePitch,
                    own && Observation.active() && mc.options.getCameraType().isFirstPerson());
        } else if (tier == TelescopeTier.RIFTSCOPE && !seated) {
            // an unoccupied riftscope follows the nearest player in range
            Vec3 lens = Vec3.atBottomCenterOf(scope.getBlockPos()).add(0, EYE, 0);
            double range = Quality.far(WATCH);
            Player best = null;
            // Starting at range squared means only players strictly inside the range can win.
            // Spectators are never picked.
            double bestD2 = range * range;
            for (Player candidate : level.players()) {
                double d2 = candidate.getEyePosition(partial).distanceToSqr(lens);
                if (d2 < bestD2 && !candidate.isSpectator()) {
                    bestD2 = d2;
                    best = candidate;
                }
            }
            if (best != null) {
                Vec3 to = best.getEyePosition(partial).subtract(lens);
                double flat = Math.sqrt(to.x * to.x + to.z * to.z);
                // Matches the entity yaw convention. A player due east (+X) gives atan2(-1, 0) =
                // -90°, which is the yaw that faces east.
                float worldYaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
                float pitch = (float) Math.toDegrees(Math.atan2(to.y, flat));
                return aimed(memory, tier, worldYaw - pad, pitch, false);
            }
        }
        return new Target(memory, false, 0f, 0f, false);
    }

    /** Clamps the pitch into the tier's limits and converts both angles to radians. */
    private static Target aimed(TelescopeAim memory, TelescopeTier tier, float relativeYaw, float pitch, boolean hide) {
        float[] cone = limits(tier);
        float clamped = Mth.clamp(pitch, cone[0], cone[1]);
        // Yaw is wrapped into [-180, 180) and negated for the bone's rotation sense. A relative
        // yaw of 270° wraps to -90°, then becomes 90°, or about 1.571 rad.
        return new Target(memory, true, -Mth.wrapDegrees(relativeYaw) * Mth.DEG_TO_RAD, clamped * Mth.DEG_TO_RAD, hide);
    }

    @Override
    public void preRender(RenderPassInfo target, SubmitNodeCollector feature) {
        Target chase = (Target) target.getOrDefaultGeckolibData(AIM, null);
        if (chase == null) {
            return;
        }
        target.addBoneUpdater((stateNet, bones) -> {
            Optional<BoneSnapshot> head = bones.get("head");
            Optional<BoneSnapshot> tube = bones.get("tube");
            // Steering needs both bones. If either is missing, the animated pose stays.
            if (head.isPresent() && tube.isPresent()) {
                steer(chase, head.get(), tube.get());
            }
            // Hides the head, mount and pylons with all their children, so the structure does not
            // fill the local observer's first-person view. Bones absent from the model are
            // ignored.
            if (chase.hide()) {
                head.ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
                bones.get("orbit").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
                bones.get("ring_outer").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
                bones.get("pier").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
                bones.get("deck_rods").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
                for (int n = 0; n < 4; n++) {
                    bones.get("pylon_" + n).ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
                }
            }
        });
    }

    /**
     * The slew itself: eases the remembered aim toward the goal with a frame-rate-independent
     * step, and releases the bones once it has settled back on the animated pose.
     */
    private static void steer(Target chase, BoneSnapshot head, BoneSnapshot tube) {
        TelescopeAim memory = chase.memory();
        float yaw = head.getRotY();
        float pitch = tube.getRotX();
        long now = System.nanoTime();
        // no step on the first frame, and at most a tenth of a second after a stall
        float dt = memory.moved == 0L ? 0f : Math.min(0.1f, (now - memory.moved) / 1_000_000_000f);
        memory.moved = now;
        // On engaging, the memory is seeded from the current animated pose, so the slew starts
        // where the animation left the bones.
        if (!memory.engaged) {
            if (!chase.active()) {
                return; // idle and not engaged: leave the animated pose alone
            }
            memory.engaged = true;
            memory.yaw = yaw;
            memory.pitch = pitch;
        }
        // When inactive, the goal is the animated pose itself, so the aim eases back onto it.
        float goalYaw = chase.active() ? chase.yaw() : yaw;
        float goalPitch = chase.active() ? chase.pitch() : pitch;
        // 1 − e^(−dt·RATE) makes two steps of dt equal one step of 2·dt. At 60 fps the step is
        // about 0.065; at the 0.1 s cap it is about 0.33.
        float step = 1f - (float) Math.exp(-dt * RATE);
        // Shortest turn across the ±180° seam. From 170° toward -170°, the raw difference is
        // -340°, which wraps to 20°.
        float turn = Mth.DEG_TO_RAD * Mth.wrapDegrees((goalYaw - memory.yaw) * Mth.RAD_TO_DEG);
        memory.yaw = Mth.DEG_TO_RAD * Mth.wrapDegrees((memory.yaw + turn * step) * Mth.RAD_TO_DEG);
        memory.pitch = memory.pitch + (goalPitch - memory.pitch) * step;
        // Once within 0.01 rad of the animated pose on both axes, the aim disengages and this
        // frame keeps the animation's rotation.
        if (!chase.active() && Math.abs(turn) < 0.01f && Math.abs(goalPitch - memory.pitch) < 0.01f) {
            memory.engaged = false;
            return;
        }
        // While engaged, these overwrite whatever the animation set for the two rotations.
        head.setRotY(memory.yaw);
        tube.setRotX(memory.pitch);
    }

}

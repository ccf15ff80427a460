package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.combat.GunFx;
import me.welbevik.unbound.client.space.combat.RaiderFx;
import me.welbevik.unbound.client.space.combat.WeaponFx;
import me.welbevik.unbound.client.space.combat.WeaveRigsClient;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.RaiderKind;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One raider, drawn as its voxel model together with its engine plumes, beacon lights, wake and
 *  the glow of a charging gun. Position and orientation are taken from the entity on the tick clock. */
public class RaiderRenderer extends EntityRenderer<RaiderEntity, RaiderRenderer.State> {

    /** Base distance past which the coarse model is used. */
    private static final double COARSE = 56.0;

    /** Light for down, up, north, south, west and east facing surfaces. */
    private static final float[] SHADE = {0.34f, 1f, 0.76f, 0.76f, 0.56f, 0.56f};

    /** Two meshes per ship: fine, and coarse. The coarse one is built only once it is needed. */
    private final Map<RaiderEntity, VoxelMesh[]> cache = new WeakHashMap<>();

    public RaiderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(RaiderEntity entity, Frustum frustum, double cx, double cy, double cz, float partialTick) {
        // Culling is by distance alone, against the render range from Quality.far; the frustum is
        // not consulted.
        double r = Quality.far(300.0);
        return entity.distanceToSqr(cx, cy, cz) < r * r;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RaiderEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        RaiderKind kind = entity.kind();
        state.mesh = null;
        state.lights.clear();
        state.engines.clear();
        if (kind == null) {
            return; // no kind yet; render nothing
        }

        // Meshes are keyed weakly by entity, so an entry goes once its ship is no longer
        // referenced.
        VoxelMesh[] pair = cache.get(entity);
        String key = entity.shapeKey();
        // A changed shape key rebuilds the fine mesh and empties the coarse slot, so a stale
        // coarse mesh is never drawn for the new shape.
        if (pair == null || !pair[0].key.equals(key)) {
            pair = new VoxelMesh[]{ VoxelMesh.of(key, kind.sizeX(), kind.sizeY(), kind.sizeZ(), entity::cell), null };
            cache.put(entity, pair);
        }
        // For example, reach 12 gives 56 * 2 = 112 blocks; any reach up to 6 keeps the base 56.
        double reach = COARSE * Math.max(1.0, kind.reach() / 6.0); // larger kinds keep their detail farther out
        // Both sides are squared distances, so no square root is taken.
        boolean far = state.distanceToCameraSq > reach * reach;
        if (far && pair[1] == null) {
            pair[1] = VoxelMesh.coarse(key, kind.sizeX(), kind.sizeY(), kind.sizeZ(), entity::cell);
        }
        state.mesh = far ? pair[1] : pair[0];
        state.far = far;

        state.sizeX = kind.sizeX();
        state.sizeY = kind.sizeY();
        state.sizeZ = kind.sizeZ();

        // Position and orientation at the current tick plus partial tick.
        double t = (double) entity.level().getGameTime() + partialTick;
        Vec3 now = entity.at(t);
        // The pose already stands at the extracted position state.x/y/z, so only the difference to
        // the ship's path position at t is applied.
        state.shift.set((float) (now.x - state.x), (float) (now.y - state.y), (float) (now.z - state.z));
        Quaterniond q = entity.turn(t, new Quaterniond());
        state.spin.set((float) q.x, (float) q.y, (float) q.z, (float) q.w);

        // Flight: facing for the plumes, speed for their length.
        state.middle = now;
        state.nose = entity.nose(t);
        state.pace = (float) entity.speed(t).length();

        // Anchored ships burn a longer flame.
        state.flame = entity.anchored() ? 3f : 1f;
        state.derelict = entity.derelict();
        // Ships in mode 3 and derelicts count as gave: they get a fixed colour and, below, no
        // engine plumes or wake.
        state.gave = entity.mode() == 3 || state.derelict;
        state.colour = state.derelict ? 0xFFB040 : (state.gave ? 0xE8F0FF : kind.colour());
        state.seed = entity.getId();
        state.clock = (float) (t % 16384); // the timed effects take a float; wrap the clock to keep precision
        state.scars = entity.scars();

        // A charging gun: the gun point glows and a thread is drawn toward the target.
        WeaponFx.watch(entity, now, t);
        // One-element array used as an out parameter; RaiderFx.windup writes the aimed entity's id
        // into it.
        int[] aimedId = new int[1];
        state.windup = RaiderFx.windup(entity.getId(), t, aimedId);
        state.gun = null;
        // getEntity may return null; the instanceof test covers that, leaving gun null and nothing
        // drawn.
        if (state.windup > 0f && entity.level().getEntity(aimedId[0]) instanceof Entity aimed) {
            Vec3 aim = aimed.getPosition(partialTick).add(0, aimed.getBbHeight() * 0.5, 0);
            Vec3 fix = WeaveRigsClient.lured(aimed); // a decoy takes the charge
            if (fix != null) aim = fix;
            state.gun = entity.spot(RaiderFx.gun(entity, kind, aim, t), t);
            state.aim = aim;
        }

        // Lights carry their own offsets; engine plume origins are pushed out along z so the
        // exhaust appears at the nozzle.
        if (!far) {
            for (Vec3 l : kind.lights()) {
                state.lights.add(entity.spot(l, t));
            }
        }
        for (Vec3 e : kind.engines()) {
            // The 0.55 push is along the ship's own z before spot turns it into a position.
            if (!state.gave) state.engines.add(entity.spot(e.add(0, 0, 0.55), t));
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        VoxelMesh mesh = state.mesh;
        if (mesh == null) return;
        // Per-face shading from the ship's orientation: each model face direction is rotated into
        // world space and lit by the world direction it now points along.
        float[] face = new float[6];
        Vector3f sun = new Vector3f();
        for (Direction d : Direction.values()) {
            sun.set(d.getStepX(), d.getStepY(), d.getStepZ());
            state.spin.transform(sun);
            // The squared components of a unit vector sum to 1, so this blends the three axis
            // shades. A face turned halfway between up and north gets 0.5 * 1 + 0.5 * 0.76 = 0.88.
            face[d.get3DDataValue()] = sun.y * sun.y * SHADE[sun.y > 0 ? 1 : 0]
                    + sun.z * sun.z * SHADE[sun.z > 0 ? 3 : 2]
                    + sun.x * sun.x * SHADE[sun.x > 0 ? 5 : 4];
        }

        pose.pushPose();
        pose.translate(state.shift.x, state.shift.y, state.shift.z);
        pose.rotate(state.spin);
        // The mesh sits origin-at-corner; the ship's position is its middle.
        pose.translate(-state.sizeX * 0.5f, -state.sizeY * 0.5f, -state.sizeZ * 0.5f);
        mesh.submit(pose, collector, state.lightCoords, face);
        pose.popPose();

        // The effects below are skipped in the shadow pass.
        if (RenderCompat.shadowPass() || state.middle == null) return;

        pose.pushPose();
        // Cancels the entity's own placement, leaving the origin at the camera for the world-space
        // points handed to GunFx.
        pose.translate(camera.pos.x - state.x, camera.pos.y - state.y, camera.pos.z - state.z);
        // Exhaust streams from the engines behind the ship, longer the faster it flies.
        Vec3 back = state.nose.scale(-1);
        // pace 2.4 maps to 1; slow ships floor at 0.35, so a plume never vanishes.
        float pace = Mth.clamp(state.pace / 2.4f, 0.35f, 1.6f);
        // idx is not reset after the engines; the lights continue the count, so their seeds and
        // blink phases differ from the plumes'.
        int idx = 0;
        for (Vec3 e : state.engines) {
            float pulse = 0.85f + 0.15f * Mth.sin(state.clock * 1.7f + idx * 2.1f + state.seed);
            if (state.far) GunFx.ember(collector, pose, camera, e, state.colour, 1.30f, pulse, state.seed * 8 + idx, state.clock);
            else GunFx.flame(collector, pose, camera, e, back.scale((1.6 + 2.2 * pace) * state.flame), state.colour, 1.25f * (0.4f + 0.6f * state.flame), pulse, state.seed * 8 + idx, state.clock);
            idx++;
        }
        // The gun charging: a white core, a coloured glow and a thread to the target, all growing
        // with the wind-up.
        if (state.gun != null) {
            GunFx.ember(collector, pose, camera, state.gun, 0xFFFFFF, 0.5f + 1.1f * state.windup, 0.5f + 0.5f * state.windup, state.seed * 8 + 7, state.clock);
            GunFx.ember(collector, pose, camera, state.gun, state.colour, 0.9f + 1.6f * state.windup, 1f, state.seed * 8 + 6, state.clock);
            GunFx.thread(collector, pose, camera, state.gun, state.aim.subtract(state.gun), state.colour, 0.25f + 0.55f * state.windup, state.seed, state.clock);
        }
        // Beacon lights: live ships blink, derelicts blink briefly, guests stay steady.
        if (!state.far) {
            for (Vec3 l : state.lights) {
                // The blink cycle is 1 / 0.045, about 22 ticks. Live ships are bright for the
                // first 18% of it, about 4 ticks, and derelicts for 8%.
                float blink = (state.clock * 0.045f + idx * 0.37f + state.seed * 0.11f) % 1f;
                float on = state.derelict ? (blink < 0.08f ? 0.7f : 0.12f)
                         : state.gave ? 0.8f
                         : blink < 0.18f ? 1f : 0.35f;
                GunFx.ember(collector, pose, camera, l, state.colour, 1.1f, on, state.seed * 8 + idx, state.clock);
                idx++;
            }
            // A glowing wake behind the engines, stronger with speed.
            if (Quality.glow() && !state.engines.isEmpty()) {
                Vec3 avg = Vec3.ZERO;
                for (Vec3 e : state.engines) avg = avg.add(e);
                // The wake starts from the mean engine position; engines is known non-empty here.
                avg = avg.scale(1.0 / state.engines.size());
                GunFx.wake(collector, pose, camera, avg.add(back.scale(1.5)),
                        back.scale(5.0 + 7.0 * pace), state.colour, 0.5f * Math.min(1f, pace), state.seed, state.clock);
            }
        }
        pose.popPose();
    }

    public static class State extends EntityRenderState {
        VoxelMesh mesh;
        boolean far;
        int sizeX, sizeY, sizeZ;

        // Offset and rotation from the extracted position to where the ship is drawn.
        final Vector3f shift = new Vector3f();
        final Quaternionf spin = new Quaternionf();
        Vec3 middle;
        Vec3 nose = new Vec3(0, 0, -1); // initial, pre-extract
        float pace;
        int colour;
        int seed;
        float clock;      // game-time ticks + partial, wrapped at 16384
        int scars;
        boolean gave;     // in mode 3, or derelict
        boolean derelict;
        float flame = 1f;
        float windup;
        Vec3 gun;
        Vec3 aim;
        final List<Vec3> lights = new ArrayList<>();
        final List<Vec3> engines = new ArrayList<>();
    }
}

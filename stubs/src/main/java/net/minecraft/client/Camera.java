// Stand-in for Minecraft's net.minecraft.client.Camera: the viewpoint's position, rotation, field of view and followed entity.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private boolean initialized;
    private boolean detached;
    private int matrixPropertiesDirty;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float fov = 70.0F;
    private FogType fluidInCamera = FogType.NONE;
    private final Frustum cullFrustum = new Frustum();
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Yaw 0 looks along +Z, positive pitch looks down; rotation() turns (0, 0, -1) into the look direction. */
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0.0F);
        rotation.transform(forwards.set(0.0F, 0.0F, -1.0F));
        rotation.transform(up.set(0.0F, 1.0F, 0.0F));
        rotation.transform(left.set(-1.0F, 0.0F, 0.0F));
    }

    /// The frame's camera, set up anew each frame: it follows the camera entity, at its eyes and looking where it looks,
    /// then takes the field of view.
    public void update(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        entity = minecraft.getCameraEntity();
        if (entity == null) return;
        initialized = true;
        // The stub leaves the camera at the entity's eyes even when detached, while Minecraft
        // moves it back from the entity in third person.
        detached = !minecraft.options.getCameraType().isFirstPerson();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        alignWithEntity(partialTick);
        fov = calculateFov(partialTick);
    }

    private void alignWithEntity(float partialTick) {
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
    }

    /// The field of view the options set.
    private float calculateFov(float partialTick) {
        return Minecraft.getInstance().options.fov().get();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    public float getFov() {
        return fov;
    }

    /**
     * Always FogType.NONE here, as nothing updates it, while Minecraft sets it from the fluid or
     * powder snow the camera is in.
     */
    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    public Frustum getCullFrustum() {
        return cullFrustum;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** A square perspective projection times the view rotation, written into dest. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.setPerspective((float) Math.toRadians(fov), 1.0F, 0.05F, 1024.0F)
                .rotate(new Quaternionf(rotation).conjugate());
    }
}

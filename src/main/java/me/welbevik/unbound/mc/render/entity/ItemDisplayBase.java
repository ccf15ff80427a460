/*
 * Draws item display entities in two steps: render interpolates the entity's position, measures
 * its squared distance to the camera and lets the subclass fill one reused frame through extract,
 * then calls draw. The entity and the other render arguments are kept in fields only for the
 * duration of draw, so that the default draw can fall back to the vanilla renderer.
 */
package me.welbevik.unbound.mc.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;

public abstract class ItemDisplayBase<S extends ItemDisplayBase.Frame>
        extends DisplayRenderer.ItemDisplayRenderer {

    /**
     * Created lazily by newFrame and overwritten on every render, so a subclass must not keep a
     * frame past draw.
     */
    private S reused;
    private Display.ItemDisplay entity;
    private float yaw;
    private float partialTick;
    private MultiBufferSource buffers;
    private int light;

    protected abstract S newFrame();

    protected abstract void extract(Display.ItemDisplay entity, S frame, float partialTick);

    /**
     * Ignores the frame and uses the fields stashed by render, so it only works while render is
     * running.
     */
    protected void draw(S frame, PoseStack pose, Draw draw, Eye eye) {
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public final void render(Display.ItemDisplay entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        S frame = reused == null ? reused = newFrame() : reused;
        // Example: partialTick 0.25, xOld 10 and getX 14 give 11.
        frame.x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        frame.y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        frame.z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        frame.distanceToCameraSq = Minecraft.getInstance()
                .getEntityRenderDispatcher().distanceToSqr(entity);
        extract(entity, frame, partialTick);
        this.entity = entity;
        this.yaw = yaw;
        this.partialTick = partialTick;
        this.buffers = buffers;
        this.light = light;
        try {
            draw(frame, pose, Draw.of(buffers), Eye.current());
        } finally {
            this.entity = null;
            this.buffers = null;
        }
    }

    protected ItemDisplayBase(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Display frames do not build on {@code EntityFrame}; they hold only the position and camera distance. */
    public static class Frame {
        public double x;
        public double y;
        public double z;
        public double distanceToCameraSq;
    }
}

package me.welbevik.unbound.mc.render.block;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for a block entity on the same principle as {@link me.welbevik.unbound.mc.render.entity.ModEntityRenderer}:
 * rendering is split in two phases: {@link #extract} collects a reusable frame from the entity,
 * {@link #draw} draws that frame through {@link Draw}.
 */
public abstract class ModBlockRenderer<T extends BlockEntity, S extends BlockFrame>
        implements BlockEntityRenderer<T> {

    /**
     * One frame per renderer, created on first use and overwritten by every render. Draw must not
     * keep it past the call.
     */
    private S reused;

    protected abstract S newFrame();

    protected abstract void extract(T entity, S frame, float partialTick, Vec3 cameraPos);

    protected abstract void draw(S frame, PoseStack pose, Draw draw, Eye eye);

    /** Whether the block entity is drawn while off screen; false by default. */
    public boolean shouldRenderOffScreen() {
        return false;
    }

    @Override
    public final boolean shouldRenderOffScreen(T entity) {
        // Final so subclasses decide through the no-argument overload, which ignores the entity.
        return shouldRenderOffScreen();
    }

    @Override
    public final void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffer,
                       int lightCoords, int overlayCoords) {
        S frame = reused == null ? reused = newFrame() : reused;
        frame.blockPos = entity.getBlockPos();
        frame.blockEntityType = entity.getType();
        // Base fields are set before extract, so extract may read them.
        frame.lightCoords = lightCoords;
        Eye eye = Eye.current();
        extract(entity, frame, partialTick, eye.pos());
        draw(frame, pose, Draw.of(buffer), eye);
    }
}

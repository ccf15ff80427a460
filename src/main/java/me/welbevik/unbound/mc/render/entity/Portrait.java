package me.welbevik.unbound.mc.render.entity;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.math.Transformation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Portraits: entities and items drawn directly in the GUI, clipped to a rectangle.
 *
 * <p>The entity's rotation is temporarily replaced by the portrait's angles and restored after drawing.
 */
public final class Portrait {
    private Portrait() {
    }

    /**
     * Angles of the portrait, independent of the entity's own rotation.
     *
     * @param bodyRot the rotation of the body in degrees; head turns to {@code bodyRot + headYaw}
     * @param bare    hide the GUI elements while drawing
     */
    public record Look(float bodyRot, float headYaw, float headPitch, boolean bare) {
    }

    /** Draws the entity in the given rectangle via {@link InventoryScreen#renderEntityInInventory}. */
    public static void entity(
            GuiGraphics graphics, LivingEntity entity, float mouseX,
            Look look, float scale, Vector3f translation, Quaternionf pose,
            @Nullable Quaternionf camera, int x0, int y0, int x1, int y1
    ) {
        // Both previous and current rotations are saved and later set together. Rendering
        // interpolates between them, so changing one alone would blend toward the real angles.
        float bodyO = entity.yBodyRotO;
        float body = entity.yBodyRot;
        float headO = entity.yHeadRotO;
        float head = entity.yHeadRot;
        float pitchO = entity.xRotO;
        float pitch = entity.getXRot();
        Minecraft minecraft = Minecraft.getInstance();
        boolean hadGui = minecraft.options.hideGui;
        boolean hadArms = entity instanceof ArmorStand armorStand && armorStand.isShowArms();

        entity.yBodyRotO = entity.yBodyRot = look.bodyRot();
        entity.yHeadRotO = entity.yHeadRot = look.bodyRot() + look.headYaw();
        entity.xRotO = look.headPitch();
        entity.setXRot(look.headPitch());
        // Armor stands hide their arms by default.
        if (entity instanceof ArmorStand stand) stand.setShowArms(true);

        // hideGui is a global option and is restored in the finally block even if rendering
        // throws.
        if (look.bare()) minecraft.options.hideGui = true;
        graphics.enableScissor(x0, y0, x1, y1);
        // Pushes a pose that the finally block pops.
        screen(graphics);
        try {
            InventoryScreen.renderEntityInInventory(graphics,
                    (x0 + x1) / 2f, (y0 + y1) / 2f,
                    scale, translation, pose, camera, entity);
        } finally {
            graphics.pose().popPose();
            graphics.disableScissor();
            minecraft.options.hideGui = hadGui;

            entity.yBodyRotO = bodyO;
            entity.yBodyRot = body;
            entity.yHeadRotO = headO;
            entity.yHeadRot = head;
            entity.xRotO = pitchO;
            entity.setXRot(pitch);
            if (entity instanceof ArmorStand stand) stand.setShowArms(hadArms);
        }
    }

    /** Draws the item stack in the given rectangle at an arbitrary scale and transform. */
    public static void item(
            GuiGraphics graphics, ItemStack stack, Matrix4f matrix, float scale, Vector3f translation,
            Quaternionf pose, int x0, int y0, int x1, int y1
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack poseStack = graphics.pose();

        graphics.enableScissor(x0, y0, x1, y1);
        screen(graphics);
        // The centre of the rectangle, at depth 50. The negative Z scale mirrors depth, and the
        // half turn about Y follows below.
        poseStack.translate((x0 + x1) / 2F, (y0 + y1) / 2F, 50F);
        poseStack.scale(scale, scale, -scale);
        poseStack.translate(translation.x, translation.y, translation.z);
        poseStack.mulPose(pose);
        poseStack.mulPose(new Transformation(matrix).getMatrix());
        poseStack.mulPose(Axis.YP.rotation(Mth.PI));
        // Entity-in-inventory lighting is swapped back to 3D item lighting at the end.
        Lighting.setupForEntityInInventory();
        minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack,
                graphics.bufferSource(), minecraft.level, 0);
        // Flushed while the scissor is still on, so the buffered item is clipped to the rectangle.
        graphics.flush();
        // Pops the pose pushed by screen.
        poseStack.popPose();
        graphics.disableScissor();
        Lighting.setupFor3DItems();
    }

    /** Pushes an identity pose that keeps only the current depth translation. */
    private static void screen(GuiGraphics graphics) {
        PoseStack pose = graphics.pose();
        // m32 is the matrix's Z translation. Keeping it holds the current GUI depth while x/y
        // offsets and scale are dropped.
        float depth = pose.last().pose().m32();
        pose.pushPose();
        pose.setIdentity();
        pose.translate(0F, 0F, depth);
    }

    public static void walk(LivingEntity entity, float speed, float factor) {
        // Advances the walk animation with the given speed and factor.
        entity.walkAnimation.update(speed, factor);
    }
}

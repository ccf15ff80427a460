/*
 * Draws a quest mark as a camera-facing textured quad above an entity, picking one of four
 * horizontal cells of a strip texture by mark kind. The quad is raised above the eye or bounding
 * box, bobbed over time, scaled up with camera distance, enlarged briefly after the mark changes
 * (via ClientQuests.sinceChange) and pulsed while READY. The hidden flag is only stored and
 * returned here, for callers to check.
 */
package me.welbevik.unbound.client.quest;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.render.BrightVertex;
import me.welbevik.unbound.natives.quest.QuestMark;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class QuestMarkPainter {
    private static final Identifier TEXTURE = ModCommon.id("textures/quest/marks.png");

    private static final int CELLS = 4;
    private static final float HEIGHT = 0.8F;
    private static final float WIDTH = 0.4F;
    private static final float LIFT = 0.45F;
    private static final float GAP = 0.25F;
    private static boolean hidden;

    private QuestMarkPainter() {
    }

    public static void hide(boolean hidden) {
        QuestMarkPainter.hidden = hidden;
    }

    public static boolean hidden() {
        return hidden;
    }

    public static void submit(
        QuestMark mark,
        int entity,
        float eye,
        EntityRenderState state,
        PoseStack stack,
        SubmitNodeCollector collector,
        CameraRenderState camera
    ) {
        var cell = switch (mark) {
            case AVAILABLE -> 0;
            case REPEAT -> 1;
            case ACTIVE -> 2;
            case READY -> 3;
            case NONE -> -1;
        };
        // NONE maps to -1 and draws nothing.
        if (cell < 0) return;

        var time = state.ageInTicks;
        var bob = Mth.sin(time * 0.11F) * 0.06F;
        // Runs from 0 at 8 blocks to 1 at 32; e.g. at 20 blocks (20 - 8) / 24 = 0.5 gives a base
        // scale of 1.4 before pop and idle.
        var distance = Mth.clamp(((float)Math.sqrt(state.distanceToCameraSq) - 8) / 24, 0, 1);
        var scale = (1 + distance * 0.8F) * pop(ClientQuests.sinceChange(entity)) * idle(mark, time);

        stack.pushPose();
        stack.translate(0, roof(state, eye) + bob, 0);
        // Rotating after the translate turns the quad toward the camera about its anchor point.
        stack.rotate(camera.orientation);
        stack.scale(scale, scale, scale);
        collector.submitCustomGeometry(stack, RenderTypes.entityCutout(TEXTURE),
            (pose, consumer) -> quad(pose, consumer, cell)
        );
        stack.popPose();
    }

    private static float roof(EntityRenderState state, float eye) {
        var box = state.boundingBoxHeight + LIFT;
        // A NaN eye means there is no eye height, so LIFT above the box is used; otherwise the
        // mark sits GAP above the higher of box and eye.
        return Float.isNaN(eye) ? box : Math.max(state.boundingBoxHeight, eye) + GAP;
    }

    // Briefly enlarges a mark that changed within the last 450 ms.
    private static float pop(long age) {
        // Linear decay from 1.35 at age 0; e.g. 225 ms gives 1.175.
        return age >= 450L ? 1 : 1 + 0.35F * (1 - age / 450.0F);
    }

    private static float idle(QuestMark mark, float time) {
        return mark == QuestMark.READY ? 1 + 0.05F * Mth.sin(time * 0.2F) : 1;
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int cell) {
        // Each cell is a quarter of the texture width, e.g. cell 2 spans u 0.5 to 0.75; v is 1 at
        // the bottom and 0 at the top so the image stands upright.
        var u0 = cell / (float)CELLS;
        var u1 = (cell + 1) / (float)CELLS;
        var x0 = -WIDTH / 2;
        var x1 = WIDTH / 2;

        BrightVertex.put(pose, consumer, x0, 0, u0, 1);
        BrightVertex.put(pose, consumer, x1, 0, u1, 1);
        BrightVertex.put(pose, consumer, x1, HEIGHT, u1, 0);
        BrightVertex.put(pose, consumer, x0, HEIGHT, u0, 0);
    }
}

package me.welbevik.unbound.mc.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.jspecify.annotations.Nullable;

/**
 * Access to model parts by name: a humanoid model's fields, any other model's root children.
 */
public final class ModelParts {
    private ModelParts() {
    }

    /** The named part: a field for humanoid models, a child of the root for any other; null if unknown. */
    @Nullable
    public static ModelPart part(Model model, String name) {
        if (model instanceof HumanoidModel<?> humanoid) {
            // Only these fixed names resolve; any other name gives null.
            return switch (name) {
                case "head" -> humanoid.head;
                case "hat" -> humanoid.hat;
                case "body" -> humanoid.body;
                case "right_arm" -> humanoid.rightArm;
                case "left_arm" -> humanoid.leftArm;
                case "right_leg" -> humanoid.rightLeg;
                case "left_leg" -> humanoid.leftLeg;
                default -> null;
            };
        }
        ModelPart root = model.root();
        // getChild throws on an unknown name, so the name is checked first.
        return root.hasChild(name) ? root.getChild(name) : null;
    }

    /**
     * Applies the root part's transform; does nothing for humanoid models.
     */
    public static void rootPose(Model model, PoseStack pose) {
        if (!(model instanceof HumanoidModel<?>)) {
            // Changes the pose in place. Push and pop belong to the caller.
            model.root().translateAndRotate(pose);
        }
    }
}

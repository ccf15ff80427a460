package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Matrix helpers for {@code PoseStack} and the model-view matrix.
 */
public final class Poses {
	private Poses() {
	}

	/** The vanilla model-view matrix times a drawer's own matrix. */
	public static Matrix4f modelView(Matrix4fc pose) {
		// The vanilla matrix is copied so the shared stack is never changed. The drawer's pose is
		// applied to vertices first.
		return new Matrix4f(RenderSystem.getModelViewStack()).mul(pose);
	}

	public static void rotate(PoseStack stack, Quaternionfc rotation) {
		stack.mulPose(new Quaternionf(rotation));
	}

	public static void degrees(PoseStack stack, Axis axis, float degrees) {
		stack.mulPose(axis.rotationDegrees(degrees));
	}

	public static void radians(PoseStack stack, Axis axis, float radians) {
		stack.mulPose(axis.rotation(radians));
	}

	/**
	 * A reusable stack that copies a pose, then moves and scales it, so a drawer can
	 * place a mesh without a new stack per draw.
	 */
	public static final class Moved {
		private final PoseStack stack = new PoseStack();

		/**
		 * @return the last pose of the moved stack, to transform the mesh's positions and
		 * normals by
		 */
		public PoseStack.Pose of(PoseStack.Pose pose, float x, float y, float z, float scale) {
			var moved = stack.last();
			// The single top pose is overwritten instead of pushed, so the stack never grows
			// across calls.
			moved.pose().set(pose.pose());
			moved.normal().set(pose.normal());
			// Translating before scaling keeps the offset in unscaled units.
			stack.translate(x, y, z);

			if (scale != 1) {
				stack.scale(scale, scale, scale);
			}

			// The same Pose is returned every call, so it must be used before the next call to
			// of().
			return stack.last();
		}
	}
}

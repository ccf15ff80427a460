// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a real stack of pose and normal matrices.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import com.mojang.math.Transformation;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose());
    }

    public void pushPose() {
        Pose copy = new Pose();
        copy.set(last());
        poses.addLast(copy);
    }

    /**
     * Popping the root pose here leaves the stack empty and only a later last() throws, while
     * Minecraft's PoseStack throws on that pop itself.
     */
    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        last().translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public void mulPose(Transformation transformation) {
        last().mulPose(transformation.getMatrix());
    }

    public void rotate(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void rotate(Axis axis, float radians) {
        last().rotate(axis.rotation(radians));
    }

    public void rotateDegrees(Axis axis, float degrees) {
        last().rotate(axis.rotationDegrees(degrees));
    }

    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();

        public Pose() {
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (x == y && y == z) {
                if (x < 0.0F) {
                    normal.scale(-1.0F);
                }
                return;
            }
            normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
            float cube = (float) Math.cbrt(Math.abs(normal.determinant()));
            if (cube != 0.0F) {
                normal.scale(1.0F / cube);
            }
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void mulPose(Matrix4fc matrix) {
            pose.mul(matrix);
            normal.mul(new Matrix3f(new Matrix4f(matrix).normal()));
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }
    }
}

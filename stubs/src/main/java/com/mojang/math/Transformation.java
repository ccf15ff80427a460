// Stand-in for Minecraft's com.mojang.math.Transformation: a translation, two rotations and a scale, with their matrix.
package com.mojang.math;

import com.mojang.serialization.Codec;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class Transformation {
    private final Matrix4f matrix;
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(@Nullable Matrix4fc matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
        this.translation = this.matrix.getTranslation(new Vector3f());
        this.scale = this.matrix.getScale(new Vector3f());
        this.leftRotation = this.matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        this.rightRotation = new Quaternionf();
    }

    public Transformation(@Nullable Vector3fc translation, @Nullable Quaternionfc leftRotation,
                          @Nullable Vector3fc scale, @Nullable Quaternionfc rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1.0F) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
        this.matrix = new Matrix4f().translation(this.translation).rotate(this.leftRotation)
                .scale(this.scale).rotate(this.rightRotation);
    }

    public static Transformation identity() {
        return new Transformation(new Matrix4f());
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }

    public Vector3fc translation() {
        return translation;
    }

    public Quaternionfc leftRotation() {
        return leftRotation;
    }

    public Vector3fc scale() {
        return scale;
    }

    public Quaternionfc rightRotation() {
        return rightRotation;
    }
}

// Stand-in for Minecraft's com.mojang.math.Transformation: a translation, two rotations and a scale, with their matrix.
package com.mojang.math;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class Transformation {
    private static final Codec<Vector3f> VECTOR = floats(3).xmap(
            list -> new Vector3f(list.get(0), list.get(1), list.get(2)), v -> List.of(v.x, v.y, v.z));
    private static final Codec<Quaternionf> QUATERNION = floats(4).xmap(
            list -> new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)),
            q -> List.of(q.x, q.y, q.z, q.w));
    public static final Codec<Transformation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            VECTOR.fieldOf("translation").forGetter(t -> t.translation),
            QUATERNION.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VECTOR.fieldOf("scale").forGetter(t -> t.scale),
            QUATERNION.fieldOf("right_rotation").forGetter(t -> t.rightRotation)
    ).apply(instance, Transformation::new));
    private static final Codec<Matrix4f> MATRIX = floats(16).xmap(list -> {
        float[] values = new float[16];
        for (int i = 0; i < 16; i++) values[i] = list.get(i);
        return new Matrix4f().setTransposed(values);
    }, matrix -> {
        float[] values = new Matrix4f(matrix).transpose().get(new float[16]);
        Float[] boxed = new Float[16];
        for (int i = 0; i < 16; i++) boxed[i] = values[i];
        return List.of(boxed);
    });
    public static final Codec<Transformation> EXTENDED_CODEC = Codec.either(CODEC, MATRIX).xmap(
            either -> either.map(t -> t, Transformation::new), t -> Either.left(t));

    private final Matrix4f matrix;
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(@Nullable Matrix4fc matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
        this.translation = this.matrix.getTranslation(new Vector3f());
        this.scale = this.matrix.getScale(new Vector3f());
        // The rotation comes from the matrix with its scale divided out, and the right rotation
        // stays the identity. Minecraft instead splits the matrix by singular value decomposition
        // into a left rotation, a scale and a right rotation. A sheared matrix, or a matrix that
        // scales unevenly along rotated axes, therefore gives different parts here than in the
        // game.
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

    private static Codec<List<Float>> floats(int size) {
        return Codec.FLOAT.listOf().flatXmap(
                list -> list.size() == size ? DataResult.success(list)
                        : DataResult.error(() -> "Expected " + size + " numbers, got " + list.size()),
                list -> list.size() == size ? DataResult.success(list)
                        : DataResult.error(() -> "Expected " + size + " numbers, got " + list.size()));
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

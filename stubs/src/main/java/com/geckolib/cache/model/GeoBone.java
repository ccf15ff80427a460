// Stand-in for GeckoLib's com.geckolib.cache.model.GeoBone: a named bone of a baked model with its pivot, rest rotation and children.
package com.geckolib.cache.model;

import com.geckolib.animation.state.BoneSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class GeoBone {
    private final @Nullable GeoBone parent;
    private final String name;
    private final float pivotX, pivotY, pivotZ;
    private final float baseRotX, baseRotY, baseRotZ;
    private final List<GeoBone> children = new ArrayList<>();
    public @Nullable BoneSnapshot frameSnapshot;

    public GeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
            float baseRotX, float baseRotY, float baseRotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.baseRotX = baseRotX;
        this.baseRotY = baseRotY;
        this.baseRotZ = baseRotZ;
        if (parent != null) parent.children.add(this);
    }

    public @Nullable GeoBone parent() {
        return parent;
    }

    public String name() {
        return name;
    }

    public List<GeoBone> children() {
        return Collections.unmodifiableList(children);
    }

    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }

    public float baseRotX() {
        return baseRotX;
    }

    public float baseRotY() {
        return baseRotY;
    }

    public float baseRotZ() {
        return baseRotZ;
    }
}

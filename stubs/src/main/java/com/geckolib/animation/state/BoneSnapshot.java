// Stand-in for GeckoLib's com.geckolib.animation.state.BoneSnapshot: a bone's pose for one frame, changed before drawing.
package com.geckolib.animation.state;

public class BoneSnapshot {
    private float rotX, rotY, rotZ;
    private float translateX, translateY, translateZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean skipRender;
    private boolean skipChildrenRender;

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public BoneSnapshot setRotX(float rotX) {
        this.rotX = rotX;
        return this;
    }

    public BoneSnapshot setRotY(float rotY) {
        this.rotY = rotY;
        return this;
    }

    public BoneSnapshot setRotZ(float rotZ) {
        this.rotZ = rotZ;
        return this;
    }

    public float getTranslateY() {
        return translateY;
    }

    public float getTranslateZ() {
        return translateZ;
    }

    public BoneSnapshot setTranslateX(float translateX) {
        this.translateX = translateX;
        return this;
    }

    public BoneSnapshot setTranslateY(float translateY) {
        this.translateY = translateY;
        return this;
    }

    public BoneSnapshot setTranslateZ(float translateZ) {
        this.translateZ = translateZ;
        return this;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public BoneSnapshot setScale(float x, float y, float z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
        return this;
    }

    /**
     * Neither skip flag is read back here, while GeckoLib's renderer hides the bone or its
     * children when one is set.
     */
    public BoneSnapshot skipRender(boolean skip) {
        this.skipRender = skip;
        return this;
    }

    public BoneSnapshot skipChildrenRender(boolean skip) {
        this.skipChildrenRender = skip;
        return this;
    }
}

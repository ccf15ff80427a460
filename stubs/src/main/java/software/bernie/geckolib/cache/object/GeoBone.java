// Stand-in for older GeckoLib's software.bernie.geckolib.cache.object.GeoBone: a bone with its current position, rotation, scale and visibility.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class GeoBone {
    private final @Nullable GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float posX, posY, posZ;
    private float rotX, rotY, rotZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private boolean childrenHidden;

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        // A new bone adds itself to its parent's child list here; in GeckoLib the model baker adds
        // child bones, not the constructor.
        if (parent != null) parent.children.add(this);
    }

    public String getName() {
        return name;
    }

    public @Nullable GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void updatePosition(float posX, float posY, float posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void updateRotation(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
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

    public void updateScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Hiding a bone here leaves childrenHidden as it was, while GeckoLib's setHidden also sets its
     * children hidden.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidingChildren() {
        return childrenHidden;
    }

    public void setChildrenHidden(boolean childrenHidden) {
        this.childrenHidden = childrenHidden;
    }
}

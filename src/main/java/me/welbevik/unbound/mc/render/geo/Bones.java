/*
 * Indexes every bone of a baked GeckoLib model by name and lets callers hide, scale, turn and move
 * bones by name. Each bone's original state is recorded the first time it is edited, so restore()
 * can put everything back. begin() must be called with the model before any edits, and it rebuilds
 * the name index only when a different model object arrives. Edits go through at(), which takes
 * the snapshot, while reads go through peek(), which does not. restore() replays the snapshots
 * newest first and clears them, so the next round of edits snapshots again.
 */
package me.welbevik.unbound.mc.render.geo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public final class Bones {

    /**
     * Snapshot of one bone's hidden flags, scale, rotation and position as they were before its
     * first edit.
     */
    private record Kept(
            GeoBone bone,
            boolean hidden,
            boolean childrenHidden,
            float sx, float sy, float sz,
            float rx, float ry, float rz,
            float px, float py, float pz
    ) {}

    private final List<Kept> kept = new ArrayList<>();
    /**
     * Identity set of bones that already have a snapshot, so each bone object is recorded once per
     * round no matter how many edits it gets.
     */
    private final Set<GeoBone> touched = Collections.newSetFromMap(new IdentityHashMap<>());

    private @Nullable BakedGeoModel model;
    /**
     * Empty until begin() runs, so before then every lookup misses and every edit is a no-op.
     */
    private Map<String, GeoBone> lookup = Map.of();

    /**
     * Threshold below which a scale axis counts as zero for hideShrunk(), so a scale of 0.00005 is
     * treated as fully shrunk.
     */
    private static final float ZERO = 0.0001f;


    Bones() {
    }

    void begin(BakedGeoModel baked) {
        // Compares by reference, so passing the same model again keeps the existing index without
        // walking the tree.
        if (model != baked) {
            Map<String, GeoBone> fresh = new HashMap<>();
            collect(baked.topLevelBones(), fresh);
            lookup = fresh;
        }
        model = baked;
    }

    /**
     * Walks the tree depth first. If two bones share a name, the one visited later overwrites the
     * earlier entry.
     */
    private static void collect(List<GeoBone> bones, Map<String, GeoBone> into) {
        for (GeoBone bone : bones) {
            into.put(bone.getName(), bone);
            collect(bone.getChildBones(), into);
        }
    }

    void restore() {
        // Walks newest first. Each bone appears at most once in kept, because at() only adds an
        // entry when touched.add succeeds.
        for (int i = kept.size() - 1; i >= 0; i--) {
            Kept s = kept.get(i);
            GeoBone bone = s.bone();
            bone.setHidden(s.hidden());
            bone.setChildrenHidden(s.childrenHidden());
            bone.updateScale(s.sx(), s.sy(), s.sz());
            bone.updateRotation(s.rx(), s.ry(), s.rz());
            bone.updatePosition(s.px(), s.py(), s.pz());
        }
        kept.clear();
        // Clearing touched lets the next edit of the same bone take a fresh snapshot.
        touched.clear();
    }

    // Remembers the bone's original state the first time it is changed, so restore() can undo it.
    private @Nullable GeoBone at(String name) {
        GeoBone bone = lookup.get(name);
        if (bone != null && touched.add(bone)) {
            kept.add(new Kept(bone,
                    bone.isHidden(), bone.isHidingChildren(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(),
                    bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getPosX(), bone.getPosY(), bone.getPosZ()));
        }
        return bone;
    }

    /**
     * Looks up without snapshotting, so reading a value never marks the bone as changed.
     */
    private @Nullable GeoBone peek(String name) {
        return lookup.get(name);
    }


    public BakedGeoModel model() {
        return model;
    }

    /**
     * Returns the key view of the current index. A later begin() with another model swaps in a new
     * map, and a view taken earlier keeps the old names.
     */
    public Collection<String> names() {
        return lookup.keySet();
    }

    public boolean has(String name) {
        return lookup.containsKey(name);
    }

    /**
     * Lists the named bone first, then each parent up to the root. For example, hand under arm
     * under body gives [hand, arm, body]. An unknown name gives an empty list.
     */
    public List<String> lineage(String name) {
        List<String> path = new ArrayList<>();
        GeoBone bone = lookup.get(name);
        while (bone != null) {
            path.add(bone.getName());
            bone = bone.getParent();
        }
        return path;
    }

    public void hide(String name) {
        hide(name, true);
    }

    /**
     * Sets both the bone's own flag and its children flag, so hiding also hides everything below
     * it.
     */
    public void hide(String name, boolean hidden) {
        GeoBone bone = at(name);
        if (bone != null) {
            bone.setHidden(hidden);
            bone.setChildrenHidden(hidden);
        }
    }

    /**
     * Hides only this bone. The children flag read before setHidden is applied again afterwards,
     * so it stays as it was.
     */
    public void hideOwn(String name) {
        GeoBone bone = at(name);
        if (bone != null) {
            boolean childrenHidden = bone.isHidingChildren();
            bone.setHidden(true);
            bone.setChildrenHidden(childrenHidden);
        }
    }

    /**
     * Multiplies the current scale. A bone at 2 scaled by 0.5 ends at 1 on each axis. For an
     * unknown name the reads return 1, and setScale then does nothing.
     */
    public void scale(String name, float factor) {
        setScale(name, scaleX(name) * factor, scaleY(name) * factor, scaleZ(name) * factor);
    }

    public void setScale(String name, float sx, float sy, float sz) {
        GeoBone bone = at(name);
        if (bone != null) {
            bone.updateScale(sx, sy, sz);
        }
    }

    public void turn(String name, float dx, float dy) {
        turn(name, dx, dy, 0f);
    }

    /**
     * Adds to the current rotation. A bone at rotY 0.3 turned by dy 0.2 ends at 0.5.
     */
    public void turn(String name, float dx, float dy, float dz) {
        setRotation(name, rotX(name) + dx, rotY(name) + dy, rotZ(name) + dz);
    }

    public void setRotation(String name, float x, float y, float z) {
        GeoBone bone = at(name);
        if (bone != null) {
            bone.updateRotation(x, y, z);
        }
    }

    /**
     * Offsets the current position rather than setting it.
     */
    public void move(String name, float dx, float dy, float dz) {
        GeoBone bone = at(name);
        if (bone != null) {
            bone.updatePosition(bone.getPosX() + dx, bone.getPosY() + dy, bone.getPosZ() + dz);
        }
    }


    /**
     * Sets the X position absolutely and leaves Y and Z untouched.
     */
    public void setMoveX(String name, float p) {
        GeoBone bone = at(name);
        if (bone != null) {
            bone.setPosX(p);
        }
    }

    /**
     * An unknown bone reads as scale 1, the neutral value, so scale() on a missing name multiplies
     * nothing meaningful.
     */
    public float scaleX(String name) {
        GeoBone bone = peek(name);
        return bone == null ? 1f : bone.getScaleX();
    }

    public float scaleY(String name) {
        GeoBone bone = peek(name);
        return bone == null ? 1f : bone.getScaleY();
    }

    public float scaleZ(String name) {
        GeoBone bone = peek(name);
        return bone == null ? 1f : bone.getScaleZ();
    }

    /**
     * An unknown bone reads as rotation 0, so turn() on a missing name only adds its deltas to
     * zero before the no-op set.
     */
    public float rotX(String name) {
        GeoBone bone = peek(name);
        return bone == null ? 0f : bone.getRotX();
    }

    public float rotY(String name) {
        GeoBone bone = peek(name);
        return bone == null ? 0f : bone.getRotY();
    }

    public float rotZ(String name) {
        GeoBone bone = peek(name);
        return bone == null ? 0f : bone.getRotZ();
    }

    /**
     * Walks model directly, so begin() must have run first.
     */
    public void hideShrunk() {
        for (GeoBone bone : model.topLevelBones()) {
            hideShrunk(bone);
        }
    }

    /**
     * A bone counts as shrunk only when all three axes are below ZERO. Scale (0, 0.00005, 0) is
     * hidden, while (0, 1, 0) is not. The walk stops at a hidden bone because hide() already hides
     * its children.
     */
    private void hideShrunk(GeoBone bone) {
        if (Math.abs(bone.getScaleX()) < ZERO
                && Math.abs(bone.getScaleY()) < ZERO
                && Math.abs(bone.getScaleZ()) < ZERO) {
            hide(bone.getName());
            return;
        }
        for (GeoBone child : bone.getChildBones()) {
            hideShrunk(child);
        }
    }
}

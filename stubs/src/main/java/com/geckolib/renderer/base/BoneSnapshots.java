// Stand-in for GeckoLib's com.geckolib.renderer.base.BoneSnapshots: one frame's bone snapshots, by bone name.
package com.geckolib.renderer.base;

import com.geckolib.animation.state.BoneSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class BoneSnapshots {
    /**
     * Nothing fills this map here, so lookups always come back empty, unlike GeckoLib's.
     */
    private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

    public Optional<BoneSnapshot> get(String boneName) {
        return Optional.ofNullable(snapshots.get(boneName));
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> consumer) {
        BoneSnapshot snapshot = snapshots.get(boneName);
        if (snapshot != null) consumer.accept(snapshot);
    }
}

package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;

/**
 * Shows a ship being assembled part by part while its assembly progress rises: each
 * {@code part_N} bone appears in turn, drops in from above while growing past its full size and
 * settling back, and the {@code light_*} bones stay hidden until the hull is nearly complete.
 */
public final class ShipAssemblyLayer extends GeoRenderLayer {

    public static final DataTicket<Float> ASSEMBLY = DataTicket.create(ModCommon.id("ship_assembly").toString(),
        Float.class);

    private static final int PARTS = 6;
    /** The span of assembly progress shared out between the parts. */
    private static final float START = 0.04f;
    private static final float END = 0.86f;

    public ShipAssemblyLayer(final GeoRenderer renderer) {
        super(renderer);
    }

    /**
     * Progress of {@code part_N} in {@code [0,1]} for the given assembly progress; {@code 0}
     * means still hidden.
     */
    public static float part(final float assembly, final int index) {
        // (0.86 - 0.04) / 6, about 0.137 of progress per part.
        final float window = (END - START) / PARTS;
        // Part 0 begins at 0.04, part 1 at about 0.166 and part 5 at about 0.669.
        final float begins = START + index * window * 0.92f; // a sliver of overlap between parts
        // Each part takes about 0.171 of progress, so part 0 is complete at about 0.211 and part 5
        // at about 0.840, just before END.
        return Mth.clamp((assembly - begins) / (window * 1.25f), 0f, 1f);
    }

    public void preRender(final RenderPassInfo info, final SubmitNodeCollector collector) {
        // A missing or non-Float value counts as fully assembled.
        final float assembly = info.getOrDefaultGeckolibData(ASSEMBLY, 1.0f) instanceof Float value ? value : 1f;
        // No updater is added, so every part and light bone renders as usual.
        if (assembly >= 1f) {
            return; // fully assembled
        }
        info.addBoneUpdater((data, snapshots) -> {
            // Lights stay off until the assembly reaches the end of the part span.
            if (assembly < END) {
                for (final String name : data.model().boneLookup().get().keySet()) {
                    if (name.startsWith("light_")) {
                        snapshots.ifPresent(name, snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
                    }
                }
            }
            for (int index = 0; index < PARTS; index++) {
                final float p = part(assembly, index);
                // A part at 0 is hidden together with its children.
                final boolean hidden = p <= 0f;
                snapshots.ifPresent("part_" + index, snapshot -> {
                    snapshot.skipRender(hidden).skipChildrenRender(hidden);
                    // A finished part keeps its normal transform.
                    if (hidden || p >= 1f) {
                        return;
                    }
                    // Grows from 15% to 106% of its size, then settles back to 100%, while
                    // dropping from above into place.
                    final float scale = p < 0.7f
                        ? Mth.lerp(p / 0.7f, 0.15f, 1.06f)
                        : Mth.lerp((p - 0.7f) / 0.3f, 1.06f, 1.0f);
                    // The drop is (1 - p)² × 14 model units: 14 at p = 0, 3.5 at p = 0.5 and 0 at
                    // p = 1.
                    snapshot.setScale(scale, scale, scale)
                        .setTranslateY(snapshot.getTranslateY() + (1f - p) * (1f - p) * 14f);
                });
            }
        });
    }
}

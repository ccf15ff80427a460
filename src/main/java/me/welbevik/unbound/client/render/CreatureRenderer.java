package me.welbevik.unbound.client.render;

import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.boss.BossCreature;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Renders a creature with its kind's model ({@link CreatureModel}), its emissive areas glowing.
 *
 * <p>A boss also carries its {@link BossLook}: the phase's skin, and the parts the phase hides,
 * grows in or shrinks away.
 */
public class CreatureRenderer extends GeoEntityRenderer<Creature, EntityRenderState> {
    public CreatureRenderer(EntityRendererProvider.Context context, CreatureKind kind) {
        super(context, new CreatureModel<>(kind));
        // The shadow covers the kind's footprint at its scale: a 1.2 wide kind at scale 1 casts 0.6.
        this.shadowRadius = kind.width() * kind.scale() * 0.5F;
        withRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void addRenderData(Creature creature, @Nullable Void renderData,
                              EntityRenderState state, float partialTick) {
        super.addRenderData(creature, renderData, state, partialTick);
        if (creature instanceof BossCreature boss) {
            ((GeoRenderState) state).addGeckolibData(BossLook.TICKET, BossLook.of(boss, partialTick));
        }
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<EntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(renderPassInfo, snapshots);
        BossLook look = renderPassInfo.getGeckolibData(BossLook.TICKET);
        if (look == null) return;
        for (String name : look.hidden()) {
            snapshots.ifPresent(name, b -> b.skipRender(true).skipChildrenRender(true));
        }
        // Parts of a new phase grow in, parts of the old one shrink away; at 0 they are gone.
        scale(snapshots, look.growing(), look.grow());
        scale(snapshots, look.shrinking(), look.shrink());
    }

    private static void scale(BoneSnapshots snapshots, Iterable<String> bones, float factor) {
        if (factor == 1.0F) return;
        for (String name : bones) {
            snapshots.ifPresent(name, b -> {
                if (factor <= 0.0F) b.skipRender(true).skipChildrenRender(true);
                else b.setScale(b.getScaleX() * factor, b.getScaleY() * factor, b.getScaleZ() * factor);
            });
        }
    }
}

/*
 * Draws a native creature through GeckoLib: addRenderData copies the native's skin texture, job,
 * outfit texture and quest mark into the render state once per frame, and every later step reads
 * them back from that state. The skin-glow, outfit and outfit-glow layers choose their textures
 * from the recorded outfit. adjustModelBonesForRender hides outfit bones that the job does not use
 * and turns the head. submit draws the quest mark above the head when one was recorded.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.quest.QuestMarkPainter;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.natives.NativeSpecies;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.natives.quest.QuestMark;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Renders a species-specific native.
 */
public final class NativeRenderer extends CreatureRenderer {
    /**
     * Set for every native; submit and adjustModelBonesForRender read the job back from here.
     */
    private static final DataTicket<String> JOB
            = DataTicket.create(ModCommon.id("native_job").toString(), String.class);
    /**
     * Set only when the species dresses the native's job; a null value is what makes the outfit
     * layers fall back or skip.
     */
    private static final DataTicket<Identifier> OUTFIT
            = DataTicket.create(ModCommon.id("native_outfit").toString(), Identifier.class);
    /**
     * The quest mark the native wears.
     */
    private static final DataTicket<QuestMark> QUEST_MARK
            = DataTicket.create(ModCommon.id("native_quest_mark").toString(), QuestMark.class);
    /**
     * The native whose mark this is.
     */
    private static final DataTicket<Integer> ENTITY
            = DataTicket.create(ModCommon.id("native_entity").toString(), Integer.class);

    private final CreatureKind kind;
    private final NativeSpecies species;
    /**
     * Immutable and fixed at construction; getRenderLayers hands back this same list every time.
     */
    private final List layers;

    public NativeRenderer(EntityRendererProvider.Context context,
                          CreatureKind kind, NativeSpecies species) {
        super(context, kind);
        this.kind = kind;
        this.species = species;
        this.layers = List.of(
                new SkinGlow(this),
                new Outfit(this),
                new OutfitGlowLayer(this),
                new HiddenBonesLayer(this));
    }

    public List getRenderLayers() {
        return this.layers;
    }

    @Override
    public void addRenderData(Creature creature, @Nullable Void renderData,
                              EntityRenderState state, float partialTick) {
        super.addRenderData(creature, renderData, state, partialTick);

        if (creature instanceof NativeCreature native1) {
            var geoState = (GeoRenderState) state;

            int skin = native1.skin();
            // A skin index of 0, or one past the end of the species' skin list, leaves
            // CreatureModel.SKIN unset here.
            if (skin > 0 && skin < this.species.skins().size()) {
                // For example, skin 2 of kind "k" whose third skin name is "b" gives
                // "textures/creature/skin/k_b.png".
                geoState.addGeckolibData(CreatureModel.SKIN, ModCommon.id(
                        "textures/creature/skin/"
                                + this.kind.id() + "_" + this.species.skins().get(skin) + ".png"));
            }

            String job = native1.job();
            geoState.addGeckolibData(JOB, job);

            // When marks are hidden, neither QUEST_MARK nor ENTITY is recorded, so submit finds
            // nulls and paints nothing.
            if (!QuestMarkPainter.hidden()) {
                geoState.addGeckolibData(QUEST_MARK, ClientQuests.mark(native1.getId()));
                geoState.addGeckolibData(ENTITY, native1.getId());
            }

            if (this.species.dressed(job)) {
                geoState.addGeckolibData(OUTFIT, ModCommon.id(
                        "textures/creature/outfit/" + this.kind.id() + "_" + job + ".png"));
            }
        }
    }

    @Override
    public void submit(EntityRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
        super.submit(state, poseStack, collector, cameraRenderState);

        var mark = ((GeoRenderState) state).getGeckolibData(QUEST_MARK);
        var entity = ((GeoRenderState) state).getGeckolibData(ENTITY);
        // Both values must be present and the mark must not be NONE before anything is painted.
        if (mark != null && mark != QuestMark.NONE && entity != null) {
            // The mark's height depends on the species and the job, because different outfits
            // change the head position.
            float headTop = QuestBook.headTop(this.species.id(),
                    ((GeoRenderState) state).getGeckolibData(JOB));
            QuestMarkPainter.submit(mark, entity, headTop,
                    state, poseStack, collector, cameraRenderState);
        }
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo renderPassInfo, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(renderPassInfo, snapshots);

        if (!(renderPassInfo.renderState() instanceof GeoRenderState geoState)) return;

        // cloth is tied to the job, not to the garment
        String job = geoState.getGeckolibData(JOB);
        // A missing job, or one with no outfit entry, yields the empty set, so every outfit bone
        // is hidden along with its children.
        var bones = job == null ? Set.<String>of()
                : this.species.outfits().getOrDefault(job, Set.of());
        for (String name : this.species.outfitBones()) {
            if (!bones.contains(name)) {
                snapshots.ifPresent(name, b -> b.skipRender(true).skipChildrenRender(true));
            }
        }

        if (renderPassInfo.renderState() instanceof LivingEntityRenderState living) {
            // the head turns to where the creature looks
            float yaw = Mth.clamp(living.yRot, -70, 70) * Mth.DEG_TO_RAD;
            // Each angle is clamped before it is converted. For example, a yRot of 90 becomes 70
            // degrees, about 1.22 radians, and this is added on top of the head bone's current
            // rotation.
            float pitch = Mth.clamp(living.xRot, -40, 40) * Mth.DEG_TO_RAD;
            snapshots.ifPresent(this.species.head(), b -> b
                    .setRotY(b.getRotY() + yaw)
                    .setRotX(b.getRotX() + pitch));
        }
    }

    private static @Nullable Identifier outfit(GeoRenderState state) {
        return state.getGeckolibData(OUTFIT);
    }

    /**
     * The skin texture lets its emissive areas glow.
     *
     * <p>Where an outfit is worn, the parts it covers are masked out of the glow.
     */
    private static final class SkinGlow extends AutoGlowingGeoLayer {
        SkinGlow(NativeRenderer renderer) {
            super(renderer);
        }

        @Override
        protected Identifier getTextureResource(GeoRenderState state) {
            var glow = super.getTextureResource(state);
            var outfit = outfit(state);
            // When an outfit is worn, the glow texture is swapped for a copy with the covered
            // pixels cleared, so the skin cannot shine through the clothes.
            return outfit == null ? glow : OutfitGlow.masked(glow, outfit);
        }
    }

    /**
     * Draws the native's clothes.
     */
    private static final class Outfit extends TextureLayerGeoLayer {
        Outfit(NativeRenderer renderer) {
            // This texture is only a fallback id; without an outfit the layer gets a null render
            // type.
            super(renderer, ModCommon.id("textures/creature/outfit/none.png"));
        }

        protected Identifier getTextureResource(GeoRenderState state) {
            var outfit = outfit(state);
            // When no outfit was recorded, the placeholder is returned only so the method never
            // yields null.
            return outfit == null ? this.texture : outfit;
        }

        @Override
        protected @Nullable RenderType getRenderType(GeoRenderState state) {
            // A null render type here is how this layer is left out for unclothed natives.
            return outfit(state) == null ? null : super.getRenderType(state);
        }
    }

    /**
     * Lets the clothes' emissive parts glow.
     */
    private static final class OutfitGlowLayer extends AutoGlowingGeoLayer {
        OutfitGlowLayer(NativeRenderer renderer) {
            super(renderer);
        }

        @Override
        protected Identifier getTextureResource(GeoRenderState state) {
            var outfit = outfit(state);
            // The glow texture is the emissive counterpart GeckoLib derives from the outfit id,
            // not the skin's glow.
            return outfit == null ? super.getTextureResource(state) : RenderUtil.getEmissiveResource(outfit);
        }

        @Override
        protected @Nullable RenderType getRenderType(GeoRenderState state) {
            // Without an outfit this layer is skipped, because SkinGlow already covers the skin's
            // glow.
            return outfit(state) == null ? null : super.getRenderType(state);
        }
    }
}

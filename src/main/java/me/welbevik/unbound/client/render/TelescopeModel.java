package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.telescope.TelescopeBlockEntity;
import me.welbevik.unbound.block.telescope.TelescopeStructure;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Telescope geometry, texture and animations, switching to the assembled variant when the tier
 * has a structure and the block entity is assembled. Also feeds the render state with the
 * assembly flag, the eye count and the aim target.
 */
public class TelescopeModel<T extends GeoAnimatable> extends GeoModel<T> {
    /** Whether the telescope is assembled. */
    public static final DataTicket<Boolean> WHOLE = DataTicket.create(ModCommon.id("telescope_whole").toString(), Boolean.class);

    /** The block entity's eye count. */
    public static final DataTicket<Integer> EYES = DataTicket.create(ModCommon.id("telescope_eyes").toString(), Integer.class);

    private record Look(
            Identifier model,
            Identifier texture,
            Identifier animations
    ) {
        /** Builds the model, texture and animation ids from one name. */
        static Look of(String name) {
            // Model and animation share the path telescope/<name>. The texture is
            // textures/telescope/<name>.png, so "refractor" yields telescope/refractor and
            // textures/telescope/refractor.png.
            return new Look(ModCommon.id("telescope/" + name),
                    ModCommon.id("textures/telescope/" + name + ".png"),
                    ModCommon.id("telescope/" + name));
        }
    }

    private final Look alone;
    @Nullable
    private final Look whole;

    public TelescopeModel(TelescopeTier tier) {
        this.alone = Look.of(tier.id());
        // Null when the tier has no structure. look() then falls back to the single-block variant
        // even for an assembled telescope.
        this.whole = TelescopeStructure.of(tier) == null
                ? null : Look.of(tier.id() + "_assembled");
    }

    /** Model id for the given assembled state. */
    public Identifier model(boolean assembled) {
        return this.look(assembled).model();
    }

    private Look look(boolean assembled) {
        // The assembled variant is chosen only when both the flag is set and the tier has one.
        return assembled && this.whole != null ? this.whole : this.alone;
    }

    @Override
    public void addAdditionalStateData(T animatable, @Nullable Object relatedObject, GeoRenderState renderState) {
        // Any animatable other than a telescope block entity reports not assembled.
        renderState.addGeckolibData(WHOLE, animatable instanceof TelescopeBlockEntity scope && scope.assembled());
        // anything that is not a telescope block entity carries no eyes
        renderState.addGeckolibData(EYES, animatable instanceof TelescopeBlockEntity scope ? scope.eyes() : 0);

        if (animatable instanceof TelescopeBlockEntity scope) {
            // Only block entities get an aim target. Without it, TelescopeAimLayer leaves the
            // bones to the animation.
            renderState.addGeckolibData(TelescopeAimLayer.AIM, TelescopeAimLayer.target(scope));
        }
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        // Boolean.TRUE.equals treats a missing or null flag as not assembled.
        return this.look(Boolean.TRUE.equals(renderState.getOrDefaultGeckolibData(WHOLE, false))).model();
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return this.look(Boolean.TRUE.equals(renderState.getOrDefaultGeckolibData(WHOLE, false))).texture();
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        // Animations are picked from the animatable rather than the render state. Both read
        // assembled(), so they agree with the geometry chosen from WHOLE.
        return this.look(animatable instanceof TelescopeBlockEntity scope && scope.assembled()).animations();
    }
}

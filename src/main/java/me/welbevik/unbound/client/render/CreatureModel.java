package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.CreatureKind;

import net.minecraft.resources.Identifier;

/** Maps a {@link CreatureKind} to its model, animation, and texture resources. */
public class CreatureModel<T extends GeoAnimatable> extends GeoModel<T> {
    /**
     * Per-instance replacement for the kind's default skin. A texture from the
     * {@link BossLook} ticket takes precedence over it.
     */
    public static final DataTicket<Identifier> SKIN = DataTicket.create(
            ModCommon.id("creature_skin").toString(), Identifier.class);

    private final Identifier model;
    private final Identifier texture;

    public CreatureModel(CreatureKind kind) {
        // The model id has no extension and is reused for animations; the texture path adds
        // textures/ and .png.
        this.model = ModCommon.id("creature/" + kind.id());
        this.texture = ModCommon.id("textures/creature/" + kind.id() + ".png");
    }

    @Override
    public Identifier getModelResource(GeoRenderState state) {
        return model;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        // Texture precedence: a BossLook texture, then the per-instance SKIN, then the kind's
        // default.
        BossLook look = state.getGeckolibData(BossLook.TICKET);
        if (look != null && look.texture() != null) return look.texture();
        Identifier skin = state.getGeckolibData(SKIN);
        return skin != null ? skin : texture;
    }

    public Identifier getAnimationResource(T animatable) {
        return model;
    }
}

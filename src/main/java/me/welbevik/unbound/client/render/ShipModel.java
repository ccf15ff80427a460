package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Resolves model, texture and animation resources from the ship's form. */
public class ShipModel<T extends GeoAnimatable> extends GeoModel<T> {

	/** The form whose model and texture are drawn. */
	public static final DataTicket<String> FORM = DataTicket.create(ModCommon.id("ship_form").toString(), String.class);

	/** Roll and pitch of the hull. */
	public static final DataTicket<Float> ROLL = DataTicket.create(ModCommon.id("ship_roll").toString(), Float.class);
	public static final DataTicket<Float> PITCH = DataTicket.create(ModCommon.id("ship_pitch").toString(), Float.class);
	public static final DataTicket<Float> MIDDLE = DataTicket.create(ModCommon.id("ship_middle").toString(),
		Float.class);

	private final String fixed;

	/** {@code fixed} is the form used when neither the render state nor the animatable names one. */
	public ShipModel(final String fixed) {
		this.fixed = fixed;
	}

	private String form(final GeoRenderState state) {
		// The fixed form is used when the render state carries no form.
		return state.getOrDefaultGeckolibData(FORM, fixed);
	}

	public void addAdditionalStateData(
		final T animatable,
		@Nullable final Object relatedObject,
		final GeoRenderState state
	) {
		if (animatable instanceof ShipEntity ship) {
			// Only ShipEntity animatables set the form; any other animatable draws the fixed form.
			state.addGeckolibData(FORM, ship.form().id());
		}
	}

	@Override
	public Identifier getModelResource(final GeoRenderState state) {
		// Model and texture share the form name: ship/<form> and textures/ship/<form>.png.
		return ModCommon.id("ship/" + form(state));
	}

	public Identifier getTextureResource(final GeoRenderState state) {
		return ModCommon.id("textures/ship/" + form(state) + ".png");
	}

	public Identifier getAnimationResource(final T animatable) {
		// The animation comes from the animatable, not the render state, so a form set only in the
		// state does not change it.
		return ModCommon.id("ship/" + (animatable instanceof ShipEntity ship ? ship.form().id() : fixed));
	}
}

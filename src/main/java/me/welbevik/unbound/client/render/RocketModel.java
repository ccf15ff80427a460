/*
 * Chooses the model, texture and animation ids for a rocket from its tier and whether it is
 * assembled, and passes the tether to drawing. addAdditionalStateData copies the assembled flag,
 * tier and any tether from the animatable onto the GeckoLib render state. The model and texture
 * lookups then read those values back from the state, while animations are picked straight from
 * the animatable.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.RocketView;
import me.welbevik.unbound.rocket.Route;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Picks the model, texture and animations by rocket tier and whether the rocket is assembled,
 * and carries the tether through the render state.
 */
public class RocketModel<T extends GeoAnimatable> extends GeoModel<T> {

	/**
	 * Written in addAdditionalStateData and read back by look(state) and submitTether.
	 */
	public static final DataTicket<Boolean> WHOLE = DataTicket.create(ModCommon.id("rocket_whole").toString(), Boolean.class);
	public static final DataTicket<RocketTier> TIER = DataTicket.create(ModCommon.id("rocket_tier").toString(), RocketTier.class);
	public static final DataTicket<RocketView.Tether> TETHER = DataTicket.create(ModCommon.id("rocket_tether").toString(), RocketView.Tether.class);

	public static boolean enabled = true;

	private record Look(Identifier model, Identifier texture, Identifier animations) {
		/**
		 * For an id "x" this gives model rocket/x, texture textures/rocket/x.png and animations
		 * rocket/x, so model and animations share one id.
		 */
		static Look of(String id) {
			return new Look(ModCommon.id("rocket/" + id), ModCommon.id("textures/rocket/" + id + ".png"),
					ModCommon.id("rocket/" + id));
		}
	}

	private record Looks(Look alone, Look whole) {
	}

	/** Resource ids per tier, built once. */
	private static final Map<RocketTier, Looks> LOOKS = new EnumMap<>(RocketTier.class);

	static {
		for (RocketTier tier : RocketTier.values()) {
			// Each tier gets two looks: the assembled one uses the tier id plus the "_assembled"
			// suffix.
			LOOKS.put(tier, new Looks(Look.of(tier.id()), Look.of(tier.id() + "_assembled")));
		}
	}

	/**
	 * Fallback tier when the animatable is not a RocketView or the state carries no TIER.
	 */
	private final RocketTier fixed;

	public RocketModel(RocketTier fixed) {
		this.fixed = fixed;
	}

	/** The model id for {@code tier}, assembled or alone. */
	public static Identifier model(RocketTier tier, boolean whole) {
		return look(tier, whole).model();
	}

	private static Look look(RocketTier tier, boolean whole) {
		Looks looks = LOOKS.get(tier);
		// Every enum constant was put in LOOKS by the static block, so a non-null tier always
		// finds an entry.
		return whole ? looks.whole() : looks.alone();
	}

	/**
	 * Anything that is not a RocketView counts as not assembled.
	 */
	private static boolean whole(Object animatable) {
		return animatable instanceof RocketView view && view.whole();
	}

	private RocketTier tier(Object animatable) {
		return animatable instanceof RocketView view ? view.tier() : fixed;
	}

	private Look look(GeoRenderState state) {
		RocketTier tier = state.getOrDefaultGeckolibData(TIER, fixed);
		// Boolean.TRUE.equals turns a missing or null value into false.
		boolean whole = Boolean.TRUE.equals(state.getOrDefaultGeckolibData(WHOLE, false));
		return look(tier, whole);
	}

	public void addAdditionalStateData(T animatable, @Nullable Object data, GeoRenderState state) {
		state.addGeckolibData(WHOLE, whole(animatable));
		state.addGeckolibData(TIER, tier(animatable));
		// TETHER is only added when the view has one.
		if (animatable instanceof RocketView view && view.tether() != null) {
			state.addGeckolibData(TETHER, view.tether());
		}
	}

	/** Draws the tether when the render state carries one. */
	public static void submitTether(GeoRenderState state, PoseStack pose, SubmitNodeCollector sink, int light) {
		RocketView.Tether tether = state.getGeckolibData(TETHER);
		RocketTier tier = state.getGeckolibData(TIER);
		// A state without a tether or tier draws nothing.
		if (tether == null || tier == null) {
			return;
		}
		// The final flag is true only for rockets on the VENT route.
		WirePainter.tether(pose, sink, tether.from(), tether.to(), tier.route() == Route.VENT, light);
	}

	@Override
	public Identifier getModelResource(GeoRenderState state) {
		return look(state).model();
	}

	public Identifier getTextureResource(GeoRenderState state) {
		return look(state).texture();
	}

	public Identifier getAnimationResource(T animatable) {
		return look(tier(animatable), whole(animatable)).animations();
	}
}

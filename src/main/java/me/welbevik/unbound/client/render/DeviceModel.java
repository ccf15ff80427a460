package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.machine.DeviceBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * A {@link GeoModel} for machines whose model name follows the device block entity, the block's registry path,
 * or falls back to a fixed name. Model, texture and animation all resolve under {@code machine/}.
 *
 * @param <T> the animatable type
 */
public class DeviceModel<T extends GeoAnimatable> extends GeoModel<T> {

	/**
	 * Carries the name worked out from the animatable into the render state, because the model and
	 * texture lookups see only the state.
	 */
	public static final DataTicket<String> NAME = DataTicket.create(ModCommon.id("device_name").toString(), String.class);

	/** The model name used when the animatable names none. */
	private final String fixed;

	public DeviceModel(final String fixed) {
		this.fixed = fixed;
	}

	private String name(final Object animatable) {
		// The first matching case wins, so a DeviceBlockEntity's own modelName takes precedence
		// over the registry path.
		return switch (animatable) {
			case DeviceBlockEntity device -> device.modelName();
			// The block's registry path doubles as the model name.
			case BlockEntity entity -> BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock()).getPath();
			default -> this.fixed;
		};
	}

	public void addAdditionalStateData(final T animatable, final @Nullable Object relatedObject,
			final GeoRenderState renderState) {
		renderState.addGeckolibData(NAME, this.name(animatable));
	}

	@Override
	public Identifier getModelResource(final GeoRenderState renderState) {
		// If the name was never added to the state, the fixed name is used.
		return ModCommon.id("machine/" + renderState.getOrDefaultGeckolibData(NAME, this.fixed));
	}

	public Identifier getTextureResource(final GeoRenderState renderState) {
		return ModCommon.id("textures/machine/" + renderState.getOrDefaultGeckolibData(NAME, this.fixed) + ".png");
	}

	public Identifier getAnimationResource(final T animatable) {
		// Animation is resolved from the animatable itself, not from the render state.
		return ModCommon.id("machine/" + this.name(animatable));
	}
}

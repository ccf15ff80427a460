package me.welbevik.unbound.mc.render;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * What the vanilla sky draws with, captured once from the client level and adjustable
 * afterwards.
 */
public final class SkyLook {

	private float sunAngle;
	private float moonAngle;
	private float starAngle;
	private float starBrightness;
	/**
	 * 1 minus the rain level: 1.0 in clear weather, 0.0 in full rain. It is final because it only
	 * feeds starBrightness at capture.
	 */
	private final float rainBrightness;
	private @Nullable Vector3fc skyColor;
	private @Nullable Vector4fc sunrise;

	/**
	 * Whether the dark disc below the horizon is drawn.
	 */
	private boolean darkDisc;

	private SkyLook(float sunAngle, float rainBrightness) {
		this.sunAngle = sunAngle;
		// The moon starts half a turn from the sun: a sun angle of 0 puts the moon at π. Setting
		// sunAngle later does not move the moon.
		this.moonAngle = sunAngle + (float) Math.PI;
		// Stars start turned with the sun but can be set apart from it.
		this.starAngle = sunAngle;
		this.rainBrightness = rainBrightness;
	}

	/**
	 * Samples the sky from the live level.
	 *
	 * @param level the level the frame draws
	 * @param step this frame's partial tick
	 * @param camera the camera the frame is viewed from
	 * @return the sampled look
	 */
	public static SkyLook capture(ClientLevel level, float step, Camera camera) {
		SkyLook look = new SkyLook(level.getSunAngle(step), 1.0F - level.getRainLevel(step));

		// Stars fade with rain.
		look.starBrightness = level.getStarBrightness(step) * look.rainBrightness;

		Vec3 sky = level.getSkyColor(camera.getPosition(), step);
		look.skyColor = new Vector3f((float) sky.x, (float) sky.y, (float) sky.z);

		float[] sunrise = level.effects().getSunriseColor(level.getTimeOfDay(step), step);
		// Copied into a vector. Null when the level's effects report no sunrise colour for this
		// time.
		look.sunrise = sunrise != null ? new Vector4f(sunrise[0], sunrise[1], sunrise[2], sunrise[3]) : null;

		// The dark disc shows while the player's eye is below the horizon.
		Minecraft minecraft = Minecraft.getInstance();
		// False when there is no player. The eye height is compared with the level's horizon
		// height, not with y = 0.
		look.darkDisc = minecraft.player != null
				&& minecraft.player.getEyePosition(step).y - level.getLevelData().getHorizonHeight(level) < 0.0;

		return look;
	}

	public float sunAngle() {
		return this.sunAngle;
	}

	public void sunAngle(float sunAngle) {
		this.sunAngle = sunAngle;
	}

	public float moonAngle() {
		return this.moonAngle;
	}

	public void moonAngle(float moonAngle) {
		this.moonAngle = moonAngle;
	}

	public float starAngle() {
		return this.starAngle;
	}

	public void starAngle(float starAngle) {
		this.starAngle = starAngle;
	}

	public float starBrightness() {
		return this.starBrightness;
	}

	public void starBrightness(float starBrightness) {
		this.starBrightness = starBrightness;
	}

	public float rainBrightness() {
		return this.rainBrightness;
	}

	public @Nullable Vector3fc skyColor() {
		return this.skyColor;
	}

	public void skyColor(Vector3fc skyColor) {
		// Keeps the given vector as is; later changes to it show through skyColor().
		this.skyColor = skyColor;
	}

	/**
	 * @return the sunrise colour as RGBA, or {@code null} when there is none or its
	 *         alpha is not positive
	 */
	public float @Nullable [] sunrise() {
		Vector4fc color = this.sunrise;
		// Builds a new array on each call, so callers may change it freely.
		return color != null && !(color.w() <= 0.0F)
				? new float[]{ color.x(), color.y(), color.z(), color.w() }
				: null;
	}

	/**
	 * Sets the sunrise and sunset colour.
	 *
	 * @param color the colour as RGBA
	 */
	public void sunriseAndSunsetColor(Vector4fc color) {
		this.sunrise = color;
	}

	public boolean darkDisc() {
		return this.darkDisc;
	}

	public void darkDisc(boolean darkDisc) {
		this.darkDisc = darkDisc;
	}

}

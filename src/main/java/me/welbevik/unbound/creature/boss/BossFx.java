/*
 * A block display entity that plays scripted transformation changes. spawn or local sets its
 * block, starting transformation, full brightness and lifetime, and chained then calls queue
 * keyframes. tick applies each keyframe as an interpolated move when the age counter matches it,
 * and the entity discards itself once age reaches life. shape builds the transformations, and
 * shard chains a grow-and-shrink sequence with them.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.mixin.BlockDisplayAccessor;
import me.welbevik.unbound.mixin.DisplayAccessor;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Keyframed block display used for boss effects. */
public class BossFx extends Display.BlockDisplay {

	/**
	 * A transformation to start at tick at, interpolated over duration ticks.
	 */
	private record Key(int at, Transformation shape, int duration) {}

	private final List<Key> keys = new ArrayList<>();
	private int age;
	/**
	 * Age at which the entity discards itself.
	 */
	private int life = 40;
	/** Ticked locally on the client. */
	private boolean local;

	public BossFx(final EntityType<?> type, final Level level) {
		super(type, level);
	}

	public static BossFx spawn(
		final ServerLevel level,
		final Vec3 at,
		final BlockState state,
		final Transformation start,
		final int life
	) {
		final BossFx fx = new BossFx(ModEntities.BOSS_FX.get(), level);
		fx.setPos(at.x, at.y, at.z);
		((BlockDisplayAccessor)fx).unbound$setBlockState(state);
		final DisplayAccessor display = (DisplayAccessor)fx;
		display.unbound$setTransformation(start);
		display.unbound$setBrightnessOverride(Brightness.FULL_BRIGHT);
		display.unbound$setViewRange(2.0f);
		fx.life = life;
		level.addFreshEntity(fx);
		return fx;
	}

	/**
	 * Local variant of {@link #spawn}: the display is not added to the level and advances its own
	 * keyframes even on the client.
	 */
	public static BossFx local(
		final Level level,
		final Vec3 at,
		final BlockState state,
		final Transformation start,
		final int life
	) {
		final BossFx fx = new BossFx(ModEntities.BOSS_FX.get(), level);
		fx.local = true;
		fx.setPos(at.x, at.y, at.z);
		// Sets the previous position to the current one, so the first rendered frame does not
		// interpolate from a stale position.
		fx.setOldPosAndRot();
		((BlockDisplayAccessor)fx).unbound$setBlockState(state);
		final DisplayAccessor display = (DisplayAccessor)fx;
		display.unbound$setTransformation(start);
		display.unbound$setBrightnessOverride(Brightness.FULL_BRIGHT);
		display.unbound$setViewRange(2.0f);
		fx.life = life;
		return fx;
	}

	public BossFx then(final int at, final Transformation shape, final int duration) {
		// Age is at least 1 when first compared, so a key at 0 could never fire; at is clamped to
		// 1.
		this.keys.add(new Key(Math.max(1, at), shape, Math.max(0, duration)));
		return this;
	}

	public void move(final Transformation shape, final int duration) {
		final DisplayAccessor display = (DisplayAccessor)this;
		// A zero delay starts interpolating toward shape at once, over duration ticks.
		display.unbound$setInterpolationDelay(0);
		display.unbound$setInterpolationDuration(duration);
		display.unbound$setTransformation(shape);
	}

	public void lifeLeft(final int ticksFromNow) {
		// Counted from the current age, at least one tick ahead.
		this.life = this.age + Math.max(1, ticksFromNow);
	}

	@Override
	public void tick() {
		super.tick();
		// On the client only local instances advance; the others get their display state synced
		// from the server.
		if (this.level().isClientSide() && !this.local) {
			return;
		}

		this.age++;
		for (final Key key : this.keys) {
			// Keys fire only on an exact age match. Keys sharing a tick apply in insertion order,
			// and the last one wins.
			if (key.at() == this.age) {
				this.move(key.shape(), key.duration());
			}
		}

		if (this.age >= this.life) {
			this.discard();
		}
	}

	public static Transformation shape(
		final float width,
		final float height,
		final float depth,
		final float yaw,
		final float pitch,
		final float splay
	) {
		// Rotation is yaw about Y, then pitch about X, then splay minus yaw about Y.
		final Quaternionf rotation = new Quaternionf()
			.rotateY((float)Math.toRadians(yaw))
			.rotateX((float)Math.toRadians(pitch))
			.rotateY((float)Math.toRadians(splay - yaw));
		// Shifts the unit block by half its width and depth under the same rotation, so the scaled
		// box is centred horizontally on the origin with its base there.
		final Vector3f trim = new Vector3f(-width / 2.0f, 0.0f, -depth / 2.0f).rotate(rotation);
		return new Transformation(trim, rotation, new Vector3f(width, height, depth), null);
	}

	public static void shard(
		final ServerLevel level,
		final Vec3 at,
		final BlockState state,
		final float width,
		final float height,
		final float yaw,
		final float pitch,
		final float splay,
		final int life
	) {
		// The shard starts as a flat plate 0.6 of its width. From tick 2 it grows to full size
		// over 3 ticks, and from life + 2 it shrinks over 8 ticks to a flat plate 0.4 of its
		// width. It is discarded at life + 12; e.g. life 20 starts shrinking at 22, finishes at 30
		// and disappears at 32.
		final Transformation seed = shape(width * 0.6f, 0.02f, width * 0.6f, yaw, pitch, splay);
		final Transformation shape = shape(width, height, width, yaw, pitch, splay);
		final Transformation out = shape(width * 0.4f, 0.02f, width * 0.4f, yaw, pitch, splay);
		spawn(level, at.add(0.0, -0.05, 0.0), state, seed, life + 12).then(2, shape, 3).then(life + 2, out, 8);
	}

}

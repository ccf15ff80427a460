/*
 * Draws the deck console block entity in one of two modes, chosen by its fixture.
 * extractRenderState copies everything a frame needs into a State: the facing, a clock in seconds,
 * and either resolved item models for the installed modules or voyage progress and a body colour
 * read from DeckView. submit then reads only that State. It either places module icons on a
 * rotated 3×3 grid or sends the chart through the geometry helpers, which all end in vertex() with
 * fullbright light and one mid-sprite UV.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.aboard.DeckConsoleBlockEntity;
import me.welbevik.unbound.block.aboard.DeckFixtureBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.network.DeckStatusPayload;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.autopilot.Voyage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the Deck console: either a glowing holographic chart (voyage progress or the nearest body) drawn as
 * fullbright custom geometry, or a 3×3 grid of installed module items.
 */
public final class DeckConsoleRenderer implements BlockEntityRenderer<DeckConsoleBlockEntity, DeckConsoleRenderer.State> {
	/**
	 * Only the midpoint UV of this block-atlas sprite is ever sampled, so its colour under the
	 * vertex tint is all that shows.
	 */
	private static final Identifier GLOW = ModCommon.id("block/gate/glow");
	/**
	 * Turns the module item stacks into render states while state is extracted, so submit never
	 * touches the item registry.
	 */
	private final ItemModelResolver items;

	public DeckConsoleRenderer(final BlockEntityRendererProvider.Context context) {
		this.items = context.itemModelResolver();
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(final DeckConsoleBlockEntity entity, final State state, final float partial,
			final Vec3 cameraPosition, final ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
		BlockEntityRenderState.extractBase(entity, state, crumbling);
		state.fixture = entity.fixture();
		state.facing = entity.getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? entity.getBlockState().getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
		// The clock is game time modulo 24000 ticks plus the partial tick, divided by 20, so it is
		// in seconds and wraps every 1200 s. For example, game time 24010 with partial 0.5 gives
		// 10.5 / 20 = 0.525 s. With no level it is 0.
		state.time = (entity.getLevel() == null ? 0 : entity.getLevel().getGameTime() % 24000L + partial) / 20.0f;
		// The State object is reused between frames, so stale module stacks have to be dropped
		// before any return below.
		state.modules.clear();
		final DeckStatusPayload status = DeckView.status();
		if (state.fixture == Boarding.Fixture.MODULES) {
			// With no status the slot count is 0. Otherwise it is never smaller than the number of
			// listed modules.
			state.slots = status == null ? 0 : Math.max(status.slots(), status.modules().size());
			if (status != null) {
				// The block position, packed as a long and cut to an int, seeds the first module.
				// The seed is then incremented, so each module on this console gets a different
				// seed.
				int salt = (int) entity.getBlockPos().asLong();
				for (final String path : status.modules()) {
					// A bare path such as "drive" is put under the mod namespace, while "ns:drive"
					// is used as given. A path that fails to parse gives a null id and an empty
					// stack, which modules() skips.
					final Identifier id = Identifier.tryParse(path.contains(":") ? path : ModCommon.id(path).toString());
					final ItemStack icon = id == null ? ItemStack.EMPTY
							: new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(id));
					final ItemStackRenderState stack = new ItemStackRenderState();
					this.items.updateForTopItem(stack, icon, ItemDisplayContext.FIXED, entity.getLevel(), null, salt++);
					state.modules.add(stack);
				}
			}
			return;
		}
		final Voyage voyage = DeckView.voyage();
		state.voyage = voyage != null && !voyage.arrived(state.time * 20.0f) && entity.getLevel() != null;
		if (voyage != null && entity.getLevel() != null) {
			// Voyage timing works in ticks, unlike state.time, so the raw game time plus the
			// partial tick is passed to arrived and travelled.
			final double now = (double) entity.getLevel().getGameTime() + partial;
			state.voyage = !voyage.arrived(now);
			// A voyage of near-zero length counts as complete, which avoids dividing by zero.
			// Otherwise progress is travelled / length clamped to 0..1; for example, 30 of 120
			// gives 0.25.
			state.progress = voyage.length <= 1.0E-6 ? 1.0f
					: (float) Mth.clamp(voyage.travelled(now) / voyage.length, 0.0, 1.0);
			final SpaceMap.Body body = voyage.target.isEmpty() ? null : SpaceMap.byId(voyage.target);
			// OR-ing in 0xFF000000 forces the body colour opaque. A voyage with an empty target or
			// an unknown body falls back to gold.
			state.body = body == null ? Ui.GOLD : 0xFF000000 | body.glint();
		} else {
			state.voyage = false;
			state.progress = 0.0f;
			final SpaceMap.Body body = nearest();
			state.body = body == null ? 0xFFA8D0FF : 0xFF000000 | body.glint();
		}
	}

	/**
	 * In a space dimension this picks the body nearest the deck's current position. In any other
	 * world it picks the body that world belongs to. It returns null when DeckView has no world.
	 */
	private static SpaceMap.@Nullable Body nearest() {
		final ResourceKey<net.minecraft.world.level.Level> world = DeckView.world();
		if (world == null) {
			return null;
		}
		return SpaceMap.isSpace(world) ? SpaceMap.nearest(world, DeckView.position(0.0f)) : SpaceMap.bodyOf(world);
	}

	@Override
	public void submit(final State state, final PoseStack pose, final SubmitNodeCollector collector,
			final CameraRenderState camera) {
		if (state.fixture == Boarding.Fixture.MODULES) {
			modules(state, pose, collector);
			return;
		}
		// The glow sprite is looked up from the block atlas on every submit.
		final TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager()
				.getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(GLOW);
		pose.pushPose();
		// Moves the origin to the horizontal centre of the block, 0.92 up, so every chart height
		// below is measured from the console top.
		pose.translate(0.5f, 0.92f, 0.5f);
		// Fullbright additive geometry above the console top.
		collector.submitCustomGeometry(pose, RenderTypes.eyes(TextureAtlas.LOCATION_BLOCKS),
				(last, consumer) -> chart(last, consumer, state, sprite));
		pose.popPose();
	}

	private static void chart(final PoseStack.Pose pose, final VertexConsumer consumer, final State state,
			final TextureAtlasSprite sprite) {
		final float t = state.time;
		final int glint = state.tint;
		// A faint base plate of radius 0.46 under everything. At 0.16 alpha it ends up with alpha
		// round(0.16 × 255) = 41.
		disc(pose, consumer, sprite, 0, 0.02f, 0, 0.46f, alpha(glint, 0.16f), 20);
		if (state.voyage) {
			// Under way: a flow of dashes toward the target body, lit up to the current progress.
			final float top = 0.36f;
			final float bottom = -0.36f;
			final int n = 9;
			for (int i = 0; i < n; i++) {
				// Each dash sits at a phase u in 0..1 that advances by 1.8 / 9 per second and
				// wraps. At t = 0, dash 4 has u = 4/9 and lies at 0.36 − 0.444 × 0.72 ≈ 0.04.
				final float u = ((i + t * 1.8f) % n) / n;
				final float y = Mth.lerp(u, top, bottom);
				// The lerped value is used as z, so the dashes are flat strips 0.05 long on the y
				// = 0.14 plane. A dash turns gold once its phase is below progress: at progress
				// 0.5, the dashes in the half nearest the top marker light up.
				quad(pose, consumer, sprite, -0.012f, 0.14f, y - 0.025f, 0.012f, 0.14f, y + 0.025f,
						u < state.progress ? alpha(Ui.GOLD, 0.85f) : alpha(glint, 0.7f));
			}
			chevron(pose, consumer, sprite, 0, 0.15f, top + 0.06f, alpha(Ui.GOLD, 0.95f));
			globe(pose, consumer, sprite, 0, 0.32f, bottom - 0.02f, 0.11f, state.body, t);
			// The gold arc shows progress over a full faint ring drawn at the same radius.
			arc(pose, consumer, sprite, 0, 0.32f, bottom - 0.02f, 0.17f, state.progress, alpha(Ui.GOLD, 0.9f));
			arc(pose, consumer, sprite, 0, 0.32f, bottom - 0.02f, 0.17f, 1f, alpha(glint, 0.25f));
		} else {
			// At rest: the current or nearest body.
			globe(pose, consumer, sprite, 0, 0.34f, 0, 0.15f, state.body, t);
			arc(pose, consumer, sprite, 0, 0.34f, 0, 0.32f, 1f, alpha(glint, 0.45f));
			// The marker circles the body at radius 0.32, at 0.6 rad/s, so one lap takes 2π / 0.6
			// ≈ 10.5 s.
			final float a = t * 0.6f;
			chevron(pose, consumer, sprite, Mth.sin(a) * 0.32f, 0.34f, Mth.cos(a) * 0.32f, alpha(Ui.GOLD, 0.9f));
		}
	}

	private void modules(final State state, final PoseStack pose, final SubmitNodeCollector collector) {
		// Only the first nine modules are drawn, since that fills the 3×3 grid.
		for (int i = 0; i < state.modules.size() && i < 9; i++) {
			final ItemStackRenderState stack = state.modules.get(i);
			if (stack.isEmpty()) {
				continue;
			}
			// For index i the column is i % 3 and the row is i / 3. Index 4 gives column 1, row 1,
			// the centre with no offset; index 0 gives the top-left cell at (−0.3125, +0.3125).
			final int cell = i % 3;
			final int row = i / 3;
			pose.pushPose();
			// Row-major 3×3 grid, top row first.
			pose.translate(0.5f, 0.5f, 0.5f);
			// Turns the grid to face the block's front; a north-facing block has toYRot 180, which
			// gives no turn. The −0.53 offset below then puts the icons just outside that face.
			pose.rotateDegrees(Axis.YP, -state.facing.toYRot() + 180);
			// Fixed scale and grid pitch for every module.
			pose.translate((cell - 1) * 0.3125f, (1 - row) * 0.3125f, -0.53f);
			pose.scale(0.24f, 0.24f, 0.24f);
			// Icons use the same fullbright packed light as the chart vertices, with no overlay.
			stack.submit(pose, collector, 15728880, OverlayTexture.NO_OVERLAY, 0);
			pose.popPose();
		}
	}

	private static void quad(final PoseStack.Pose pose, final VertexConsumer consumer, final TextureAtlasSprite sprite,
			final float x1, final float y1, final float z1, final float x2, final float y2, final float z2,
			final int color) {
		// UVs collapse to the sprite's mid-point; only the colour carries information.
		final float u = sprite.getU(0.5f);
		final float v = sprite.getV(0.5f);
		vertex(pose, consumer, x1, y1, z1, u, v, color);
		// The two edges run from (y1, z1) to (y2, z2), so the same helper makes a flat strip when
		// y1 equals y2 and an upright panel when z1 equals z2.
		vertex(pose, consumer, x1, y2, z2, u, v, color);
		vertex(pose, consumer, x2, y2, z2, u, v, color);
		vertex(pose, consumer, x2, y1, z1, u, v, color);
	}

	private static void disc(final PoseStack.Pose pose, final VertexConsumer consumer, final TextureAtlasSprite sprite,
			final float x, final float y, final float z, final float radius, final int color, final int n) {
		final float u = sprite.getU(0.5f);
		final float v = sprite.getV(0.5f);
		for (int i = 0; i < n; i++) {
			final float a = Mth.TWO_PI * i / n;
			final float b = Mth.TWO_PI * (i + 1) / n;
			// Each wedge is written as a four-vertex quad whose last vertex repeats the centre, so
			// it fills as a triangle. n wedges make the full disc.
			vertex(pose, consumer, x, y, z, u, v, color);
			vertex(pose, consumer, x + Mth.sin(a) * radius, y, z + Mth.cos(a) * radius, u, v, color);
			vertex(pose, consumer, x + Mth.sin(b) * radius, y, z + Mth.cos(b) * radius, u, v, color);
			vertex(pose, consumer, x, y, z, u, v, color);
		}
	}

	private static void globe(final PoseStack.Pose pose, final VertexConsumer consumer, final TextureAtlasSprite sprite,
			final float x, final float y, final float z, final float radius, final int color, final float t) {
		// Rotating meridian rings (more at higher glow quality) around a halo and a bright core.
		final float u = sprite.getU(0.5f);
		final float v = sprite.getV(0.5f);
		// Quality.glow() raises the ring count from 2 to 4.
		final int n = Quality.glow() ? 4 : 2;
		for (int r = 0; r < n; r++) {
			// Rings are spread evenly over half a turn and the whole set spins at 0.5 rad/s. Each
			// ring is a filled upright disc in the plane through the Y axis and (cx, cz).
			final float tilt = t * 0.5f + (float) Math.PI * r / n;
			final float cx = Mth.cos(tilt);
			final float cz = Mth.sin(tilt);
			final int segs = 14;
			for (int i = 0; i < segs; i++) {
				final float a = Mth.TWO_PI * i / segs;
				final float b = Mth.TWO_PI * (i + 1) / segs;
				final int ring = alpha(color, 0.22f);
				vertex(pose, consumer, x, y, z, u, v, ring);
				vertex(pose, consumer, x + cx * Mth.sin(a) * radius, y + Mth.cos(a) * radius, z + cz * Mth.sin(a) * radius, u, v, ring);
				vertex(pose, consumer, x + cx * Mth.sin(b) * radius, y + Mth.cos(b) * radius, z + cz * Mth.sin(b) * radius, u, v, ring);
				vertex(pose, consumer, x, y, z, u, v, ring);
			}
		}
		disc(pose, consumer, sprite, x, y, z, radius * 1.05f, alpha(color, 0.30f), 16);
		disc(pose, consumer, sprite, x, y, z, radius * 0.35f, alpha(0xFFFFFFFF, 0.35f), 10);
	}

	private static void arc(final PoseStack.Pose pose, final VertexConsumer consumer, final TextureAtlasSprite sprite,
			final float x, final float y, final float z, final float radius, final float fraction, final int color) {
		final float u = sprite.getU(0.5f);
		final float v = sprite.getV(0.5f);
		final int n = 36;
		// The fraction is rounded to whole segments out of 36. A fraction of 0.5 lights 18
		// segments, and 0.49 also rounds to 18.
		final int lit = Math.round(n * Mth.clamp(fraction, 0, 1));
		final float w = 0.012f;
		for (int i = 0; i < lit; i++) {
			final float a = Mth.TWO_PI * i / n;
			final float b = Mth.TWO_PI * (i + 1) / n;
			// Each segment is a band 0.012 wide on the inside of the given radius.
			vertex(pose, consumer, x + Mth.sin(a) * (radius - w), y, z + Mth.cos(a) * (radius - w), u, v, color);
			vertex(pose, consumer, x + Mth.sin(a) * radius, y, z + Mth.cos(a) * radius, u, v, color);
			vertex(pose, consumer, x + Mth.sin(b) * radius, y, z + Mth.cos(b) * radius, u, v, color);
			vertex(pose, consumer, x + Mth.sin(b) * (radius - w), y, z + Mth.cos(b) * (radius - w), u, v, color);
		}
	}

	private static void chevron(final PoseStack.Pose pose, final VertexConsumer consumer, final TextureAtlasSprite sprite,
			final float x, final float y, final float z, final int color) {
		// Flat arrow-head marker pointing towards -Z.
		final float u = sprite.getU(0.5f);
		final float v = sprite.getV(0.5f);
		// The four points make a concave arrow: the tip at −0.06, the wings at +0.04 and a notch
		// at +0.01 between them.
		vertex(pose, consumer, x, y, z - 0.06f, u, v, color);
		vertex(pose, consumer, x - 0.045f, y, z + 0.04f, u, v, color);
		vertex(pose, consumer, x, y, z + 0.01f, u, v, color);
		vertex(pose, consumer, x + 0.045f, y, z + 0.04f, u, v, color);
	}

	private static void vertex(final PoseStack.Pose pose, final VertexConsumer consumer, final float x, final float y,
			final float z, final float u, final float v, final int color) {
		// Every chart vertex is fullbright with an upward normal, so no lighting or facing changes
		// the colours set by alpha().
		consumer.addVertex(pose, x, y, z)
				.setColor(color)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(pose, 0, 1, 0);
	}

	private static int alpha(final int color, final float alpha) {
		// Replaces the alpha byte of the colour and keeps its RGB. Alpha is clamped to 0..1 first,
		// so 0.85 becomes round(216.75) = 217.
		return (Math.round(Mth.clamp(alpha, 0, 1) * 0xFF) << 24) | (color & 0xFFFFFF);
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// The chart reaches above the block's own bounds, to about 1.4 blocks up at the globe, so
		// drawing carries on while the block is off screen.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 48;
	}

	static Direction facing(final DeckConsoleBlockEntity entity) {
		return entity.getBlockState().getBlock() instanceof DeckFixtureBlock
				? entity.getBlockState().getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
	}

	/**
	 * Holds the per-frame snapshot filled by extractRenderState. The defaults apply until a status
	 * or voyage has been read.
	 */
	public static final class State extends BlockEntityRenderState {
		Boarding.Fixture fixture = Boarding.Fixture.CHART;
		Direction facing = Direction.NORTH;
		float time;
		/** Voyage progress, 0..1. */
		float progress;
		boolean voyage;
		int tint = Ui.CYAN;
		int body = 0xFFE8E6F0;
		final List<ItemStackRenderState> modules = new ArrayList<>();
		int slots;
	}
}

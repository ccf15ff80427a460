/*
 * Builds and draws the sky seen inside realm spaces from four vertex buffers: a backdrop, a
 * shrunken world-space scene, a vault dome and a live layer on the sky sphere. prepare compares
 * the space, the eye position, the quality version and the clock with what each layer was built
 * for, and rebuilds only the stale ones. Each rebuild runs emitter methods that append quads
 * through a Mesh, which groups runs of equal blend and atlas into Batch ranges. draw replays those
 * ranges with the matching pipeline, transform and sampler, and places the live layer between the
 * far and near islands of the scene. All state is static and shared between the two calls, so
 * prepare must run before draw for a frame to show current geometry; close and closeFrame free
 * buffers and clear the remembered eyes so the next prepare rebuilds.
 */
package me.welbevik.unbound.client.space.realm;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.observe.SkyBackdrop;
import me.welbevik.unbound.client.rift.RiftLandmarks;
import me.welbevik.unbound.client.space.FaunaSwarm;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.space.realm.RealmCurrents;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The realms' sky: a static backdrop plus three rebuilt layers.
 *
 * <p>The backdrop is nebulae and stars on a sphere, rebuilt when the space,
 * the canvas sprite or the quality changes. On top of it three layers draw:
 * <ul>
 * <li><em>scene</em>, cracks or the end disc, ribbons and islands, in world
 *     space shrunk by {@code sceneScale} about the eye it was built at;</li>
 * <li><em>live</em>, currents, portals, landmarks and fauna, on the sky sphere;</li>
 * <li><em>dome</em>, the depths' vault.</li>
 * </ul>
 * The scene rebuilds once a second or when the eye has moved far enough.
 *
 * <p>The scene layer is split in two batch ranges: islands farther than the
 * nearest visible hole draw before the live layer, nearer ones after it.
 */
public final class RealmSky {
	/**
	 * A run of quads in one layer's vertex buffer, with from and quads counted in quads from the
	 * start of that buffer, drawn with one blend and one atlas; drawLayer turns from into a base
	 * vertex of from * 4.
	 */
	private record Batch(boolean glow, Atlas atlas, int from, int quads, boolean backdrop) {
	}

	/** Which atlas a batch samples. */
	private enum Atlas { CELESTIAL, GUI }

	/**
	 * Radius of the sky sphere: billboard, quad and strip place unit directions at this distance,
	 * so every size in the live layer and backdrop is a half-width in units at radius 100.
	 */
	private static final float RADIUS = 100.0F;
	/**
	 * Base reach in blocks for collected islands and the scene range, passed through Quality.far
	 * before use.
	 */
	private static final double FAR = 1900.0;
	/**
	 * Base cap on collected islands, scaled by particle quality in collectIslands with a floor of
	 * 150.
	 */
	private static final int ISLANDS = 900;
	/**
	 * Cell size in blocks of the coarse crack lattice; the finer lattice uses a third of it.
	 */
	private static final double CRACK_STEP = 520.0;
	/**
	 * Base reach of the coarse crack network; the finer network reaches 0.4 of it.
	 */
	private static final double CRACK_REACH = 3600.0;
	/**
	 * Base reach in blocks for ribbons drawn along nearby currents.
	 */
	private static final double RIBBONS = 1300.0;

	/**
	 * Pipeline for ordinary quads with the translucent blend; culling is off so quads show from
	 * either side, as the end disc does when seen from below.
	 */
	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withBindGroupLayout(BindGroupLayouts.GLOBALS)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withLocation(ModCommon.id("pipeline/realm_sky"))
			.withVertexShader("core/position_tex_color")
			.withFragmentShader("core/position_tex_color")
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build();

	/**
	 * Same shaders and layout as PIPELINE but with the lightning blend, which adds colour onto
	 * what lies behind; every batch marked glow uses it.
	 */
	private static final RenderPipeline GLOW = RenderPipeline.builder()
			.withBindGroupLayout(BindGroupLayouts.GLOBALS)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withLocation(ModCommon.id("pipeline/realm_sky_glow"))
			.withVertexShader("core/position_tex_color")
			.withFragmentShader("core/position_tex_color")
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build();

	/**
	 * Backdrop vertex buffer holding backdropQuads quads, valid for the space, quality and canvas
	 * sprite recorded in the fields below; prepare compares all of them on each call.
	 */
	private static @Nullable GpuBuffer backdrop;
	private static int backdropQuads;
	private static @Nullable ResourceKey<Level> backdropSpace;

	private static int backdropQuality = -1;

	/**
	 * The canvas sprite the backdrop was built with, compared by identity, so an atlas reload that
	 * hands out a new sprite object causes a rebuild.
	 */
	private static @Nullable TextureAtlasSprite builtFor;

	/**
	 * One rebuildable vertex buffer with its batch list. The byte builder is allocated on first
	 * build and kept across rebuilds; close frees only the GPU buffer and the batches.
	 */
	private static final class Layer {
		final String name;
		@Nullable GpuBuffer buffer;
		final List<Batch> batches = new ArrayList<>();
		@Nullable ByteBufferBuilder bytes;
		/** Batches from here on draw after the live layer; earlier ones before it. */
		int front = Integer.MAX_VALUE;

		Layer(String name) {
			this.name = name;
		}

		void close() {
			if (this.buffer != null) {
				this.buffer.close();
				this.buffer = null;
			}
			this.batches.clear();
			// With front back at MAX_VALUE every batch draws in the first range until a rebuild
			// calls split again.
			this.front = Integer.MAX_VALUE;
		}
	}

	private static final Layer LIVE = new Layer("Realm sky live");
	private static final Layer SCENE = new Layer("Realm sky scene");
	private static final Layer DOME = new Layer("Realm sky dome");

	/**
	 * Distance the scene's range shrinks to: scale = 90 / range, so a range of 4500 blocks gives
	 * 0.02 and the farthest scene geometry sits 90 units out, inside the sky sphere of radius 100.
	 */
	private static final double SCENE_REACH = 90.0;
	/**
	 * Blocks the eye may move away from sceneEye before the scene rebuilds early.
	 */
	private static final double SCENE_MOVE = 48.0;

	/**
	 * Eye of the last live build; null forces the movement test to pass.
	 */
	private static @Nullable Vec3 liveEye;
	/**
	 * Frames since the live layer was built; it starts high so the frame-count test passes on the
	 * first call.
	 */
	private static int sinceLive = 1073741823;

	private static int liveQuality = -1;

	/**
	 * Eye the scene was built around; draw shifts the scene by the eye's later movement times
	 * sceneScale.
	 */
	private static @Nullable Vec3 sceneEye;
	/**
	 * Shrink factor of the current scene, written by buildScene before the mesh is filled so draw
	 * and the mesh agree.
	 */
	private static double sceneScale = 0.02;
	/**
	 * Clock in milliseconds of the last scene build, for the one-second refresh.
	 */
	private static long sceneAt;
	private static int sceneQuality = -1;
	private static @Nullable ResourceKey<Level> sceneSpace;

	/**
	 * An island copied from the layout: world position, size, the index of its kind in the layout,
	 * and a mirror flag and sprite variant 0 or 1, each taken from one bit of its hash.
	 */
	private record Far(double x, double y, double z, float size, int kind, boolean flip, int variant) {
	}

	/**
	 * Islands collected for islesEye, reused across scene builds until collectIslands sees enough
	 * movement or a space or quality change.
	 */
	private static final List<Far> ISLES = new ArrayList<>();
	private static @Nullable Vec3 islesEye;
	private static @Nullable ResourceKey<Level> islesSpace;
	private static int islesQuality = -1;

	/** When false, nothing is prepared or drawn. */
	public static boolean enabled = true;

	/**
	 * Arc spacing in blocks between dashes along a current.
	 */
	private static final double DASH_STEP = 70.0;
	/**
	 * Base reach of dashes in blocks before Quality.far.
	 */
	private static final double DASHES = 700.0;
	/**
	 * Seconds a bolt stays visible within each of its cycles.
	 */
	private static final double LIFE = 0.32;

	private RealmSky() {
	}

	/**
	 * Uploads the backdrop when it is stale, the scene once a second or after
	 * moving, and the live layer after moving or every few frames.
	 */
	public static void prepare(final @Nullable ClientLevel level) {
		// A level counts only when SpaceEye maps it to a realm space; otherwise the frame layers
		// are freed so nothing from an earlier space draws.
		ResourceKey<Level> space = level == null ? null : space(level);
		if (!enabled || space == null) {
			closeFrame();
			return;
		}

		try {
			// Atlases are looked up on every call; the canvas sprite fetched here is compared
			// against builtFor to notice reloads.
			TextureAtlas celestial = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
			TextureAtlas gui = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
			TextureAtlasSprite canvas = celestial.getSprite(ModCommon.id("canvas"));
			int quality = Quality.version();
			// The backdrop rebuilds when missing or when the sprite, space or quality version
			// differs from what it was built for; the old buffer is freed first.
			if (backdrop == null || builtFor != canvas || !space.equals(backdropSpace) || backdropQuality != quality) {
				closeBackdrop();
				backdrop = buildBackdrop(space, celestial, canvas);
				builtFor = canvas;
				backdropSpace = space;
				backdropQuality = quality;
			}

			Vec3 eye = SpaceEye.position();
			long now = Util.getMillis();
			// The scene rebuilds on first use, when neither scene nor dome has a buffer, on a
			// space or quality change, after the eye moves more than 48 blocks, or when the last
			// build is over 1000 ms old.
			if (sceneEye == null || (SCENE.buffer == null && DOME.buffer == null) || !space.equals(sceneSpace) || sceneQuality != quality
					|| eye.distanceTo(sceneEye) > SCENE_MOVE || now - sceneAt > 1000L) {
				buildScene(space, eye, celestial, canvas);
				sceneEye = eye;
				sceneSpace = space;
				sceneQuality = quality;
				sceneAt = now;
			}

			// The counter is bumped before the test, so with Quality.skyEvery() of 3 the live
			// layer rebuilds every third call while standing still; moving more than 0.75 blocks
			// rebuilds it at once.
			sinceLive++;
			double moved = liveEye == null ? Double.MAX_VALUE : eye.distanceTo(liveEye);
			if (LIVE.buffer == null || moved > 0.75 || liveQuality != quality || sinceLive >= Quality.skyEvery()) {
				buildLive(space, eye, celestial, gui);
				liveEye = eye;
				liveQuality = quality;
				sinceLive = 0;
			}
		} catch (RuntimeException exception) {
			ModCommon.LOGGER.warn("Realm sky could not be built", exception);
			closeFrame();
		}
	}

	/** Draws the backdrop, the dome, the scene and the live layer. */
	public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices) {
		// The same realm test as prepare, so draw shows nothing in spaces prepare would not build.
		if (!enabled || level == null || space(level) == null) {
			return;
		}

		TextureAtlas celestial = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
		TextureAtlas gui = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
		// view is the model view turned by SpaceEye; the plain transform built from it serves the
		// dome and live layers, which are built around the eye at unit scale.
		Matrix4f view = SpaceEye.orient(RenderSystem.getModelViewMatrixCopy());
		GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(view, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));

		pass.pushDebugGroup(() -> "Realm sky");

		// The backdrop turns slowly while sky motion is on.
		if (backdrop != null && backdropQuads > 0) {
			// The clock wraps every 100000 seconds; at 0.0026 radians per second the backdrop
			// turns once in about 2417 seconds about a fixed tilted axis, and holds still when sky
			// motion is off.
			double time = Quality.skyMotion() ? Util.getMillis() % 100000000L / 1000.0 : 0.0;
			Matrix4f warped = new Matrix4f(view).rotate((float) (time * 0.0026), new Vector3f(0.3F, 1.0F, 0.2F).normalize());
			GpuBufferSlice rotated = RenderSystem.getDynamicUniforms().writeTransform(warped, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
			pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", rotated);
			pass.setUniform("Sampler0", celestial.getTextureView(), celestial.getSampler());
			pass.setVertexBuffer(0, backdrop.slice());
			// The shared index buffer expands each quad into two triangles, six indices per quad.
			pass.setIndexBuffer(indices.getBuffer(backdropQuads * 6), indices.type());
			pass.drawIndexed(backdropQuads * 6, 1, 0, 0, 0);
		}

		// Later draws cover earlier ones, so the order is backdrop, dome, the scene's far range,
		// the live layer and last the scene's near range, letting near islands cover hole portals.
		drawLayer(pass, DOME, transform, transform, celestial, gui, indices, 0, Integer.MAX_VALUE);

		@Nullable GpuBufferSlice scene = null;
		@Nullable GpuBufferSlice scenePulse = null;
		if (SCENE.buffer != null && sceneEye != null) {
			// The scene was built around sceneEye; having moved 10 blocks along +x since then
			// shifts it by -0.2 units at scale 0.02, so it slides like distant geometry until the
			// next rebuild.
			Vec3 offset = SpaceEye.position().subtract(sceneEye).scale(-sceneScale);
			Matrix4f world = new Matrix4f(view).translate((float) offset.x, (float) offset.y, (float) offset.z);
			scene = RenderSystem.getDynamicUniforms().writeTransform(world, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
			// pulseBand swings between 0.64 and 1.0 and goes in as the colour modulator; only
			// glowing scene batches take scenePulse, and it rests at 0.82 when sky motion is off.
			float pulseBand = (float) (0.82 + 0.18 * Math.sin((Quality.skyMotion() ? Util.getMillis() % 100000000L / 1000.0 : 0.0) * 0.6));
			scenePulse = RenderSystem.getDynamicUniforms().writeTransform(world, new Vector4f(pulseBand, pulseBand, pulseBand, 1.0F));
			drawLayer(pass, SCENE, scene, scenePulse, celestial, gui, indices, 0, SCENE.front);
		}

		drawLayer(pass, LIVE, transform, transform, celestial, gui, indices, 0, Integer.MAX_VALUE);
		if (scene != null) {
			// The near range starts at SCENE.front; when no split happened front is MAX_VALUE and
			// this call draws nothing.
			drawLayer(pass, SCENE, scene, scenePulse, celestial, gui, indices, SCENE.front, Integer.MAX_VALUE);
		}

		pass.popDebugGroup();
	}

	private static @Nullable ResourceKey<Level> space(ClientLevel level) {
		ResourceKey<Level> space = SpaceEye.space(level);
		// Only spaces that SpaceEye reports and RealmSpaces accepts as realms are returned; every
		// other level gives null.
		return space != null && RealmSpaces.isRealm(space) ? space : null;
	}

	private static void drawLayer(RenderPass pass, Layer layer, GpuBufferSlice transform, GpuBufferSlice pulse, TextureAtlas celestial,
			TextureAtlas gui, RenderSystem.AutoStorageIndexBuffer indices, int from, int until) {
		// The end is clamped to both until and the batch count, so an empty range or a front past
		// the last batch returns before anything is bound.
		if (layer.buffer == null || from >= Math.min(until, layer.batches.size())) {
			return;
		}

		Boolean glow = null;
		Atlas atlas = null;
		pass.setVertexBuffer(0, layer.buffer.slice());
		int end = Math.min(until, layer.batches.size());
		for (int index = from; index < end; index++) {
			Batch batch = layer.batches.get(index);
			if (batch.quads() <= 0) {
				continue;
			}
			// A change of blend rebinds pipeline, default uniforms and transform, and resets atlas
			// so the sampler is bound again on the new pipeline.
			if (glow == null || glow != batch.glow()) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(batch.glow() ? GLOW : PIPELINE));
				RenderSystem.bindDefaultUniforms(pass);
				// Glowing batches take the pulsing transform.
				pass.setUniform("DynamicTransforms", batch.glow() ? pulse : transform);
				glow = batch.glow();
				atlas = null;
			}
			// Batches within one layer may switch between atlases.
			if (atlas != batch.atlas()) {
				TextureAtlas source = batch.atlas() == Atlas.GUI ? gui : celestial;
				pass.setUniform("Sampler0", source.getTextureView(), source.getSampler());
				atlas = batch.atlas();
			}
			pass.setIndexBuffer(indices.getBuffer(batch.quads() * 6), indices.type());
			// Indices always start at zero; the base vertex batch.from() * 4 points them at the
			// batch's own quads, so a batch starting at quad 10 begins at vertex 40.
			pass.drawIndexed(batch.quads() * 6, 1, 0, batch.from() * 4, 0);
		}
	}

	/** Releases the layers and re-derives everything on next contact with a space. */
	public static void close() {
		closeFrame();
		closeBackdrop();
		ISLES.clear();
		islesEye = null;
		builtFor = null;
	}

	/**
	 * Collects quads into a BufferBuilder and records them as Batch ranges by blend and atlas.
	 * Every emitter adds exactly four vertices per quads increment, which drawLayer relies on when
	 * turning quad offsets into vertex offsets. ox, oy, oz and scale map world points into the
	 * shrunk scene; in layers built without an eye scale stays 0, so there only billboard, quad
	 * and vertex give usable geometry.
	 */
	private static final class Mesh {
		final BufferBuilder builder;
		int quads;
		boolean glow;
		Atlas atlas = Atlas.CELESTIAL;
		int from;
		final List<Batch> batches;
		boolean started;
		double ox;
		double oy;
		double oz;
		double scale;

		Mesh(BufferBuilder builder, List<Batch> batches) {
			this.builder = builder;
			this.batches = batches;
		}

		void at(double x, double y, double z, float u, float v, int color) {
			// World point to scene space: with origin x 100 and scale 0.02, x 200 lands at (200 -
			// 100) * 0.02 = 2 units.
			vertex((x - this.ox) * this.scale, (y - this.oy) * this.scale, (z - this.oz) * this.scale, u, v, color);
		}

		/**
		 * A quad facing the origin at a world position, shifted and scaled
		 * like {@link #at}.
		 */
		void standing(double px, double py, double pz, double half, TextureAtlasSprite sprite, int color) {
			standing(px, py, pz, half, sprite, color, false);
		}

		void standing(double px, double py, double pz, double half, TextureAtlasSprite sprite, int color, boolean mirror) {
			double dx = (px - this.ox) * this.scale;
			double dy = (py - this.oy) * this.scale;
			double dz = (pz - this.oz) * this.scale;
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// A point at the shifted origin has no direction to face, so it is dropped.
			if (distance < 1.0E-6) {
				return;
			}

			double nx = dx / distance;
			double ny = dy / distance;
			double nz = dz / distance;
			double size = half * this.scale;
			double rx;
			double ry;
			double rz;
			// The right axis is horizontal and perpendicular to the direction, and up is right
			// crossed with the direction, so islands stay upright; straight above or below, x is
			// taken as right.
			if (Math.abs(ny) > 0.999) {
				rx = 1.0;
				ry = 0.0;
				rz = 0.0;
			} else {
				double tx = -nz;
				double tz = nx;
				double length = Math.sqrt(tx * tx + tz * tz);
				rx = tx / length;
				ry = 0.0;
				rz = tz / length;
			}

			double ux = ry * nz - rz * ny;
			double uy = rz * nx - rx * nz;
			double uz = rx * ny - ry * nx;
			// Mirroring swaps the horizontal texture axis.
			float u0 = mirror ? sprite.getU1() : sprite.getU0();
			float u1 = mirror ? sprite.getU0() : sprite.getU1();
			float v0 = sprite.getV0();
			float v1 = sprite.getV1();
			vertex(dx - rx * size + ux * size, dy + uy * size, dz - rz * size + uz * size, u0, v0, color);
			vertex(dx - rx * size - ux * size, dy - uy * size, dz - rz * size - uz * size, u0, v1, color);
			vertex(dx + rx * size - ux * size, dy - uy * size, dz + rz * size - uz * size, u1, v1, color);
			vertex(dx + rx * size + ux * size, dy + uy * size, dz + rz * size + uz * size, u1, v0, color);
			this.quads++;
		}

		/** Returns the current batch count and closes the current range for a draw boundary. */
		int split() {
			close();
			// Clearing started makes the next use open a fresh batch even with the same blend and
			// atlas, so the returned index is exactly where the following quads begin.
			this.started = false;
			return this.batches.size();
		}

		void use(boolean glow, Atlas atlas) {
			// The open batch is kept when blend and atlas match; otherwise it is closed and a new
			// one starts at the current quad count.
			if (this.started && glow == this.glow && atlas == this.atlas) {
				return;
			}
			close();
			this.glow = glow;
			this.atlas = atlas;
			this.from = this.quads;
			this.started = true;
		}

		void close() {
			// Empty ranges are not recorded, and from always moves up to quads, so quads emitted
			// while no batch is open belong to no batch and never draw.
			if (this.started && this.quads > this.from) {
				this.batches.add(new Batch(this.glow, this.atlas, this.from, this.quads - this.from, false));
			}
			this.from = this.quads;
		}

		void vertex(double x, double y, double z, float u, float v, int color) {
			this.builder.addVertex((float) x, (float) y, (float) z).setUv(u, v).setColor(color);
		}

		/**
		 * A camera facing quad on the sky sphere, roll applied about the
		 * direction so rotating sprites spin in their own plane.
		 */
		void billboard(double dx, double dy, double dz, double halfDegrees, TextureAtlasSprite sprite, int color, double roll) {
			double rx;
			double ry;
			double rz;
			// dx, dy, dz must be a unit direction: the quad's centre sits RADIUS along it and
			// halfDegrees is its half-width in sphere units; straight up or down, x is taken as
			// right.
			if (Math.abs(dy) > 0.999) {
				rx = 1.0;
				ry = 0.0;
				rz = 0.0;
			} else {
				double tx = -dz;
				double tz = dx;
				double length = Math.sqrt(tx * tx + tz * tz);
				rx = tx / length;
				ry = 0.0;
				rz = tz / length;
			}

			double ux = ry * dz - rz * dy;
			double uy = rz * dx - rx * dz;
			double uz = rx * dy - ry * dx;
			// A roll of r radians turns the right and up axes by r within the quad's plane; zero
			// skips the trigonometry.
			if (roll != 0.0) {
				double cos = Math.cos(roll);
				double sin = Math.sin(roll);
				double nrx = rx * cos + ux * sin;
				double nry = ry * cos + uy * sin;
				double nrz = rz * cos + uz * sin;
				ux = ux * cos - rx * sin;
				uy = uy * cos - ry * sin;
				uz = uz * cos - rz * sin;
				rx = nrx;
				ry = nry;
				rz = nrz;
			}

			double ax = dx * RADIUS;
			double ay = dy * RADIUS;
			double az = dz * RADIUS;
			float u0 = sprite.getU0();
			float u1 = sprite.getU1();
			float v0 = sprite.getV0();
			float v1 = sprite.getV1();
			vertex(ax - rx * halfDegrees + ux * halfDegrees, ay - ry * halfDegrees + uy * halfDegrees, az - rz * halfDegrees + uz * halfDegrees, u0, v0, color);
			vertex(ax - rx * halfDegrees - ux * halfDegrees, ay - ry * halfDegrees - uy * halfDegrees, az - rz * halfDegrees - uz * halfDegrees, u0, v1, color);
			vertex(ax + rx * halfDegrees - ux * halfDegrees, ay + ry * halfDegrees - uy * halfDegrees, az + rz * halfDegrees - uz * halfDegrees, u1, v1, color);
			vertex(ax + rx * halfDegrees + ux * halfDegrees, ay + ry * halfDegrees + uy * halfDegrees, az + rz * halfDegrees + uz * halfDegrees, u1, v0, color);
			this.quads++;
		}

		void quad(double[] a, double[] b, double[] c, double[] d, float u0, float v0, float u1, float v1, int ca, int cb, int cc, int cd) {
			// Corners are unit directions scaled onto the sphere; each corner takes its own
			// colour, which the dome and beam use for gradients.
			vertex(a[0] * RADIUS, a[1] * RADIUS, a[2] * RADIUS, u0, v0, ca);
			vertex(b[0] * RADIUS, b[1] * RADIUS, b[2] * RADIUS, u0, v1, cb);
			vertex(c[0] * RADIUS, c[1] * RADIUS, c[2] * RADIUS, u1, v1, cc);
			vertex(d[0] * RADIUS, d[1] * RADIUS, d[2] * RADIUS, u1, v0, cd);
			this.quads++;
		}
	}

	/** Unit direction to a world point, and its distance, written to out. */
	private static double toward(Vec3 eye, double x, double y, double z, double[] out) {
		double dx = x - eye.x;
		double dy = y - eye.y;
		double dz = z - eye.z;
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A point at the eye gives distance 0 and a straight-up direction; callers that care test
		// the returned distance.
		if (distance < 1.0E-6) {
			out[0] = 0.0;
			out[1] = 1.0;
			out[2] = 0.0;
			return 0.0;
		}
		out[0] = dx / distance;
		out[1] = dy / distance;
		out[2] = dz / distance;
		return distance;
	}

	/**
	 * The static backdrop: the sky backdrop's nebula glows and a seeded star
	 * field, with warmer colours and a lower sky in the depths.
	 */
	private static GpuBuffer buildBackdrop(ResourceKey<Level> realm, TextureAtlas celestial, TextureAtlasSprite canvas) {
		boolean deep = RealmSpaces.DEPTHS.equals(realm);
		SkyBackdrop planned = SkyBackdrop.get(deep ? TelescopeTier.Sky.MAGMA : TelescopeTier.Sky.VOID);
		SkyBackdrop.Glow[] glows = planned.glows();
		// 1800 stars outside the depths and 1400 inside at full particle quality; the factor never
		// drops below 0.5, so at least 900 or 700.
		int stars = Math.round((deep ? 1400 : 1800) * Math.max(0.5F, Quality.particles()));
		GpuBuffer built;

		// Sized for four vertices per glow and per star, which is all this mesh emits;
		// buildOrThrow then requires a non-empty result.
		try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized((stars + glows.length) * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
			BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
			// The batch list is discarded: use is never called, so the whole backdrop draws as one
			// range with PIPELINE.
			Mesh mesh = new Mesh(builder, new ArrayList<>());
			float cu = (canvas.getU0() + canvas.getU1()) / 2.0F;
			float cv = (canvas.getV0() + canvas.getV1()) / 2.0F;

			for (SkyBackdrop.Glow glow : glows) {
				TextureAtlasSprite cloud = celestial.getSprite(ModCommon.id("nebula_" + glow.sprite()));
				Vector3f dir = new Vector3f(glow.direction());
				float alpha = Math.min(1.0F, glow.strength() * (deep ? 1.1F : 1.0F));
				// A 40-degree glow gets half-width 100 * tan(20°) ≈ 36.4 units; angles are capped
				// at 70 degrees before halving.
				double radius = 100.0 * Math.tan(Math.toRadians(Math.min(70.0, glow.degrees()) / 2.0));
				// Each nebula is rolled by its sprite number times 1.3 radians, so glows sharing a
				// sprite do not line up.
				mesh.billboard(dir.x, dir.y, dir.z, radius, cloud, argb(glow.color(), alpha), glow.sprite() * 1.3);
			}

			// Fixed seeds keep the star field identical across rebuilds of the same kind of space.
			RandomSource random = RandomSource.create(deep ? 20261008L : 20261007L);
			int[] palette = deep
					? new int[]{ 0xFFFFF4D0, 0xFFFFE0A0, 0xFFFFB850, 0xFFFF9030, 0xFFFF6020 }
					: new int[]{ 0xFFFFFFFF, 0xFFE8FFF4, 0xFFC8FFE8, 0xFF8CE8D0, 0xFFC8A8FF, 0xFFA8F0E0 };

			for (int index = 0; index < stars; index++) {
				// Normalising three Gaussian samples gives directions spread evenly over the
				// sphere.
				Vector3f dir = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(), (float) random.nextGaussian()).normalize();
				// In the depths a star above y 0.15 is mirrored below, so no star sits higher than
				// that.
				if (deep && dir.y > 0.15F) {
					dir.y = -dir.y;
				}
				float brightness = random.nextFloat();
				// Cubing brightness keeps most stars small: brightness 0.5 gives half-width 0.06 +
				// 0.125 * 0.28 = 0.095 and alpha 0.30 + 0.70 * 0.707 ≈ 0.79.
				float scale = 0.06F + brightness * brightness * brightness * (deep ? 0.34F : 0.28F);
				int color = argb(palette[random.nextInt(palette.length)], 0.30F + 0.70F * (float) Math.sqrt(brightness));
				mesh.billboard(dir.x, dir.y, dir.z, scale, canvas, color, 0.0);
			}

			try (MeshData data = builder.buildOrThrow()) {
				// The quad count comes from the index count, six indices per quad.
				backdropQuads = data.drawState().indexCount() / 6;
				built = RenderSystem.getDevice().createBuffer(() -> "Realm backdrop", 32, data.vertexBuffer());
			}
		}
		return built;
	}

	private static void build(Layer layer, Consumer<Mesh> fill, @Nullable Vec3 eye, double scale) {
		// Frees the old buffer and batches and resets front before the new mesh starts filling the
		// same batch list.
		layer.close();
		if (layer.bytes == null) {
			layer.bytes = new ByteBufferBuilder(1 << 18);
		}

		BufferBuilder builder = new BufferBuilder(layer.bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		Mesh mesh = new Mesh(builder, layer.batches);
		// Only the scene passes an eye; the other layers keep origin and scale at zero.
		if (eye != null) {
			mesh.ox = eye.x;
			mesh.oy = eye.y;
			mesh.oz = eye.z;
			mesh.scale = scale;
		}
		fill.accept(mesh);
		// Records the last open batch, which no later use call would close.
		mesh.close();

		try (MeshData data = builder.build()) {
			// An empty mesh gives no data; the layer is left with no buffer and no batches, which
			// drawLayer skips.
			if (data == null) {
				layer.batches.clear();
				return;
			}
			layer.buffer = RenderSystem.getDevice().createBuffer(() -> layer.name, 32, data.vertexBuffer());
		}
	}

	/** The close-quarters sky: currents, dashes, holes, landmarks and fauna. */
	private static void buildLive(ResourceKey<Level> realm, Vec3 eye, TextureAtlas celestial, TextureAtlas gui) {
		// seconds always runs, for pulses and clarity, while clock freezes at 0 when sky motion is
		// off so motion-driven placement stops.
		double seconds = Util.getMillis() % 100000000L / 1000.0;
		double clock = Quality.skyMotion() ? seconds : 0.0;
		boolean deep = RealmSpaces.DEPTHS.equals(realm);
		TextureAtlasSprite glow = celestial.getSprite(ModCommon.id("realm/halo"));
		TextureAtlasSprite spark = celestial.getSprite(ModCommon.id("realm/spark"));

		build(LIVE, mesh -> {
			currents(mesh, deep, glow, clock);
			if (Quality.skyMotion()) {
				dashes(mesh, realm, eye, spark, clock);
			}

			List<RealmSpaces.Portal> holes = new ArrayList<>();
			for (RealmSpaces.Portal portal : RealmSpaces.portals(realm)) {
				// Hole portals concealed by the player's progress from this eye are left out of
				// both the drawing and the sort.
				if (portal.shape() == RealmSpaces.Shape.HOLE && !RealmSpaces.concealed(portal.body(), ModCommon.client().progress(), eye)) {
					holes.add(portal);
				}
			}
			// Painter's algorithm: further portals first
			holes.sort(Comparator.comparingDouble(portal -> -eye.distanceTo(portal.body().center())));
			for (RealmSpaces.Portal portal : holes) {
				hole(mesh, eye, portal, celestial, gui, glow, spark, seconds, clock);
			}

			if (!deep) {
				// Landmarks draw only outside the depths; each chooses its own blend, so a change
				// opens a new batch.
				RiftLandmarks.paint(eye, RADIUS, glow, spark, clock, (blend, x, y, z, size, sprite, color, angle) -> {
					mesh.use(blend, Atlas.CELESTIAL);
					mesh.billboard(x, y, z, size, sprite, color, angle);
				});
			}

			// Fauna always use the glow blend; rare ones take the halo sprite and the rest the
			// spark, with a radius given as a fraction of RADIUS.
			mesh.use(true, Atlas.CELESTIAL);
			FaunaSwarm.each(eye, (x, y, z, radius, color, rare) ->
					mesh.billboard(x, y, z, radius * RADIUS, rare ? glow : spark, color, 0.0));
		}, null, 1.0);
	}

	/**
	 * Tiny tracer dashes racing along nearby currents.
	 */
	private static void dashes(Mesh mesh, ResourceKey<Level> realm, Vec3 eye, TextureAtlasSprite spark, double clock) {
		if (!Quality.glow()) {
			return;
		}

		double reach = Quality.far(DASHES);
		int lifted = RealmSpaces.DEPTHS.equals(realm) ? 0xFFC070 : 0xB8FFE8;
		float su = (spark.getU0() + spark.getU1()) / 2.0F;
		float sv = (spark.getV0() + spark.getV1()) / 2.0F;
		mesh.use(true, Atlas.CELESTIAL);
		// base is the eye's angle about the y axis; times a tube's radius it becomes an arc
		// position in blocks, the unit the pitch and reach use.
		double base = Math.atan2(eye.z, eye.x);
		double pitch = DASH_STEP;
		double[] d = new double[3];
		double[][] ring = new double[4][3];

		for (RealmCurrents.Tube tube : RealmCurrents.near(realm, eye.x, eye.z, reach)) {
			double radius = tube.radius();
			// The dash pattern slides at 40 blocks per second times the tube's flow and repeats
			// every pitch, so the offset is taken modulo 70.
			double offset = clock * 20.0 * tube.flow() * 2.0;
			offset %= pitch;
			// start is the first dash at least reach behind the eye's arc position on the shifted
			// 70-block grid: with arc 1000, reach 700 and offset 30 it is floor(270 / 70) * 70 +
			// 30 = 240.
			double start = Math.floor((base * radius - reach - offset) / pitch) * pitch + offset;
			double end = base * radius + reach;
			for (double angle = start; angle <= end; angle += pitch) {
				boolean behind = true;
				double near = Double.MAX_VALUE;
				// Four samples 6 blocks apart along the arc form one dash; tube.at takes an angle,
				// hence the division by the radius.
				for (int i = 0; i < 4; i++) {
					tube.at((angle + i * 6.0) / radius, d);
					double distance = toward(eye, d[0], d[1], d[2], ring[i]);
					near = Math.min(near, distance);
					if (distance < 40.0) {
						behind = false;
					}
				}
				// A dash is drawn only when all four samples are at least 40 blocks away and its
				// nearest sample lies within reach.
				if (!behind || near > reach) {
					continue;
				}
				// reveal rises from 0 at 40 blocks to 1 at 160 and falls back to 0 over the last
				// 200 blocks of reach.
				float reveal = (float) (Mth.clamp((near - 40.0) / 120.0, 0.0, 1.0) * Mth.clamp((reach - near) / 200.0, 0.0, 1.0));
				// plate is the strip half-width in sphere units: 70 / near, so 0.1 at 700 blocks
				// and never below 0.03.
				double plate = Math.max(0.03, 70.0 / near);
				strip(mesh, ring, plate, argb(lifted, 0.45F * reveal), su, sv);
			}
		}
	}

	private static void buildScene(ResourceKey<Level> realm, Vec3 eye, TextureAtlas celestial, TextureAtlasSprite canvas) {
		boolean deep = RealmSpaces.DEPTHS.equals(realm);
		double requested = Quality.far(FAR);
		double range;
		// The range must cover what the scene shows: in the depths the crack reach plus one cell
		// against the height to the ceiling at 1100, elsewhere the distance to the end centre plus
		// the disc's 1600 radius.
		if (deep) {
			double height = 1100.0 - eye.y;
			range = Math.max(requested, Math.hypot(Quality.far(CRACK_REACH) + CRACK_STEP, height));
		} else {
			range = Math.max(requested, eye.distanceTo(RealmSpaces.END_CENTER) + 1600.0);
		}
		// A range of 4500 blocks gives scale 0.02; the range is taken as at least 1 block.
		double scale = SCENE_REACH / Math.max(1.0, range);
		sceneScale = scale;
		TextureAtlasSprite light = celestial.getSprite(ModCommon.id("realm/halo"));
		// While SpaceEye reports a jump shift longer than one block the layout is null, so islands
		// are neither collected nor drawn and the fill stops after the ribbons.
		boolean warped = SpaceEye.jumpShift(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)).lengthSqr() > 1.0;
		DriftLayout layout = warped ? null : RealmLayouts.of(realm);
		if (layout != null) {
			collectIslands(layout, realm, eye);
		}

		double nearest = Double.MAX_VALUE;
		// Finds the distance from the eye to the surface of the nearest visible hole; islands
		// closer than it go in the near range drawn after the live layer.
		for (RealmSpaces.Portal portal : RealmSpaces.portals(realm)) {
			if (portal.shape() != RealmSpaces.Shape.HOLE || RealmSpaces.concealed(portal.body(), ModCommon.client().progress(), eye)) {
				continue;
			}

			Vec3 centre = portal.body().center();
			double distance = eye.distanceTo(centre) - portal.body().radius();
			if (deep) {
				// In the depths the horizontal distance counts as well.
				distance = Math.min(distance, Math.hypot(centre.x - eye.x, centre.z - eye.z) - portal.body().radius() * 0.6);
			}
			// Distances are clamped at zero so an eye inside a hole's body still gives a usable
			// split.
			nearest = Math.min(nearest, Math.max(0.0, distance));
		}
		double occlude = nearest;
		// Islands fade in around this horizontal distance: the render distance in blocks, or zero
		// in deck view; a render distance of 12 chunks gives 192.
		double clearing = DeckView.active() ? 0.0 : Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;

		// Haze follows the camera's fog attributes.
		EnvironmentAttributeProbe probe = Minecraft.getInstance().gameRenderer.mainCamera().attributeProbe();
		float fogStart = probe.getValue(EnvironmentAttributes.FOG_START_DISTANCE, 1.0F);
		// fogEnd is kept at least one block past fogStart so Haze.at never divides by zero.
		float fogEnd = Math.max(fogStart + 1.0F, probe.getValue(EnvironmentAttributes.FOG_END_DISTANCE, 1.0F));
		Vector3fc fc = probe.getValue(EnvironmentAttributes.FOG_COLOR, 1.0F);
		// Only the RGB of the fog colour is kept; each use adds its own alpha.
		int fogColor = ARGB.colorFromFloat(1.0F, fc.x(), fc.y(), fc.z()) & 0xFFFFFF;
		Haze haze = new Haze(clearing, fogStart, fogEnd, fogColor);

		build(SCENE, mesh -> {
			if (deep) {
				cracks(mesh, eye, canvas);
			} else {
				disc(mesh, eye, celestial.getSprite(ModCommon.id("realm/end_disc")));
			}

			ribbons(mesh, realm, eye, canvas, haze);

			if (layout == null) {
				return;
			}

			// Islands are split by straight-line distance against the nearest hole, and each part
			// is sorted farthest first so nearer islands paint over farther ones.
			List<Far> near = new ArrayList<>();
			List<Far> far = new ArrayList<>();
			for (Far island : ISLES) {
				double dx = island.x() - eye.x;
				double dy = island.y() - eye.y;
				double dz = island.z() - eye.z;
				if (Math.sqrt(dx * dx + dy * dy + dz * dz) > occlude) {
					far.add(island);
				} else {
					near.add(island);
				}
			}
			Comparator<Far> depth = Comparator.comparingDouble(island -> {
				double dx = island.x() - eye.x;
				double dy = island.y() - eye.y;
				double dz = island.z() - eye.z;
				return -(dx * dx + dy * dy + dz * dz);
			});
			far.sort(depth);
			near.sort(depth);
			islands(mesh, eye, layout, far, haze, celestial, light);
			// The batch index returned here becomes SCENE.front, the boundary drawLayer uses to
			// draw near islands after the live layer.
			SCENE.front = mesh.split();
			islands(mesh, eye, layout, near, haze, celestial, light);
		}, eye, scale);
		// The dome exists only in the depths; elsewhere its buffer is freed so draw skips it.
		if (deep) {
			build(DOME, mesh -> dome(mesh, eye, canvas, fogColor), null, 1.0);
		} else {
			DOME.close();
		}
	}

	/**
	 * The end disc: a flat ring mesh of radius 1600 around the end centre,
	 * drawn in the shrunken scene and darkened when seen from below.
	 */
	private static void disc(Mesh mesh, Vec3 eye, TextureAtlasSprite sprite) {
		Vec3 centre = RealmSpaces.END_CENTER;
		double radius = 1600.0;
		boolean inverted = eye.y < centre.y;
		// The disc is emitted in world coordinates through at, so it shrinks and shifts with the
		// rest of the scene.
		mesh.use(false, Atlas.CELESTIAL);
		// 14 rings by 40 sectors give 560 quads; ring edges sit at radius * ring / 14, so the
		// first ring starts at the centre.
		int rings = 14;
		int sectors = 40;
		float u0 = sprite.getU0();
		float u1 = sprite.getU1();
		float v0 = sprite.getV0();
		float v1 = sprite.getV1();
		// Seen from below the disc is darkened.
		int tint = inverted ? 0xFF3A4A40 : 0xFFFFFFFF;
		for (int ring = 0; ring < rings; ring++) {
			double inner = radius * ring / rings;
			double outer = radius * (ring + 1) / rings;
			for (int sector = 0; sector < sectors; sector++) {
				double a = 2.0F * (float) Math.PI * sector / sectors;
				double b = 2.0F * (float) Math.PI * (sector + 1) / sectors;
				double ix = Math.cos(a) * inner;
				double iz = Math.sin(a) * inner;
				double ox = Math.cos(a) * outer;
				double oz = Math.sin(a) * outer;
				double ox2 = Math.cos(b) * outer;
				double oz2 = Math.sin(b) * outer;
				double ix2 = Math.cos(b) * inner;
				double iz2 = Math.sin(b) * inner;
				// Texture coordinates map x and z linearly onto the sprite, so the sprite covers
				// the disc's bounding square.
				mesh.at(centre.x + ix, centre.y, centre.z + iz, discU(ix, u0, u1, radius), discV(iz, v0, v1, radius), tint);
				mesh.at(centre.x + ox, centre.y, centre.z + oz, discU(ox, u0, u1, radius), discV(oz, v0, v1, radius), tint);
				mesh.at(centre.x + ox2, centre.y, centre.z + oz2, discU(ox2, u0, u1, radius), discV(oz2, v0, v1, radius), tint);
				mesh.at(centre.x + ix2, centre.y, centre.z + iz2, discU(ix2, u0, u1, radius), discV(iz2, v0, v1, radius), tint);
				mesh.quads++;
			}
		}
	}

	private static float discU(double x, float u0, float u1, double radius) {
		// Maps x from -radius..radius onto u0..u1: x 800 on a radius of 1600 gives (0.5 + 1) / 2 =
		// 0.75 of the way.
		return (float) Mth.lerp((x / radius + 1.0) / 2.0, u0, u1);
	}

	private static float discV(double z, float v0, float v1, double radius) {
		return (float) Mth.lerp((z / radius + 1.0) / 2.0, v0, v1);
	}

	/**
	 * The depths' vault: a dome shaded from a dark colour toward the fog
	 * colour with distance, and a band just below the horizon fading from the
	 * fog colour to transparent.
	 */
	private static void dome(Mesh mesh, Vec3 eye, TextureAtlasSprite canvas, int fogColor) {
		// Height below the ceiling at 1100, kept at least 4 blocks so the vault colours stay
		// defined near the ceiling.
		double height = Math.max(4.0, 1100.0 - eye.y);
		float u = (canvas.getU0() + canvas.getU1()) / 2.0F;
		float v = (canvas.getV0() + canvas.getV1()) / 2.0F;
		// Every vertex samples the canvas centre; colour alone shades the vault.
		mesh.use(false, Atlas.CELESTIAL);
		int rings = 10;
		int sectors = 32;
		double[] a = new double[3];
		double[] b = new double[3];
		double[] c = new double[3];
		double[] d = new double[3];
		for (int ring = 0; ring < rings; ring++) {
			// Rings are spaced closer toward the horizon.
			double e0 = Math.toRadians(89.0 * Math.pow((double) ring / rings, 0.8));
			double e1 = Math.toRadians(89.0 * Math.pow((double) (ring + 1) / rings, 0.8));
			// Each ring edge takes the colour of the ceiling point it looks at, height *
			// tan(elevation) blocks away horizontally.
			int colour0 = vaultColor(height * Math.tan(e0), height, fogColor);
			int colour1 = vaultColor(height * Math.tan(e1), height, fogColor);
			for (int sector = 0; sector < sectors; sector++) {
				double p0 = 2.0F * (float) Math.PI * sector / sectors;
				double p1 = 2.0F * (float) Math.PI * (sector + 1) / sectors;
				spherical(e0, p0, a);
				spherical(e1, p0, b);
				spherical(e1, p1, c);
				spherical(e0, p1, d);
				mesh.quad(a, b, c, d, u, v, u, v, colour0, colour1, colour1, colour0);
			}
		}

		// A skirt from 89 to 99 degrees, just past the horizon, runs from opaque fog colour to the
		// same colour at zero alpha.
		int overhead = 0xFF000000 | fogColor;
		int below = fogColor & 0x00FFFFFF;
		double e2 = Math.toRadians(89.0);
		double e3 = Math.toRadians(99.0);
		for (int sector = 0; sector < sectors; sector++) {
			double p0 = 2.0F * (float) Math.PI * sector / sectors;
			double p1 = 2.0F * (float) Math.PI * (sector + 1) / sectors;
			spherical(e2, p0, a);
			spherical(e3, p0, b);
			spherical(e3, p1, c);
			spherical(e2, p1, d);
			mesh.quad(a, b, c, d, u, v, u, v, overhead, below, below, overhead);
		}
	}

	/** Colour of the vault at a horizontal distance and height below it. */
	private static int vaultColor(double horizontal, double height, int fogColor) {
		// Slant distance to the ceiling point, smoothstepped between 400 and 5600 blocks: straight
		// up at height 1000 gives t ≈ 0.115, eased to about 0.037, so nearly the dark base colour.
		float t = (float) Mth.clamp((Math.sqrt(horizontal * horizontal + height * height) - 400.0) / 5200.0, 0.0, 1.0);
		t = t * t * (3.0F - 2.0F * t);
		return 0xFF000000 | Rgb.lerp(0x1C0806, fogColor, t);
	}

	private static void spherical(double elevation, double azimuth, double[] out) {
		// Elevation is measured from +y: 0 points straight up and 90 degrees lies on the horizon.
		double horizontal = Math.sin(elevation);
		out[0] = horizontal * Math.cos(azimuth);
		out[1] = Math.cos(elevation);
		out[2] = horizontal * Math.sin(azimuth);
	}

	/** Jittered world x and z of a node on the crack grid. */
	private static void node(int i, int k, double cell, long seed, double[] out) {
		long h = mix(i + seed, k);
		// Each node sits 0.2 to 0.8 of the way across its cell on each axis, from two 10-bit hash
		// fields, so neighbouring nodes are always at least 0.4 of a cell apart on that axis.
		out[0] = (i + 0.2 + 0.6 * ((h & 0x3FFL) / 1023.0)) * cell;
		out[1] = (k + 0.2 + 0.6 * (((h >>> 10) & 0x3FFL) / 1023.0)) * cell;
	}

	/**
	 * Glowing crack networks under the depths' ceiling: a coarse jittered
	 * lattice and, with more layers, a finer one with a shorter reach.
	 */
	private static void cracks(Mesh mesh, Vec3 eye, TextureAtlasSprite glow) {
		float su = (glow.getU0() + glow.getU1()) / 2.0F;
		float sv = (glow.getV0() + glow.getV1()) / 2.0F;
		mesh.use(true, Atlas.CELESTIAL);
		// With two layers the coarse network gets a wide dim stroke under a narrow bright one and
		// a finer network is added; with one, only the narrow stroke is drawn.
		int layers = Quality.layers(2);

		network(mesh, eye, CRACK_STEP, Quality.far(CRACK_REACH), 0L,
				layers >= 2 ? new double[]{ 34.0, 9.0 } : new double[]{ 9.0 },
				layers >= 2 ? new int[]{ 0xFF5A14, 0xFFC060 } : new int[]{ 0xFFC060 },
				layers >= 2 ? new float[]{ 0.28F, 0.85F } : new float[]{ 0.85F },
				su, sv);

		if (layers >= 2) {
			// A finer, differently seeded network closer to the eye.
			double close = CRACK_STEP / 3.0;
			network(mesh, eye, close, Quality.far(CRACK_REACH * 0.4), 24301L,
					new double[]{ 4.5 }, new int[]{ 0xFF8A30 }, new float[]{ 0.50F }, su, sv);
		}
	}

	/**
	 * Covers the square of cells within reach of the eye on each side and draws only edges whose
	 * jittered midpoint lies within reach horizontally. widths, colours and temper are parallel
	 * arrays, one stroke per entry, each drawn over both halves of the edge.
	 */
	private static void network(Mesh mesh, Vec3 eye, double cell, double reach, long seed, double[] widths, int[] colours, float[] temper, float su, float sv) {
		int i0 = (int) Math.floor((eye.x - reach) / cell);
		int i1 = (int) Math.floor((eye.x + reach) / cell);
		int k0 = (int) Math.floor((eye.z - reach) / cell);
		int k1 = (int) Math.floor((eye.z + reach) / cell);

		// Each node joins its +x and +z neighbours through a jittered midpoint.
		double[] pa = new double[2];
		double[] pb = new double[2];

		for (int i = i0; i <= i1; i++) {
			for (int k = k0; k <= k1; k++) {
				node(i, k, cell, seed, pa);
				for (int side = 0; side < 2; side++) {
					int ni = i + (side == 0 ? 1 : 0);
					int nk = k + (side == 1 ? 1 : 0);
					long h = mix(i * 31L + side + seed, k);
					// One edge in eight is left out.
					if ((h & 0x7L) == 0L) {
						continue;
					}

					node(ni, nk, cell, seed, pb);
					// The midpoint moves up to 0.175 of a cell on each axis, bending each edge
					// into two segments.
					double mx = (pa[0] + pb[0]) / 2.0 + ((h >>> 8 & 0xFFL) / 255.0 - 0.5) * cell * 0.35;
					double mz = (pa[1] + pb[1]) / 2.0 + ((h >>> 16 & 0xFFL) / 255.0 - 0.5) * cell * 0.35;
					double alive = Math.hypot(mx - eye.x, mz - eye.z);
					if (alive > reach) {
						continue;
					}

					// Per-edge brightness, faded with distance.
					float heat = 0.35F + 0.65F * (h >>> 24 & 0xFFL) / 255.0F;
					// Fade falls linearly to zero at reach and heat runs 0.35 to 1.0, so a stroke
					// with temper 0.85 at full heat and half reach gets alpha 0.425.
					float fade = (float) Math.max(0.0, 1.0 - alive / reach);
					for (int w = 0; w < widths.length; w++) {
						int colour = argb(colours[w], temper[w] * heat * fade);
						crack(mesh, pa[0], pa[1], mx, mz, widths[w], colour, su, sv);
						crack(mesh, mx, mz, pb[0], pb[1], widths[w], colour, su, sv);
					}
				}
			}
		}
	}

	/** One crack segment as a flat quad at height 1099. */
	private static void crack(Mesh mesh, double x0, double z0, double x1, double z1, double width, int color, float u, float v) {
		double dx = x1 - x0;
		double dz = z1 - z0;
		double length = Math.sqrt(dx * dx + dz * dz);
		// A zero-length segment has no direction to build a normal from, so it is dropped.
		if (length < 1.0E-3) {
			return;
		}

		double nx = -dz / length * width / 2.0;
		double nz = dx / length * width / 2.0;
		// One block under the ceiling height of 1100 that the dome and beams use.
		double y = 1099.0;
		mesh.at(x0 - nx, y, z0 - nz, u, v, color);
		mesh.at(x0 + nx, y, z0 + nz, u, v, color);
		mesh.at(x1 + nx, y, z1 + nz, u, v, color);
		mesh.at(x1 - nx, y, z1 - nz, u, v, color);
		mesh.quads++;
	}

	/** Seeded glowing arcs drifting around the sky sphere. */
	private static void currents(Mesh mesh, boolean deep, TextureAtlasSprite glow, double clock) {
		if (!Quality.glow()) {
			return;
		}

		mesh.use(true, Atlas.CELESTIAL);
		// Counts and seeds are fixed per kind of realm, so every rebuild yields the same streamers
		// and only the clock moves them.
		int streamers = Math.round((deep ? 46 : 56) * Quality.particles());
		RandomSource rng = RandomSource.create(deep ? 77L : 78L);
		int[] shades = deep ? new int[]{ 0xFF7A20, 0xFFA030, 0xE04010 } : new int[]{ 0x2C9478, 0x4C3C90, 0x3C8C84, 0x6EF0C0 };
		for (int index = 0; index < streamers; index++) {
			Vector3f dir = new Vector3f((float) rng.nextGaussian(), (float) rng.nextGaussian(), (float) rng.nextGaussian()).normalize();
			double speed = 0.010 + rng.nextFloat() * 0.025;
			double offset = rng.nextFloat() * 2.0F * (float) Math.PI;
			int color = shades[rng.nextInt(shades.length)];
			double fan = 0.25 + rng.nextFloat() * 0.35;
			// u and v span the plane perpendicular to dir, so each streamer runs along a great
			// circle; the helper axis switches to x when dir is close to vertical.
			Vector3f u = new Vector3f(dir).cross(Math.abs(dir.y) < 0.9F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
			Vector3f v = new Vector3f(dir).cross(u).normalize();
			int copies = 5;
			for (int i = 0; i < copies; i++) {
				// Five copies trail over fan radians, 0.25 to 0.6, at an angular speed of 0.01 to
				// 0.035 radians per second.
				double angle = offset + clock * speed + fan * i / copies;
				double x = u.x * Math.cos(angle) + v.x * Math.sin(angle);
				double y = u.y * Math.cos(angle) + v.y * Math.sin(angle);
				double z = u.z * Math.cos(angle) + v.z * Math.sin(angle);
				// In the depths copies above y 0.2 are dropped, keeping the currents low in the
				// sky.
				if (deep && y > 0.20) {
					continue;
				}

				// Copy alpha follows sin(π(i + 0.5) / 5): 0.31, 0.81, 1.0, 0.81, 0.31, so each arc
				// is brightest in the middle.
				float alpha = (float) Math.sin(Math.PI * (i + 0.5) / copies);
				double size = 7.0 + 3.0 * Math.sin(i * 1.7 + index);
				mesh.billboard(x, y, z, size, glow, argb(color, alpha * (deep ? 0.16F : 0.13F)), 0.0);
			}
		}
	}

	/**
	 * One hole portal: its glow, its face sprite and the effects around it.
	 * Skipped while the eye is deep inside the body.
	 */
	private static void hole(Mesh mesh, Vec3 eye, RealmSpaces.Portal portal, TextureAtlas celestial, TextureAtlas gui, TextureAtlasSprite glow, TextureAtlasSprite spark, double seconds, double clock) {
		Vec3 centre = portal.body().center();
		double[] pos = new double[3];
		double distance = toward(eye, centre.x, centre.y, centre.z, pos);
		double radius = portal.body().radius();
		// Within half the body's radius nothing of this portal is drawn.
		if (distance < radius * 0.5) {
			return;
		}

		// Whether this is a vent is decided by the portal's own space.
		boolean deep = RealmSpaces.DEPTHS.equals(portal.space());
		int colour = portal.tint();
		// Angular radius of the body as seen from the eye.
		double angular = Math.asin(Math.min(0.995, radius / distance));
		// The face is drawn somewhat larger than the body's angular size.
		double size = RADIUS * Math.tan(angular) / 0.88;
		// clarity swings between 0.7 and 1.0 over time, phase-shifted by the portal's x so portals
		// do not pulse together; vents also multiply in their beat.
		float clarity = (float) (0.85 + 0.15 * Math.sin(seconds * 1.3 + centre.x * 1.0E-3));
		if (deep) {
			clarity *= beat(portal.id(), seconds);
			// Vent beams and embers, or rift streams, are emitted before the face so the face
			// covers them.
			beam(mesh, eye, portal, glow, clock, clarity);
			embers(mesh, eye, portal, spark, clock, clarity);
		}
		if (!deep) {
			streams(mesh, eye, portal, glow, clock);
		}

		// Sizes scale from the face half-width: a body of radius 50 at 500 blocks subtends
		// asin(0.1) ≈ 0.1002 rad, giving size 100 * tan(0.1002) / 0.88 ≈ 11.4, an inner halo of
		// about 29.7 and an outer one of 57.
		int layers = Quality.layers(3);
		mesh.use(true, Atlas.CELESTIAL);
		mesh.billboard(pos[0], pos[1], pos[2], size * 2.6, glow, argb(colour, 0.42F * clarity), 0.0);
		if (layers >= 3) {
			mesh.billboard(pos[0], pos[1], pos[2], size * 5.0, glow, argb(colour, 0.16F * clarity), 0.0);
		}

		// The face uses the GUI atlas and the translucent blend, which opens a new batch.
		mesh.use(false, Atlas.GUI);
		TextureAtlasSprite face = gui.getSprite(ModCommon.id("observatory/" + (deep ? "vent/" : "rift/") + portal.id()));
		// The face turns once every spin seconds; a spin of 0 keeps it still and a negative spin
		// turns it the other way.
		double angle = portal.spin() == 0.0F ? 0.0 : 2.0F * (float) Math.PI * clock / portal.spin();
		mesh.billboard(pos[0], pos[1], pos[2], size, face, 0xFFFFFFFF, angle);
		if (portal.id().equals("eye")) {
			pupil(mesh, gui, pos, size);
		}

		if (layers >= 2 && Quality.glow()) {
			// The id's hash seeds sparks and bolts, so each portal keeps its own pattern across
			// rebuilds.
			sparks(mesh, pos, size, colour, spark, clock, portal.id().hashCode());
			if (!deep && Quality.skyMotion()) {
				bolts(mesh, pos, size, colour, spark, clock, portal.id().hashCode());
			}
		}
	}

	/**
	 * Short jagged bolts flickering out from a rift mouth.
	 */
	private static void bolts(Mesh mesh, double[] pos, double size, int colour, TextureAtlasSprite spark, double seconds, int hash) {
		double ux;
		double uz;
		if (Math.abs(pos[1]) > 0.999) {
			ux = 1.0;
			uz = 0.0;
		} else {
			double vx = -pos[2];
			double vz = pos[0];
			double length = Math.sqrt(vx * vx + vz * vz);
			ux = vx / length;
			uz = vz / length;
		}

		// across is horizontal and perpendicular to the mouth direction, and up is across crossed
		// with it; together they span the plane facing the eye.
		double[] across = { ux, 0.0, uz };
		double[] up = { -uz * pos[1], uz * pos[0] - ux * pos[2], ux * pos[1] };
		float su = (spark.getU0() + spark.getU1()) / 2.0F;
		float sv = (spark.getV0() + spark.getV1()) / 2.0F;
		int near = Rgb.lerp(colour & 0x00FFFFFF, 0xFFFFFF, 0.70F);
		mesh.use(true, Atlas.CELESTIAL);
		for (int strike = 0; strike < 3; strike++) {
			// Each of the three strikes repeats every 2.1 to 3.0 seconds, from 5 hash bits, with
			// its own phase offset.
			double interval = 2.1 + 0.9 * ((hash >>> strike * 5 & 0x1F) / 31.0);
			double local = seconds + strike * 0.83 + (hash & 0xFF) * 0.013;
			long cycle = (long) Math.floor(local / interval);
			double time = local - cycle * interval;
			// A strike is visible only during the first 0.32 seconds of its cycle.
			if (time > LIFE) {
				continue;
			}

			// Alpha falls linearly over LIFE and drops to 0.35 while sin(95 t + strike) is at or
			// below -0.35, giving a fast flicker.
			float alpha = (float) (1.0 - time / LIFE) * (Math.sin(time * 95.0 + strike) > -0.35 ? 1.0F : 0.35F);
			// Hashing the cycle number gives each flash a new angle and a reach of 1.6 to 2.8
			// times size.
			long h = mix(hash * 31L + strike, cycle);
			double angle = (h & 0x3FFL) / 1023.0 * 2.0F * (float) Math.PI;
			double reach = size * (1.6 + 1.2 * ((h >>> 10 & 0xFFL) / 255.0));
			double[][] vertices = bolt(pos, across, up, angle, size * 0.86, reach, h, 8);
			// Layer 0 is a thin near-white core and layer 1 a wider tinted halo; each also draws a
			// branch from the middle vertex, turned 0.55 rad to a side chosen by one hash bit.
			for (int layer = 0; layer < 2; layer++) {
				double weight = layer == 0 ? Math.max(0.05, size * 0.014) : Math.max(0.2, size * 0.06);
				int colour2 = layer == 0 ? argb(near, 0.95F * alpha) : argb(colour & 0x00FFFFFF, 0.32F * alpha);
				strip(mesh, vertices, weight, colour2, su, sv);
				double[][] branch = bolt(vertices[4], across, up, angle + ((h >>> 20 & 1L) == 0L ? 0.55 : -0.55),
						0.0, reach * 0.45, h >>> 7, 4);
				strip(mesh, branch, weight * 0.8, colour2, su, sv);
			}
		}
	}

	/**
	 * A jagged polyline of sky directions leading away from a point, from the
	 * inner to the outer radius.
	 */
	private static double[][] bolt(double[] pos, double[] across, double[] up, double angle,
			double innerRadius, double outerRadius, long h, int parts) {
		// parts segments need parts + 1 points.
		double[][] out = new double[parts + 1][];
		for (int i = 0; i <= parts; i++) {
			double t = i / (double) parts;
			// The first point keeps the base angle; later points wander up to ±0.25 rad, the
			// allowance growing over the first third of the bolt.
			double a = angle + (i == 0 ? 0.0 : ((h >>> i * 6 & 0x3FL) / 63.0 - 0.5) * 0.5 * Math.min(1.0, t * 3.0));
			// The radius in sphere units becomes an offset on the unit direction, after which the
			// point is renormalised back onto the sphere.
			double radius = (innerRadius + (outerRadius - innerRadius) * t) / RADIUS;
			double sx = pos[0] + (across[0] * Math.cos(a) + up[0] * Math.sin(a)) * radius;
			double sy = pos[1] + (across[1] * Math.cos(a) + up[1] * Math.sin(a)) * radius;
			double sz = pos[2] + (across[2] * Math.cos(a) + up[2] * Math.sin(a)) * radius;
			double length = Math.sqrt(sx * sx + sy * sy + sz * sz);
			out[i] = new double[]{ sx / length, sy / length, sz / length };
		}
		return out;
	}

	/**
	 * Turns a polyline of unit directions into one quad per segment, offset to each side along the
	 * segment crossed with its start direction, a vector lying along the sphere's surface.
	 */
	private static void strip(Mesh mesh, double[][] line, double size, int color, float u, float v) {
		for (int i = 0; i + 1 < line.length; i++) {
			double[] from = line[i];
			double[] to = line[i + 1];
			double tx = to[0] - from[0];
			double ty = to[1] - from[1];
			double tz = to[2] - from[2];
			double cx = ty * from[2] - tz * from[1];
			double cy = tz * from[0] - tx * from[2];
			double cz = tx * from[1] - ty * from[0];
			double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
			// A segment parallel to its start direction has no side vector and is skipped.
			if (length < 1.0E-9) {
				continue;
			}
			// Dividing by the cross length makes the half-width exactly size units, since each
			// vertex is from * RADIUS plus or minus c * s.
			double s = size / length;
			mesh.vertex((from[0] - cx * s / RADIUS) * RADIUS, (from[1] - cy * s / RADIUS) * RADIUS, (from[2] - cz * s / RADIUS) * RADIUS, u, v, color);
			mesh.vertex((from[0] + cx * s / RADIUS) * RADIUS, (from[1] + cy * s / RADIUS) * RADIUS, (from[2] + cz * s / RADIUS) * RADIUS, u, v, color);
			mesh.vertex((to[0] + cx * s / RADIUS) * RADIUS, (to[1] + cy * s / RADIUS) * RADIUS, (to[2] + cz * s / RADIUS) * RADIUS, u, v, color);
			mesh.vertex((to[0] - cx * s / RADIUS) * RADIUS, (to[1] - cy * s / RADIUS) * RADIUS, (to[2] - cz * s / RADIUS) * RADIUS, u, v, color);
			mesh.quads++;
		}
	}

	/** Glow motes spiralling in toward a rift mouth. */
	private static void streams(Mesh mesh, Vec3 eye, RealmSpaces.Portal portal, TextureAtlasSprite spark, double clock) {
		if (!Quality.glow()) {
			return;
		}
		Vec3 c = portal.body().center();
		double radius = portal.body().radius();
		// At least two strands, seven at full particle quality.
		int strands = Math.max(2, Math.round(7.0F * Quality.particles()));
		int steps = 10;
		double[] p = new double[3];
		int seed = portal.id().hashCode();
		mesh.use(true, Atlas.CELESTIAL);
		for (int strand = 0; strand < strands; strand++) {
			double start = strand * 2.0F * (float) Math.PI / strands + (seed & 0xFF) * 0.0245;
			// Each strand tilts up to ±0.55 rad out of the horizontal plane, from four bits of the
			// id hash.
			double pitch = (((seed >> (strand % 8)) & 0xF) / 15.0 - 0.5) * 1.1;
			for (int step = 0; step < steps; step++) {
				// t runs 0 to 1 and wraps; ten steps spaced 0.1 apart keep a strand's motes evenly
				// spread as they travel inward at 0.04 per second.
				double t = (clock * 0.04 + (double) step / steps + strand * 0.13) % 1.0;
				// reach shrinks from 3.82 radius at t = 0 to 1.02 radius at t = 1 while around
				// turns by 1.7 radians, so motes spiral in.
				double reach = radius * (1.02 + 2.8 * Math.pow(1.0 - t, 1.4));
				double around = start + (1.0 - t) * 1.7;
				double tilt = pitch;
				double distance = toward(eye,
						c.x + Math.cos(tilt) * Math.cos(around) * reach,
						c.y + Math.sin(tilt) * reach,
						c.z + Math.cos(tilt) * Math.sin(around) * reach, p);
				// Motes within 0.3 radius of the eye are skipped.
				if (distance < radius * 0.3) {
					continue;
				}

				// The half-width equals RADIUS times the mote's size over its distance, the size
				// shrinking toward 0.55 of its start as the mote nears the mouth.
				double size = RADIUS * Math.tan(Math.atan(radius * 0.22 * (0.55 + 0.45 * (1.0 - t)) / distance));
				// Alpha peaks at 0.24 mid-path and is zero at both ends, so the wrap from t 1 back
				// to 0 does not show.
				float fade = (float) Math.sin(Math.PI * t) * 0.24F;
				mesh.billboard(p[0], p[1], p[2], size, spark, argb(portal.tint(), fade), 0.0);
			}
		}
	}

	/** The eye portal's pupil, shifted toward where the camera looks. */
	private static void pupil(Mesh mesh, TextureAtlas gui, double[] pos, double size) {
		Vector3fc view = SpaceEye.toSpace(new Vector3f(Minecraft.getInstance().gameRenderer.mainCamera().forwardVector()));
		// The camera's forward vector, in the same frame as the sky, is projected onto the plane
		// perpendicular to the mouth direction.
		double dot = view.x() * pos[0] + view.y() * pos[1] + view.z() * pos[2];
		double px = view.x() - pos[0] * dot;
		double py = view.y() - pos[1] * dot;
		double pz = view.z() - pos[2] * dot;
		double length = Math.sqrt(px * px + py * py + pz * pz);
		// The pupil moves half of min(0.2, length), so at most 0.1 of a unit direction; at a
		// projected length of 0.5 it moves 0.1 toward where the camera looks.
		double shift = Math.min(0.2, length) / Math.max(1.0E-6, length) * 0.5;
		double dx = pos[0] + px * shift;
		double dy = pos[1] + py * shift;
		double dz = pos[2] + pz * shift;
		double normal = Math.sqrt(dx * dx + dy * dy + dz * dz);
		mesh.billboard(dx / normal, dy / normal, dz / normal, size * 0.30, gui.getSprite(ModCommon.id("observatory/rift/eye_pupil")), 0xFFFFFFFF, 0.0);
	}

	/**
	 * Motes circling in around a mouth, in the plane facing the eye.
	 */
	private static void sparks(Mesh mesh, double[] pos, double size, int colour, TextureAtlasSprite spark, double clock, int seed) {
		mesh.use(true, Atlas.CELESTIAL);
		int motes = Math.round(44.0F * Quality.particles());
		double ax;
		double az;
		if (Math.abs(pos[1]) > 0.999) {
			ax = 1.0;
			az = 0.0;
		} else {
			double len = Math.sqrt(pos[2] * pos[2] + pos[0] * pos[0]);
			ax = -pos[2] / len;
			az = pos[0] / len;
		}

		double bx = -az * pos[1];
		double by = az * pos[0] - ax * pos[2];
		double bz = ax * pos[1];
		int lit = Rgb.lerp(colour & 0x00FFFFFF, 0xFFFFFF, 0.5F);
		for (int mote = 0; mote < motes; mote++) {
			// Golden-ratio steps spread the motes' phases; each completes a cycle in about 9.1
			// seconds.
			double cycle = (clock * 0.11 + mote * 0.6180339 + (seed & 0xFF) * 0.01) % 1.0;
			// Golden-angle spacing of 2.399 rad spreads motes around the mouth, and each turns 2.6
			// rad over its cycle.
			double angle = mote * 2.399 + cycle * 2.6;
			// reach falls from 2.3 size to 0.65 size, faster toward the end because cycle is
			// squared.
			double reach = size * (2.3 - 1.65 * cycle * cycle);
			double px = (ax * Math.cos(angle) + bx * Math.sin(angle)) * reach / RADIUS;
			// The a axis has no y part, so only b contributes to the y offset.
			double py = by * Math.sin(angle) * reach / RADIUS;
			double pz = (az * Math.cos(angle) + bz * Math.sin(angle)) * reach / RADIUS;
			double x = pos[0] + px;
			double y = pos[1] + py;
			double z = pos[2] + pz;
			double length = Math.sqrt(x * x + y * y + z * z);
			// Alpha sin(π cycle) hides each mote's jump back to the outer edge.
			float alpha = (float) Math.sin(Math.PI * cycle);
			mesh.billboard(x / length, y / length, z / length, Math.max(0.35, size * 0.06), spark, argb(lit, 0.90F * alpha), angle);
		}
	}

	/**
	 * A light column rising from a vent portal up to the ceiling.
	 */
	private static void beam(Mesh mesh, Vec3 eye, RealmSpaces.Portal portal, TextureAtlasSprite glow, double clock, float clarity) {
		Vec3 centre = portal.body().center();
		double radius = portal.body().radius();
		int layers = Quality.layers(3);
		float su = (glow.getU0() + glow.getU1()) / 2.0F;
		float sv = (glow.getV0() + glow.getV1()) / 2.0F;
		mesh.use(true, Atlas.CELESTIAL);

		int steps = 18;
		double bottom = centre.y;
		double top = 1100.0;
		double[] a = new double[3];
		double[] b = new double[3];
		double[] c = new double[3];
		double[] d = new double[3];
		int colour = portal.tint();

		// Up to three nested layers: a pale narrow core, a tinted middle and, only with glow on, a
		// wide faint sheath.
		for (int layer = 0; layer < layers; layer++) {
			double inner = layer == 0 ? radius * 0.07 : layer == 1 ? radius * 0.22 : radius * 0.55;
			int core = layer == 0 ? argb(0xFFF4D0, 0.85F * clarity) : layer == 1 ? argb(colour, 0.42F * clarity) : argb(colour, 0.13F * clarity);
			if (layer == 2 && !Quality.glow()) {
				break;
			}
			for (int step = 0; step < steps; step++) {
				double y0 = Mth.lerp((double) step / steps, bottom, top);
				double y1 = Mth.lerp((double) (step + 1) / steps, bottom, top);
				double r0 = inner * wobble(layer, y0, clock);
				double r1 = inner * wobble(layer, y1, clock);
				// Each slice faces the eye: its width runs along the horizontal direction
				// perpendicular to the eye-to-centre line.
				double nx = centre.x - eye.x;
				double nz = centre.z - eye.z;
				double length = Math.max(1.0E-6, Math.sqrt(nx * nx + nz * nz));
				double ox = -nz / length;
				double oz = nx / length;
				// Fade rises from 0.2 at the vent to 1 at 96 blocks up and falls to 0 over the
				// last 260 blocks before the ceiling.
				float fade0 = (float) (Math.min(1.0, (y0 - bottom) / 120.0 + 0.2)
						* Math.min(1.0, (top - y0) / 260.0));
				float fade1 = (float) (Math.min(1.0, (y1 - bottom) / 120.0 + 0.2)
						* Math.min(1.0, (top - y1) / 260.0));

				// Corners become directions from the eye, so the column lands on the sky sphere
				// like the rest of the live layer.
				toward(eye, centre.x - ox * r0, y0, centre.z - oz * r0, a);
				toward(eye, centre.x + ox * r0, y0, centre.z + oz * r0, b);
				toward(eye, centre.x + ox * r1, y1, centre.z + oz * r1, c);
				toward(eye, centre.x - ox * r1, y1, centre.z - oz * r1, d);

				int bottomColor = scaleAlpha(core, fade0);
				int topColor = scaleAlpha(core, fade1);
				mesh.quad(a, b, c, d, su, sv, su, sv, bottomColor, bottomColor, topColor, topColor);
			}
		}
	}

	/**
	 * Embers climbing the column while circling around it.
	 */
	private static void embers(Mesh mesh, Vec3 eye, RealmSpaces.Portal portal, TextureAtlasSprite spark, double clock, float clarity) {
		if (!Quality.glow()) {
			return;
		}
		Vec3 centre = portal.body().center();
		double radius = portal.body().radius();
		double bottom = centre.y;
		double top = 1100.0;
		int embers = Math.round(36.0F * Quality.particles());
		int colour = Rgb.lerp(portal.tint() & 0x00FFFFFF, 0xFFF0C0, 0.55F);
		double[] p = new double[3];
		mesh.use(true, Atlas.CELESTIAL);
		for (int ember = 0; ember < embers; ember++) {
			// t cycles every 22.2 seconds and sets the height, so embers climb from the vent to
			// the ceiling and wrap; golden-ratio steps stagger them.
			double t = (clock * 0.045 + ember * 0.6180339) % 1.0;
			double y = Mth.lerp(t, bottom, top);
			double around = ember * 2.399 + clock * 0.35 + t * 5.0;
			// Each ember keeps its own orbit radius of 0.12 to 0.62 body radii, from the
			// fractional part of its index times 0.377.
			double reach = radius * (0.12 + 0.5 * ((ember * 0.377) % 1.0));
			double distance = toward(eye, centre.x + Math.cos(around) * reach, y, centre.z + Math.sin(around) * reach, p);
			if (distance < 1.0) {
				continue;
			}
			float fade = (float) (Math.sin(Math.PI * t) * clarity);
			// Size shrinks with distance: 0.5 units at 1200 blocks, never below 0.12.
			double size = Math.max(0.12, 600.0 / distance);
			mesh.billboard(p[0], p[1], p[2], size, spark, argb(colour, 0.85F * fade), around);
		}
	}

	/** Radius factor of a column layer along its height; the core stays straight. */
	private static double wobble(int layer, double height, double clock) {
		if (layer == 0) {
			return 1.0;
		}
		// The middle layer varies ±12% and the outer ±24%, in a wave of 140 blocks per radian
		// along the height that moves with the clock.
		return 1.0 + (layer == 1 ? 0.12 : 0.24) * Math.sin(height / 140.0 - clock * 1.6 + layer);
	}

	/**
	 * Brightness factor pulsing with the beat of the vent of the same id.
	 */
	private static float beat(String body, double seconds) {
		for (Vent vent : SkyMap.VENTS) {
			if (vent.id().equals(body)) {
				// A beat level near zero brightens: level 0 gives 0.75 + 0.45 = 1.2, and |level|
				// 0.2 gives about 0.86; seconds wrap hourly before being passed in.
				float level = vent.toBeat((float) (seconds % 3600.0));
				return 0.75F + 0.45F * (float) Math.exp(-Math.abs(level) * 7.0);
			}
		}
		// Ids with no matching vent keep full brightness.
		return 1.0F;
	}

	/**
	 * Collects the layout's islands within reach, again only when the eye has
	 * moved half a cell or the space or quality changed, keeping the nearest
	 * up to a cap.
	 */
	private static void collectIslands(DriftLayout layout, ResourceKey<Level> realm, Vec3 eye) {
		int quality = Quality.version();
		double moved = islesEye == null ? Double.MAX_VALUE : eye.distanceTo(islesEye);
		// The cached list is reused until the eye moves half a layout cell or the space or quality
		// changes.
		if (islesEye != null && realm.equals(islesSpace) && islesQuality == quality && moved < layout.cell() * 0.5) {
			return;
		}

		ISLES.clear();
		double reach = Quality.far(FAR);
		// The query box is the reach square at heights -128 to 127; the circle test below trims
		// its corners.
		layout.forEach(eye.x - reach, -128.0, eye.z - reach, eye.x + reach, 127.0, eye.z + reach, island -> {
			double dx = island.x() - eye.x;
			double dz = island.z() - eye.z;
			if (dx * dx + dz * dz < reach * reach) {
				// flip and variant each take one bit of the island's hash.
				ISLES.add(new Far(island.x(), island.y(), island.z(), island.size(),
						island.kind(), (island.hash() & 1L) == 0L, (int) (island.hash() >>> 1 & 1L)));
			}
		});

		// cap = max(150, 900 * max(0.33, particles)): 900 at particles 1 and 297 at 0.2.
		int cap = Math.max(150, Math.round(ISLANDS * Math.max(0.33F, Quality.particles())));
		if (ISLES.size() > cap) {
			// Only when over the cap are the islands sorted by horizontal distance and the
			// farthest dropped.
			ISLES.sort(Comparator.comparingDouble(island -> {
				double dx = island.x() - eye.x;
				double dz = island.z() - eye.z;
				return dx * dx + dz * dz;
			}));
			ISLES.subList(cap, ISLES.size()).clear();
		}

		islesEye = eye;
		islesSpace = realm;
		islesQuality = quality;
	}

	/**
	 * A haze model driven by the camera's fog: start and end distance
	 * describe the ramp, {@code render} the distance inside which islands
	 * stay hidden.
	 */
	private record Haze(double render, float start, float end, int color) {
		float at(double distance) {
			// Haze grows linearly from start and is capped at 0.9: start 100 and end 300 give 0.5
			// at 200 blocks and 0.9 from 280 on, so islands never vanish fully into it.
			return (float) Mth.clamp((distance - this.start) / (this.end - this.start), 0.0, 0.9);
		}
	}

	/**
	 * Glowing ribbons along nearby currents, in steps that grow with distance,
	 * faded near the eye, by haze and toward the reach.
	 */
	private static void ribbons(Mesh mesh, ResourceKey<Level> realm, Vec3 eye, TextureAtlasSprite glow, Haze haze) {
		if (!Quality.glow()) {
			return;
		}

		boolean deep = RealmSpaces.DEPTHS.equals(realm);
		double reach = Quality.far(RIBBONS);
		int layers = Quality.layers(2);
		int core = deep ? 0xFF9A40 : 0x6EF0C8;
		int edge = deep ? 0xFF4A12 : 0x2C9C8C;
		float su = (glow.getU0() + glow.getU1()) / 2.0F;
		float sv = (glow.getV0() + glow.getV1()) / 2.0F;
		mesh.use(true, Atlas.CELESTIAL);

		// centre is the eye's angle about the y axis; tubes are sampled by angle around it.
		double centre = Math.atan2(eye.z, eye.x);
		double[] p0 = new double[3];
		double[] t0 = new double[3];
		double[] p1 = new double[3];
		double[] t1 = new double[3];

		for (RealmCurrents.Tube tube : RealmCurrents.near(realm, eye.x, eye.z, reach)) {
			// Walk the tube around the eye's angle, at most half a turn each way.
			double window = Math.min(Math.PI, reach / tube.radius());
			// A tube of radius 2000 with reach 1300 is walked 0.65 rad each way; small tubes are
			// capped at half a turn.
			double theta = centre - window;
			double end = centre + window;
			tube.at(theta, p0);
			tube.along(theta, t0);

			while (theta < end) {
				double sx = p0[0] - eye.x;
				double sy = p0[1] - eye.y;
				double sz = p0[2] - eye.z;
				// Step length grows with distance, 0.08 of the distance to the current sample
				// clamped to 6..48 blocks of arc: 300 blocks away a step is 24 blocks.
				theta += Mth.clamp(Math.sqrt(sx * sx + sy * sy + sz * sz) * 0.08, 6.0, 48.0) / tube.radius();
				tube.at(theta, p1);
				tube.along(theta, t1);
				double mx = (p0[0] + p1[0]) / 2.0 - eye.x;
				double my = (p0[1] + p1[1]) / 2.0 - eye.y;
				double mz = (p0[2] + p1[2]) / 2.0 - eye.z;
				double distance = Math.sqrt(mx * mx + my * my + mz * mz);
				// reveal fades in from 64 to 284 blocks, is cut by haze and fades out over the
				// last 200 blocks of reach; segments at or below 0.01 are skipped.
				float reveal = (float) Mth.clamp((distance - 64.0) / 220.0, 0.0, 1.0)
						* (1.0F - haze.at(distance))
						* (float) Mth.clamp((reach - distance) / 200.0, 0.0, 1.0);
				if (reveal > 0.01F) {
					for (int layer = 0; layer < layers; layer++) {
						// Layer 0 is a narrow bright core 1.2 wide and layer 1 a faint edge 5.5
						// wide.
						ribbon(mesh, eye, p0, t0, p1, t1, layer == 0 ? 1.2 : 5.5,
								layer == 0 ? argb(core, 0.28F * reveal) : argb(edge, 0.09F * reveal), su, sv);
					}
				}
				// The end sample becomes the next start, so each point and tangent is computed
				// once.
				System.arraycopy(p1, 0, p0, 0, 3);
				System.arraycopy(t1, 0, t0, 0, 3);
			}
		}
	}

	/** One eye-facing quad of a tube between two tangent samples. */
	private static void ribbon(Mesh mesh, Vec3 eye, double[] p0, double[] t0, double[] p1, double[] t1, double width, int color, float u, float v) {
		double[] left = new double[3];
		double[] right = new double[3];
		// If either end's tangent lines up with its view ray no side vector exists and the quad is
		// skipped.
		if (!side(eye, p0, t0, width / 2.0, left) || !side(eye, p1, t1, width / 2.0, right)) {
			return;
		}

		mesh.at(p0[0] - left[0], p0[1] - left[1], p0[2] - left[2], u, v, color);
		mesh.at(p0[0] + left[0], p0[1] + left[1], p0[2] + left[2], u, v, color);
		mesh.at(p1[0] + right[0], p1[1] + right[1], p1[2] + right[2], u, v, color);
		mesh.at(p1[0] - right[0], p1[1] - right[1], p1[2] - right[2], u, v, color);
		mesh.quads++;
	}

	/** Half-width offset at a tube point, perpendicular to the tangent and the view ray. */
	private static boolean side(Vec3 eye, double[] p, double[] t, double half, double[] out) {
		double vx = p[0] - eye.x;
		double vy = p[1] - eye.y;
		double vz = p[2] - eye.z;
		// The tangent crossed with the view vector is perpendicular to both, so the ribbon turns
		// its face toward the eye.
		double ox = t[1] * vz - t[2] * vy;
		double oy = t[2] * vx - t[0] * vz;
		double oz = t[0] * vy - t[1] * vx;
		double length = Math.sqrt(ox * ox + oy * oy + oz * oz);
		if (length < 1.0E-6) {
			return false;
		}

		out[0] = ox / length * half;
		out[1] = oy / length * half;
		out[2] = oz / length * half;
		return true;
	}

	private static void islands(Mesh mesh, Vec3 eye, DriftLayout layout, List<Far> items, Haze haze, TextureAtlas celestial, TextureAtlasSprite glow) {
		// All glows of the list go out first in one glow batch, then all bodies in one translucent
		// batch, so halos sit behind every body of the same range.
		mesh.use(true, Atlas.CELESTIAL);
		for (Far island : items) {
			island(mesh, eye, layout, island, haze, celestial, glow, true);
		}
		mesh.use(false, Atlas.CELESTIAL);
		for (Far island : items) {
			island(mesh, eye, layout, island, haze, celestial, glow, false);
		}
	}

	private static void island(Mesh mesh, Vec3 eye, DriftLayout layout, Far island, Haze haze, TextureAtlas celestial, TextureAtlasSprite glow, boolean lights) {
		double reveal = haze.render();
		double dx = island.x() - eye.x;
		double dz = island.z() - eye.z;
		// Islands fade in around the render distance.
		double flat = Math.sqrt(dx * dx + dz * dz);
		// Alpha rises from 0 at 24 blocks inside the clearing to 1 at 32 beyond it: with a
		// clearing of 192, 168 blocks gives 0 and 224 gives 1.
		float alpha = (float) Mth.clamp((flat - (reveal - 24.0)) / 56.0, 0.0, 1.0);
		if (alpha <= 0.01F) {
			return;
		}
		// Skip islands too small to see.
		double size = island.size() * 1.15;
		double distance = Math.sqrt(flat * flat + (island.y() - eye.y) * (island.y() - eye.y));
		// A projected half-width below 0.04 sphere units is dropped: an island of size 10 is
		// dropped beyond about 28750 blocks.
		if (RADIUS * size / Math.max(1.0, distance) < 0.04) {
			return;
		}

		DriftLayout.Kind kind = layout.kind(island.kind());
		float hazeAt = haze.at(distance);
		// In the lights pass only glowing kinds emit, a halo 2.2 times the body size faded by
		// alpha and haze; bodies come in the second pass.
		if (lights) {
			if (kind.glow() && Quality.glow()) {
				mesh.standing(island.x(), island.y(), island.z(), size * 2.2, glow, argb(kind.color(), 0.32F * alpha * (1.0F - hazeAt)));
			}
			return;
		}

		// The switch covers every shape; the sprite name joins shape and variant.
		String shape = switch (kind.shape()) {
			case ISLE -> "isle";
			case DRUSE -> "druse";
			case COMB -> "comb";
			case SKEIN -> "skein";
			case BLOB -> "blob";
			case RIBS -> "ribs";
		};
		// Tint toward the haze colour by the haze amount, then fade by alpha.
		int tinted = 0xFF000000 | Rgb.lerp(kind.color(), haze.color(), hazeAt);
		mesh.standing(island.x(), island.y(), island.z(), size, celestial.getSprite(ModCommon.id("realm/island_" + shape + "_" + island.variant())), scaleAlpha(tinted, alpha), island.flip());
	}

	private static int argb(int colour, float alpha) {
		// Replaces the alpha of an RGB colour, clamped to 0..1: 0.5 gives round(127.5) = 128, so
		// 0x123456 becomes 0x80123456.
		int amount = Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
		return amount << 24 | colour & 0x00FFFFFF;
	}

	private static int scaleAlpha(int argb, float amount) {
		// Multiplies the existing alpha: 0xFF at 0.5 becomes 128, while 0x80 at 0.5 becomes 64.
		int alpha = argb >>> 24 & 0xFF;
		return Math.round(alpha * Mth.clamp(amount, 0.0F, 1.0F)) << 24 | argb & 0x00FFFFFF;
	}

	private static long mix(long value, long stream) {
		// Deterministic 64-bit hash of a value and a stream, used for crack nodes, edges and bolt
		// cycles: both are multiplied by constants and xored, then three xor-shift-by-33 rounds
		// with multiplies spread every input bit so callers can cut bit fields from the result.
		long hash = value * -7046029254386353131L ^ stream * -4417276706812531889L ^ 0x2545F4914F6CDD1DL;
		hash = (hash ^ hash >>> 33) * -49064778989728563L;
		hash = (hash ^ hash >>> 33) * -4265267296055464877L;
		return hash ^ hash >>> 33;
	}

	/** Releases the three frame layers, keeping the backdrop and the islands. */
	private static void closeFrame() {
		LIVE.close();
		SCENE.close();
		DOME.close();
		// Clearing the eyes makes the next prepare rebuild the scene and live layers.
		sceneEye = null;
		liveEye = null;
	}

	private static void closeBackdrop() {
		if (backdrop != null) {
			backdrop.close();
			backdrop = null;
		}
		backdropQuads = 0;
	}
}

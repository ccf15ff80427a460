/*
 * Runs post-processing chains, read from JSON resources, against the main render target. process
 * resolves each requested id through chain(), which parses and caches a Chain or records the id in
 * FAILED so it is not loaded again. Each Chain holds named Targets and an ordered list of Passes;
 * each pass samples its inputs and draws into its output. keepDepth advances the frame counter,
 * and it copies world depth only while a depth-reading chain has run recently. After a process
 * call, requested chains keep their persistent targets and others release them.
 */
package me.welbevik.unbound.mc.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jspecify.annotations.Nullable;

/**
 * Runs post-effect chains, loaded from {@code post_effect/*.json} resources, on the main
 * render target. Only fragments the renderer has its own program for can run; uniforms
 * are packed std140.
 */
public final class PostEffects {
	/** The name of the main render target. */
	private static final String MAIN = "minecraft:main";

	/**
	 * Parsed chains by id; an entry stays until its chain throws while running.
	 */
	private static final Map<ResourceLocation, PostEffects.Chain> CHAINS = new HashMap<>();

	/**
	 * Ids that could not be loaded or threw while running; chain() skips them, so a broken chain
	 * logs once instead of every frame.
	 */
	private static final Set<ResourceLocation> FAILED = new HashSet<>();

	/** The copy of the world's depth buffer, for passes that sample the main target's depth. */
	private static @Nullable RenderTarget worldDepth;
	/**
	 * Frame at which a depth-reading chain last ran. It starts far in the past so the first frames
	 * skip the copy; half of Long.MIN_VALUE keeps frame - depthWanted from overflowing (1 -
	 * Long.MIN_VALUE would wrap negative and pass the test).
	 */
	private static long depthWanted = Long.MIN_VALUE / 2;
	/**
	 * Counts keepDepth calls; process stamps depthWanted with the current count.
	 */
	private static long frame;

	private PostEffects() {
	}

	/**
	 * Copies the frame's world depth while a chain has read depth within the last two
	 * frames, so its passes can sample it.
	 */
	public static void keepDepth(RenderTarget main) {
		++frame;

		// Example: a depth-reading chain ran at frame 10; copies happen through frame 12, stop at
		// 13, and the copy target is destroyed at frame 211.
		if (frame - depthWanted > 2 || !Targets.ready(main)) {
			// No chain reads depth: skip the copy, and free its storage after a long idle.
			if (worldDepth != null && frame - depthWanted > 200) {
				worldDepth.destroyBuffers();
				worldDepth = null;
			}
			return;
		}

		worldDepth = DepthCopy.like(worldDepth, main);
		DepthCopy.copy(worldDepth, main);
		// Rebinds the main target for writing after the copy, so later drawing goes into it.
		main.bindWrite(true);
	}

	/** Runs the named chains on the main target; chains not run free their persistent targets. */
	public static void process(List<ResourceLocation> ids) {
		var main = Minecraft.getInstance().getMainRenderTarget();
		// Chains run in this call; any cached chain outside this set releases its persistent
		// targets at the end.
		var keep = new java.util.HashSet<PostEffects.Chain>();

		for (var id : ids) {
			var chain = chain(id);

			// When main is not ready, no chain runs, so every cached chain loses its persistent
			// targets in the loop below.
			if (chain != null && Targets.ready(main)) {
				// The next keepDepth calls then copy depth; until a copy exists, a main-depth
				// input samples the main target itself.
				if (chain.readsDepth()) {
					depthWanted = frame;
				}

				keep.add(chain);

				try {
					chain.process(main);
				} catch (RuntimeException e) {
					ModCommon.LOGGER.warn("Post effect {} failed and is switched off", id, e);
					FAILED.add(id);
					CHAINS.remove(id);
					chain.close();
				}
			}
		}

		// A chain removed above is no longer in CHAINS, so it is not touched here again.
		for (var chain : CHAINS.values()) {
			if (!keep.contains(chain)) {
				chain.closePersistent();
			}
		}
	}

	private static @Nullable PostEffects.Chain chain(ResourceLocation id) {
		var chain = CHAINS.get(id);

		// Example: id "ns:glow" is read from "ns:post_effect/glow.json".
		if (chain == null && !FAILED.contains(id)) {
			var file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "post_effect/" + id.getPath() + ".json");

			try (var reader = Minecraft.getInstance().getResourceManager().openAsReader(file)) {
				chain = PostEffects.Chain.parse(id, JsonParser.parseReader(reader).getAsJsonObject());
			} catch (Exception e) {
				// A missing file or a chain this version cannot run is switched off.
				ModCommon.LOGGER.warn("Post effect {} is not available in this version: {}", id, e.toString());
				FAILED.add(id);
				return null;
			}

			// Parse errors also reach the catch above, since parse throws for unknown targets,
			// missing programs and unsupported uniform types.
			CHAINS.put(id, chain);
		}

		return chain;
	}

	/**
	 * A named intermediate target, created lazily by get. A width or height of 0 follows the main
	 * target.
	 */
	private static final class Target {
		final String name;

		final int width;

		final int height;

		final boolean persistent;

		@Nullable RenderTarget frame;

		Target(String name, int width, int height, boolean persistent) {
			this.name = name;
			this.width = width;
			this.height = height;
			this.persistent = persistent;
		}

		RenderTarget get(RenderTarget main) {
			// Example: width 0, height 256 on a 1920x1080 main target gives 1920x256; sizes are
			// clamped to at least 1.
			var w = width > 0 ? width : main.width;
			var h = height > 0 ? height : main.height;
			frame = Targets.sized(frame, name, Math.max(1, w), Math.max(1, h));
			return frame;
		}

		void close() {
			if (frame != null) {
				frame.destroyBuffers();
				frame = null;
			}
		}

	}

	/**
	 * Either a texture resource (texture set, target null, width and height from JSON) or a render
	 * target (target set, width and height 0, size read from the target when drawn).
	 */
	private record Input(String sampler, @Nullable String target, boolean depth, @Nullable ResourceLocation texture, int width, int height, Sampling sampling) {
	}

	/**
	 * info is the SamplerInfo block, refilled every time the pass runs.
	 */
	private record Pass(String label, PostPipeline pipeline, List<PostEffects.Input> inputs, String output, List<Map.Entry<String, UniformBlock>> blocks, UniformBlock info) {
	}

	private static final class Chain {
		private final Map<String, PostEffects.Target> targets = new HashMap<>();

		private final List<PostEffects.Pass> passes = new ArrayList<>();

		static PostEffects.Chain parse(ResourceLocation id, JsonObject json) {
			var chain = new PostEffects.Chain();

			for (var target : GsonHelper.getAsJsonObject(json, "targets", new JsonObject()).entrySet()) {
				var properties = target.getValue().getAsJsonObject();
				var name = key(target.getKey());
				chain.targets.put(
					name,
					new PostEffects.Target(
						id + " " + name,
						GsonHelper.getAsInt(properties, "width", 0),
						GsonHelper.getAsInt(properties, "height", 0),
						GsonHelper.getAsBoolean(properties, "persistent", false)
					)
				);
			}

			var index = 0;

			for (var element : GsonHelper.getAsJsonArray(json, "passes")) {
				var pass = element.getAsJsonObject();
				var pipeline = PostPipeline.of(fragment(GsonHelper.getAsString(pass, "fragment_shader"))).build();

				if (!pipeline.ready()) {
					throw new IllegalStateException("no program for " + GsonHelper.getAsString(pass, "fragment_shader"));
				}

				var inputs = new ArrayList<PostEffects.Input>();

				for (var in : GsonHelper.getAsJsonArray(pass, "inputs", new JsonArray())) {
					var input = in.getAsJsonObject();
					// Example: sampler_name "Diffuse" binds "DiffuseSampler".
					var name = GsonHelper.getAsString(input, "sampler_name") + "Sampler";
					var interpolate = GsonHelper.getAsBoolean(input, "bilinear", false) ? Sampling.LINEAR : Sampling.NEAREST;

					if (input.has("location")) {
						// Example: location "ns:noise" loads "ns:textures/effect/noise.png".
						var source = ResourceLocation.parse(GsonHelper.getAsString(input, "location"));
						inputs.add(
							new PostEffects.Input(
								name,
								null,
								false,
								source.withPath(path -> "textures/effect/" + path + ".png"),
								GsonHelper.getAsInt(input, "width"),
								GsonHelper.getAsInt(input, "height"),
								interpolate
							)
						);
					} else {
						var name0 = key(GsonHelper.getAsString(input, "target"));

						// Every target a pass names must be declared under targets or be the main
						// target, so bad names fail at load rather than while drawing.
						if (!name0.equals(MAIN) && !chain.targets.containsKey(name0)) {
							throw new IllegalStateException("unknown target " + name0);
						}

						inputs.add(new PostEffects.Input(name, name0, GsonHelper.getAsBoolean(input, "use_depth_buffer", false), null, 0, 0, interpolate));
					}
				}

				var output = key(GsonHelper.getAsString(pass, "output"));

				if (!output.equals(MAIN) && !chain.targets.containsKey(output)) {
					throw new IllegalStateException("unknown target " + output);
				}

				var blocks = new ArrayList<Map.Entry<String, UniformBlock>>();

				for (var uniform : GsonHelper.getAsJsonObject(pass, "uniforms", new JsonObject()).entrySet()) {
					var values = std140(uniform.getValue().getAsJsonArray());
					// Four bytes per packed float.
					var block = UniformBlock.create(uniform.getKey(), values.length * 4);
					block.put(values);
					blocks.add(Map.entry(uniform.getKey(), block));
				}

				// Two floats for the output size, then two per input.
				var info = UniformBlock.create("SamplerInfo", (inputs.size() + 1) * 8);
				// Labels are the chain id plus the pass index, e.g. "ns:glow/0".
				chain.passes.add(new PostEffects.Pass(id + "/" + index++, pipeline, inputs, output, blocks, info));
			}

			return chain;
		}

		private static String key(String target) {
			// Normalises names, so "main" and "minecraft:main" both equal MAIN.
			return ResourceLocation.parse(target).toString();
		}

		/** The renderer's own program for a fragment shader id: ours under post/, or vanilla's blit. */
		private static String fragment(String id) {
			var loc = ResourceLocation.parse(id);

			// Accepted: any unbound id under post/, or exactly minecraft:post/blit;
			// "unbound:post/bloom" yields "bloom".
			if (!loc.getPath().startsWith("post/") || !loc.getNamespace().equals("unbound") && !loc.toString().equals("minecraft:post/blit")) {
				throw new IllegalStateException("fragment " + id + " has no 1.21.1 program");
			}

			return loc.getPath().substring("post/".length());
		}

		/** The uniform values, packed to std140: scalars round to 4 bytes, vectors to 8 and 16. */
		private static float[] std140(JsonArray uniforms) {
			var floats = new float[64];
			var used = 0;

			for (var uniform : uniforms) {
				var object = uniform.getAsJsonObject();
				var components = switch (GsonHelper.getAsString(object, "type")) {
					case "float", "int" -> 1;
					case "vec2", "ivec2" -> 2;
					case "vec3", "ivec3" -> 3;
					case "vec4", "ivec4" -> 4;
					default -> throw new IllegalStateException("uniform type " + GsonHelper.getAsString(object, "type") + " is not supported in 1.21.1");
				};
				// vec3 aligns to four floats like vec4.
				var align = components == 1 ? 1 : components == 2 ? 2 : 4;
				// Trace: float, vec3, vec2 places the float at 0 (used 1), the vec3 at 4 (used 7),
				// the vec2 at 8 (used 10); the result is 12 floats.
				var offset = (used + align - 1) / align * align;
				var value = object.get("value");

				// One doubling is enough, since a single uniform adds at most three padding floats
				// and four values.
				if (offset + components > floats.length) {
					floats = Arrays.copyOf(floats, floats.length * 2);
				}

				// An array value supplies exactly components entries; a plain number fills only
				// the first slot.
				if (value.isJsonArray()) {
					for (var i = 0; i < components; i++) {
						floats[offset + i] = value.getAsJsonArray().get(i).getAsFloat();
					}
				} else {
					floats[offset] = value.getAsFloat();
				}

				used = offset + components;
			}

			// Rounded up to whole 16-byte rows, with one row even for an empty list.
			return Arrays.copyOf(floats, Math.max(4, (used + 3) / 4 * 4));
		}

		boolean readsDepth() {
			for (var pass : passes) {
				for (var input : pass.inputs()) {
					if (input.depth()) {
						return true;
					}
				}
			}

			return false;
		}

		void process(RenderTarget main) {
			for (var pass : passes) {
				var output = frame(pass.output(), main);
				// Output width and height, then each input's width and height in order, matching
				// the SamplerInfo size set in parse.
				var values = new float[(pass.inputs().size() + 1) * 2];
				values[0] = output.width;
				values[1] = output.height;
				var at = 2;

				try (var batch = PostPass.into(pass.label(), pass.pipeline(), output)) {
					for (var input : pass.inputs()) {
						if (input.texture() != null) {
							var texture = Minecraft.getInstance().getTextureManager().getTexture(input.texture());
							batch.sampleTexture(input.sampler(), texture.getId(), input.sampling());
							values[at++] = input.width();
							values[at++] = input.height();
						} else {
							var source = frame(input.target(), main);

							if (input.depth()) {
								// The main target's depth is read from the world depth copy
								// when that copy matches the target's size.
								if (MAIN.equals(input.target()) && worldDepth != null && worldDepth.width == main.width && worldDepth.height == main.height) {
									source = worldDepth;
								}

								batch.sampleDepth(input.sampler(), source, source, input.sampling());
							} else {
								batch.sample(input.sampler(), source, input.sampling());
							}

							values[at++] = source.width;
							values[at++] = source.height;
						}
					}

					pass.info().put(values);
					batch.block("SamplerInfo", pass.info());

					for (var uniform : pass.blocks()) {
						batch.block(uniform.getKey(), uniform.getValue());
					}

					batch.draw();
				}
			}
		}

		private RenderTarget frame(String target, RenderTarget main) {
			// Main maps to itself; other names go through Target.get, which sizes the target for
			// this frame.
			return target.equals(MAIN) ? main : targets.get(target).get(main);
		}

		void closePersistent() {
			for (var target : targets.values()) {
				// Non-persistent targets stay allocated while the chain is cached.
				if (target.persistent) {
					target.close();
				}
			}
		}

		void close() {
			// Frees every target, persistent or not.
			targets.values().forEach(PostEffects.Target::close);
		}
	}
}

/*
 * Draws a rotatable 3D projection of a blueprint inside a GUI area. Below it, the view draws a row
 * of layer controls, a world-preview button, the heart entry and a per-block count list, and it
 * turns mouse presses, drags and releases into rotation, layer changes or a picked item. Each draw
 * rebuilds the camera, sorts the visible blocks from far to near and blits real model quads
 * through an affine pose for each face. It also records every drawn face and control rectangle,
 * and press, drag, release and point read those records from the last frame. Model quads are
 * cached per block state in a static map, which is cleared when the client's model set changes. A
 * static reference to the last drawn view and its draw time lets other code find the scheme
 * currently on screen.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.block.Blueprint;
import me.welbevik.unbound.client.render.SchemeGhost;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * интерактивная 3D-схема структуры: вращение, слои, компас,
 * настоящие текстуры блоков через {@link GuiGraphicsExtractor#pose()}.
 */
public final class SchemeView {
	/** начальный ракурс и пределы наклона камеры, в градусах. */
	private static final float YAW = 32f, PITCH = 32f, PITCH_MIN = 16f, PITCH_MAX = 58f;
	/**
	 * Upper bound in pixels for one block edge: small structures stop growing at this size, and
	 * larger ones shrink to fit the width and height.
	 */
	private static final float MAX_EDGE = 26f;
	/** пределы высоты окна схемы в пикселях. */
	private static final int MIN_HEIGHT = 130, MAX_HEIGHT = 236;
	/** скорость самовращения, пока игрок не крутил схему, градусы/с. */
	private static final float IDLE_TURN = 9f;
	/**
	 * Duration in seconds of the slide-in of the focused layer; draw divides the elapsed
	 * milliseconds by 1000 and then by this, so the animation completes after 240 ms.
	 */
	private static final float SLIDE = 0.24f;
	/** масштаб UV атласа для блита: текстура размером 4194304 по обеим осям. */
	private static final float UV_SCALE = 4194304f;
	/**
	 * ARGB colour of the one-pixel borders around the canvas and of the top separator.
	 */
	private static final int FRAME = 0xFF333C66;

	/**
	 * Result of press: NONE leaves the click to the caller, HANDLED consumes it, and CLOSE is
	 * returned only when the world preview has just been turned on.
	 */
	public enum Action { NONE, HANDLED, CLOSE }

	/**
	 * Integer screen rectangle with half-open bounds: contains includes the left and top edges and
	 * excludes the right and bottom ones, so rectangles that touch never both claim a pixel.
	 */
	public record Rect(int x, int y, int w, int h) {
		/**
		 * Zero-size placeholder used before the first draw; it contains no point, and point()
		 * treats width 0 as absent.
		 */
		static final Rect EMPTY = new Rect(0, 0, 0, 0);

		public boolean contains(double px, double py) {
			return px >= x && py >= y && px < x + w && py < y + h;
		}

		public int right() { return x + w; }

		public int bottom() { return y + h; }

		/**
		 * Float centre, so odd widths are not rounded.
		 */
		float centerX() { return x + w / 2f; }

		float centerY() { return y + h / 2f; }
	}

	/**
	 * Last instance whose draw ran; shared across all instances and overwritten on each draw.
	 */
	private static @Nullable SchemeView shown;

	/** схема, нарисованная за последние 250 мс, иначе {@code null}. */
	public static @Nullable SchemeView shown() {
		// Uses drawnNanos, which each draw sets, so a view that is no longer drawn stops being
		// reported after a quarter second.
		return shown != null && Util.getNanos() - shown.drawnNanos < 250_000_000L ? shown : null;
	}

	/**
	 * Blueprint of the last frame; draw compares it by identity and resets camera and layer state
	 * when a different object is passed.
	 */
	private @Nullable Blueprint blueprint;
	private float yaw = YAW, pitch = PITCH;
	/** игрок сам крутил схему: самовращение отключено. */
	private boolean touched;
	/** инерция вращения после перетаскивания, градусы/с. */
	private float spin;
	/**
	 * While true, only layers up to layer are shown; layer is counted from the lowest occupied
	 * height, not as a world Y.
	 */
	private boolean layered;
	private int layer;
	/**
	 * Millisecond time of the last layer switch, which drives the slide animation; a value of 0
	 * makes the animation already finished.
	 */
	private long layerChanged;
	/**
	 * lastNanos gives the frame delta for idle rotation and inertia; drawnNanos marks the frame
	 * time for shown() and visible().
	 */
	private long lastNanos, drawnNanos;
	/**
	 * pressed lasts from a press on the canvas until release; dragged becomes true once the
	 * accumulated movement passes 3 pixels, which turns the gesture from a click into a rotation.
	 */
	private boolean pressed, dragged;
	/**
	 * Sum of absolute dx and dy since the press.
	 */
	private float moved;
	/**
	 * Time of the press or of the last drag event; used both for the spin speed and to drop
	 * inertia if the mouse rested before release.
	 */
	private long dragNanos;

	/**
	 * clip is the caller's visible area; viewport is the canvas rectangle computed by the last
	 * draw.
	 */
	private Rect clip = Rect.EMPTY, viewport = Rect.EMPTY;
	/**
	 * Control rectangles from the last frame; press hit-tests them and point reports them.
	 */
	private Rect down = Rect.EMPTY, up = Rect.EMPTY, toggle = Rect.EMPTY, world = Rect.EMPTY;
	/**
	 * One rectangle per row of the count list, in drawing order.
	 */
	private final List<Rect> rows = new ArrayList<>();
	/**
	 * hovered is the block found under the cursor in this frame; glow is the previous frame's
	 * hovered block and drives the highlight, so the highlight lags the cursor by one frame.
	 */
	private @Nullable Block glow, hovered;
	/**
	 * Item of the hovered block, which release returns on a click.
	 */
	private @Nullable Item pointed;

	/**
	 * Screen parallelograms of every face drawn this frame, in drawing order, so later entries lie
	 * in front; hit testing walks the list from the end.
	 */
	private final List<Face> faces = new ArrayList<>();
	/**
	 * Count of faces drawn in this frame, reported by describe.
	 */
	private int drawnFaces;
	/**
	 * edge is pixels per block unit; cost is the smoothed draw time in milliseconds.
	 */
	private float edge, cost;

	/** квад блока: четыре вершины xyz, четыре угла текстуры, атлас, сторона грани, сторона закрывающего соседа. */
	private record Quad(float[] xyz, float[] uv, Identifier atlas, Direction direction, @Nullable Direction cull) {
	}

	/** экранный параллелограмм нарисованной грани — для поиска блока под курсором. */
	private record Face(int piece, float ax, float ay, float ux, float uy, float vx, float vy) {
	}

	/**
	 * A block prepared for one frame: index -1 is the heart at the origin, marker means a
	 * translucent cube instead of model quads, alpha and lift animate the focused layer, and
	 * current marks blocks on the focused layer.
	 */
	private record Shown(int index, BlockPos at, Block block, BlockState state, boolean marker, float shade, float alpha, float lift, boolean current) {
	}

	/**
	 * Cache from block state to converted quads, shared by all views; its entries belong to the
	 * set held in models.
	 */
	private static final Map<BlockState, List<Quad>> QUADS = new HashMap<>();
	/**
	 * Model set the cache was built from; a different instance from the model manager clears the
	 * cache.
	 */
	private static @Nullable BlockStateModelSet models;

	/**
	 * один кадр схемы. {@code x}, {@code y} — левый верхний угол, {@code width} — ширина,
	 * {@code clip} — видимая область, вне которой мышь не учитывается; возвращает низ нарисованного.
	 */
	public int draw(GuiGraphicsExtractor g, Ui.View view, Rect clip, Blueprint blueprint, int x, int y, int width) {
		// One clock reading serves the frame delta, the drawn time and the cost measured at the
		// end.
		long now = Util.getNanos();
		shown = this;
		if (blueprint != this.blueprint) reset(blueprint);
		// The first frame gives 0, and gaps longer than 0.1 s are clamped so that a stalled frame
		// does not jump the rotation or inertia; for example, 50 ms between frames gives dt 0.05.
		float dt = lastNanos == 0 ? 0f : Mth.clamp((now - lastNanos) / 1e9f, 0f, 0.1f);
		lastNanos = now;
		drawnNanos = now;
		// Seconds within the current hour, which keeps the float small; used only for the pulse
		// wave.
		float time = Util.getMillis() % 3_600_000 / 1000f;

		// пока не трогали — медленно вращаем; после броска — затухающая инерция.
		if (!pressed) {
			// At 9 degrees per second and 60 fps the structure turns 0.15 degrees per frame.
			if (!touched) yaw += IDLE_TURN * dt;
			else if (Math.abs(spin) > 1f) {
				yaw += spin * dt;
				// Exponential decay at rate 3.5 per second: after one second about 3% of the spin
				// remains, and it stops being applied once it falls below 1 degree per second.
				spin *= (float) Math.exp(-dt * 3.5f);
			}
		}

		this.clip = clip;
		// The highlight uses the last frame's hover because the hover search runs only after the
		// blocks are drawn.
		glow = hovered;
		// While pressed, hovered and pointed are not cleared, and the 3D hover search below is
		// skipped.
		if (!pressed) {
			hovered = null;
			pointed = null;
		}
		// A mouse outside clip counts as no hover for everything below, even if it lies over a
		// control.
		boolean reachable = clip.contains(view.mouseX(), view.mouseY());
		g.fill(x, y, x + width, y + 1, FRAME);
		y += 10;
		Ui.text(g, Texts.guide("structure"), x, y, Ui.GOLD, 1);
		Ui.textRight(g, Texts.guide("scheme.drag"), x + width, y, Ui.TEXT_FAINT, 1);
		y += 18;

		// границы структуры вместе с сердцем в начале координат.
		List<Blueprint.Piece> pieces = blueprint.pieces();
		int[] heights = blueprint.heights();
		// heights holds the lowest and highest Y; for example, {-1, 3} gives 5 layers, with floor
		// = -1 + layer.
		int layers = heights[1] - heights[0] + 1;
		// Keeps layer within the current layer count.
		layer = Mth.clamp(layer, 0, layers - 1);
		int floor = heights[0] + layer;
		// Bounds start at 0 so the heart at the origin always lies inside them, even if no piece
		// reaches it.
		int minX = 0, maxX = 0, minY = 0, maxY = 0, minZ = 0, maxZ = 0;
		for (Blueprint.Piece part : pieces) {
			BlockPos at = part.offset();
			minX = Math.min(minX, at.getX());
			maxX = Math.max(maxX, at.getX());
			minY = Math.min(minY, at.getY());
			maxY = Math.max(maxY, at.getY());
			minZ = Math.min(minZ, at.getZ());
			maxZ = Math.max(maxZ, at.getZ());
		}
		// Centre of the occupied cells: a block at x covers x..x+1, hence the +1; for example,
		// minX -2 and maxX 2 give centerX 0.5.
		float centerX = (minX + maxX + 1) / 2f, centerY = (minY + maxY + 1) / 2f, centerZ = (minZ + maxZ + 1) / 2f;
		// Horizontal half-diagonal of the footprint, the widest the footprint can appear at any
		// yaw; for example, 5 by 3 blocks give sqrt(6.25 + 2.25) ≈ 2.92.
		float radius = Mth.sqrt(Mth.square((maxX + 1 - minX) / 2f) + Mth.square((maxZ + 1 - minZ) / 2f));
		float height = maxY + 1 - minY;

		// масштаб и высоту рамки берем по проекции на экран при всех углах наклона из допустимого
		// диапазона, чтобы высокая постройка не вылезала из рамки.
		float span = 0f;
		// Samples 9 pitches from 16 to 58 degrees; at each one the projected height of a cylinder
		// with this radius and height is 2r·sin + h·cos, and the largest is kept.
		for (int step = 0; step <= 8; step++) {
			float angle = Mth.lerp(step / 8f, PITCH_MIN, PITCH_MAX) * Mth.DEG_TO_RAD;
			span = Math.max(span, 2f * radius * Mth.sin(angle) + height * Mth.cos(angle));
		}
		// размер клетки: влезть по ширине и не выше 210 пикселей по высоте.
		edge = Math.min(MAX_EDGE, Math.min((width - 24) / (2f * radius), 210f / span));
		// высота окна: проекция плюс поля.
		int embed = Mth.clamp(Mth.ceil(span * edge + 26f), MIN_HEIGHT, MAX_HEIGHT);
		// Example: width 200, radius 2.92 and span 8 give edge = min(26, 176/5.84 ≈ 30.1, 26.25) =
		// 26, and a window height of ceil(8·26 + 26) = 234, under the 236 cap.
		viewport = new Rect(x, y, width, embed);

		g.fillGradient(x, y, x + width, y + embed, 0xFF0C1330, 0xFF04060D);
		g.fill(x, y, x + width, y + 1, FRAME);
		g.fill(x, y + embed - 1, x + width, y + embed, FRAME);
		g.fill(x, y, x + 1, y + embed, FRAME);
		g.fill(x + width - 1, y, x + width, y + embed, FRAME);

		// Everything drawn until Clip.pop is clipped to the inside of the border, so this push
		// must stay paired with that pop.
		Clip.push(g, x + 1, y + 1, x + width - 1, y + embed - 1);
		// центр структуры чуть ниже середины рамки.
		Camera camera = new Camera(yaw, pitch, edge, viewport.centerX(), viewport.centerY() + 4f, centerX, centerY, centerZ);
		// The floor grid lies at the lowest Y of the structure, under the bottom layer.
		drawFloor(g, camera, minX, maxX, minY, minZ, maxZ);
		// компас нужен, только если ориентация задана сторонами света.
		if (blueprint.turn() == Blueprint.Turn.WORLD) drawCompass(g, camera, minX, maxX, minY, minZ, maxZ);

		// slide runs from 0 to 1 over SLIDE seconds after a layer switch and stays 1 when not
		// layered; after easing, it fades in the focused layer and lowers it into place.
		float slide = Ui.easeOut(layered ? Math.min(1f, (Util.getMillis() - layerChanged) / 1000f / SLIDE) : 1f);
		List<Shown> visible = new ArrayList<>();
		// Keyed by packed position so drawBlock can look up neighbours for face culling; a later
		// entry at the same position replaces an earlier one.
		Map<Long, Shown> byPosition = new HashMap<>();
		BlockState heartFace = blueprint.heartShown(Blueprint.SHOWN);
		// The heart falls back to a marker cube when its state does not render as a model or has
		// no quads.
		boolean heartMarker = heartFace.getRenderShape() != RenderShape.MODEL || quads(heartFace).isEmpty();
		// Index -1 stands for the heart, placed at the origin and added before the pieces, which
		// follow in list order.
		for (int index = -1; index < pieces.size(); index++) {
			BlockPos at = index < 0 ? BlockPos.ZERO : pieces.get(index).offset();
			// In layer mode, blocks above the focused layer are skipped entirely, so they also
			// cull no faces below them.
			if (layered && at.getY() > floor) continue;
			Block block = index < 0 ? blueprint.heart() : pieces.get(index).block();
			BlockState face = index < 0 ? heartFace : pieces.get(index).shown();
			boolean marker = index < 0 ? heartMarker : quads(face).isEmpty();
			boolean focus = layered && at.getY() == floor;
			// Layers below the focused one are dimmed to 0.42, and any block other than the
			// highlighted one is also multiplied by 0.55; for example, a lower block while another
			// block is hovered gets 0.231.
			float shade = layered && at.getY() < floor ? 0.42f : 1f;
			if (glow != null && block != glow) shade *= 0.55f;
			// The focused layer starts transparent and lifted by 0.7 blocks, and it settles as
			// slide reaches 1.
			Shown entry = new Shown(index, at, block, face, marker, shade, focus ? slide : 1f, focus ? (1f - slide) * 0.7f : 0f, focus);
			visible.add(entry);
			byPosition.put(at.asLong(), entry);
		}
		// дальние блоки рисуются первыми.
		visible.sort(Comparator.comparingDouble(entry -> camera.depth(
				entry.at.getX() + 0.5f, entry.at.getY() + 0.5f + entry.lift, entry.at.getZ() + 0.5f)));

		faces.clear();
		drawnFaces = 0;
		// Oscillates between 0 and 1 with a period of about 1.57 s; the block glow, marker cubes,
		// heart frame and arrow share it.
		float pulse = 0.5f + 0.5f * Mth.sin(time * 4f);
		for (Shown entry : visible) {
			boolean glowing = glow != null && entry.block == glow;
			// Marker cubes and model blocks both append their faces to faces, so picking works for
			// both.
			if (entry.marker) drawMarker(g, camera, entry, entry.index < 0, pulse);
			else drawBlock(g, camera, entry, byPosition, glowing, pulse);
			// The heart frame is drawn right after the heart, so nearer blocks drawn later can
			// cover it.
			if (entry.index < 0) drawHeartFrame(g, camera, entry, pulse, blueprint.heart());
		}
		// The layer outline is drawn after all blocks, so they never hide it.
		if (layered) drawLayerFrame(g, camera, minX, maxX, floor, minZ, maxZ);
		// стрелка направления сердца.
		if (blueprint.turn() == Blueprint.Turn.HEART) drawArrow(g, camera, pulse);
		Clip.pop(g);

		if (reachable && viewport.contains(view.mouseX(), view.mouseY()) && !pressed) {
			// Walks faces from last to first because later faces were drawn on top, so the first
			// hit is the visible one.
			for (int index = faces.size() - 1; index >= 0; index--) {
				Face face = faces.get(index);
				// Adding 0.5 tests the centre of the pixel rather than its corner.
				if (inside(face, view.mouseX() + 0.5f, view.mouseY() + 0.5f)) {
					Block block = face.piece < 0 ? blueprint.heart() : pieces.get(face.piece).block();
					hovered = block;
					pointed = block.asItem();
					break;
				}
			}
		}

		int ry = y + embed + 6;
		int button = 20;
		down = new Rect(x, ry, 22, button);
		// Leaves a 112-pixel gap after the down button for the layer label, which is centred at
		// down.right() + 4 + 56.
		up = new Rect(x + 22 + 4 + 112 + 4, ry, 22, button);
		MutableComponent action = Texts.guide(layered ? "scheme.all" : "scheme.by_layer");
		int toggleWidth = Ui.width(action, 1) + 16;
		toggle = new Rect(x + width - toggleWidth, ry, toggleWidth, button);
		button(g, view, down, reachable);
		// The down arrow greys out on layer 0 in layer mode, where pressing it only clicks; the up
		// arrow keeps its colour because pressing it on the top layer returns to all layers.
		triangle(g, down, false, layered && layer == 0 ? Ui.SLATE : Ui.TEXT);
		button(g, view, up, reachable);
		triangle(g, up, true, Ui.TEXT);
		Ui.textCentered(g, layered ? Texts.guide("scheme.layer", layer + 1, layers)
				: Texts.guide("scheme.layers", layers), down.right() + 4 + 56, ry + 6, layered ? Ui.CYAN : Ui.TEXT_DIM, 1);
		boolean tied = button(g, view, toggle, reachable);
		Ui.textCentered(g, action, Math.round(toggle.centerX()), ry + 6, tied ? Ui.GOLD : Ui.TEXT, 1);

		// кнопка показа фантома схемы в мире; при наведении — подсказка.
		int wy = ry + button + 6;
		// The label and its highlight follow whether the world preview currently shows this
		// blueprint.
		boolean ghosted = SchemeGhost.showing(blueprint);
		MutableComponent send = Texts.guide(ghosted ? "scheme.world.hide" : "scheme.world");
		world = new Rect(x, wy, width, button + 2);
		boolean worldHover = button(g, view, world, reachable);
		Ui.textCentered(g, send, Math.round(world.centerX()), wy + 7,
				worldHover || ghosted ? Ui.GOLD : Ui.CYAN, 1);
		wy += button + 6;
		// The tip paragraph pushes the rest of the layout down only while the button is hovered.
		if (worldHover) wy += Ui.paragraph(g, Texts.guide("scheme.world.tip"), x, wy, width, Ui.TEXT_DIM, 1) + 2;
		wy += 6;

		Item heartItem = blueprint.heart().asItem();
		Ui.item(g, new ItemStack(heartItem), x, wy, 20);
		Rect heartRect = new Rect(x - 2, wy - 2, width + 4, 24);
		boolean heartHover = reachable && heartRect.contains(view.mouseX(), view.mouseY());
		// The heart row also lights up when the heart block is highlighted from the 3D view.
		if (heartHover || glow == blueprint.heart()) g.fill(heartRect.x, heartRect.y, heartRect.right(), heartRect.bottom(), Ui.alpha(Ui.GOLD, 0.12f));
		Ui.text(g, Texts.guide("scheme.heart", new ItemStack(heartItem).getHoverName()), x + 26, wy + 1, Ui.GOLD, 1);
		// правило поворота — абзацем под названием сердца.
		String key = switch (blueprint.turn()) {
			case NONE -> "scheme.heart.none";
			case WORLD -> "scheme.heart.world";
			case HEART -> "scheme.heart.facing";
		};
		int ty = wy + 1 + 12;
		int textWidth = width - 26;
		int hearted = Ui.paragraph(g, Texts.guide(key), x + 26, ty, textWidth, Ui.TEXT_DIM, 1);
		// Hovering the heart row sets the hover after the 3D search, so it replaces a block picked
		// there.
		if (heartHover) {
			hovered = blueprint.heart();
			pointed = heartItem;
		}
		// The heart row takes at least 24 pixels, or the title plus the wrapped paragraph if that
		// is taller.
		wy += Math.max(24, 12 + hearted + 4) + 4;

		// Insertion order lists blocks in order of first appearance among the pieces; the heart is
		// not counted here.
		Map<Block, Integer> counts = new LinkedHashMap<>();
		// A block gets the padding note if any of its pieces is marked pad.
		Map<Block, Boolean> padding = new HashMap<>();
		for (Blueprint.Piece part : pieces) {
			// In layer mode only the focused layer is counted, whereas the 3D view also shows the
			// layers below it.
			if (layered && part.offset().getY() != floor) continue;
			counts.merge(part.block(), 1, Integer::sum);
			padding.merge(part.block(), part.pad(), Boolean::logicalOr);
		}
		Ui.text(g, layered ? Texts.guide("scheme.in_layer") : Texts.guide("scheme.total", blueprint.size()), x, wy, Ui.CYAN, 1);
		wy += 16;

		// прямоугольники строк списка запоминаем для point().
		rows.clear();
		for (Map.Entry<Block, Integer> entry : counts.entrySet()) {
			Block block = entry.getKey();
			ItemStack stack = new ItemStack(block.asItem());
			MutableComponent line = Component.literal(entry.getValue() + " × ").append(stack.getHoverName());
			MutableComponent note = padding.getOrDefault(block, false) && blueprint.padNote() != null
					? Texts.guide(blueprint.padNote()) : null;
			// длинное название переносится на следующие строки.
			int bodyWidth = width - 26;
			int body = Ui.paragraphHeight(line, bodyWidth, 1) + (note == null ? 0 : Ui.paragraphHeight(note, bodyWidth, 1));
			// Row height is at least 24 and grows with wrapped text; this rectangle is both the
			// hit area and the highlight.
			Rect counter = new Rect(x - 2, wy - 2, width + 4, Math.max(24, body + 6));
			rows.add(counter);
			boolean hovering = reachable && counter.contains(view.mouseX(), view.mouseY());
			if (hovering || glow == block) g.fill(counter.x, counter.y, counter.right(), counter.bottom(), Ui.alpha(Ui.CYAN, hovering ? 0.16f : 0.08f));
			Ui.item(g, stack, x, wy, 20);
			// Short text is centred vertically against the 20-pixel icon; for example, body 9
			// gives an offset of 5.
			int rowY = wy + (body < 20 ? (20 - body) / 2 : 0);
			rowY += Ui.paragraph(g, line, x + 26, rowY, width - 26, hovering ? Ui.GOLD : Ui.TEXT, 1);
			if (note != null) Ui.paragraph(g, note, x + 26, rowY, width - 26, Ui.TEXT_DIM, 1);
			if (hovering) {
				hovered = block;
				pointed = block.asItem();
			}
			wy += counter.h + 2;
		}
		wy += 4;
		wy += Ui.paragraph(g, Texts.guide("scheme.last"), x, wy, width, Ui.TEXT_DIM, 1) + 12;
		// Moving average with weight 0.1, measured from the clock reading taken at the start of
		// the frame.
		cost = Mth.lerp(0.1f, cost, (Util.getNanos() - now) / 1e6f);
		// Returns the Y below the last drawn element so the caller can continue its layout from
		// there.
		return wy;
	}

	/**
	 * Draws the tab sprite in hover or normal style and returns whether the mouse is over it;
	 * reachable false forces the normal style.
	 */
	private static boolean button(GuiGraphicsExtractor g, Ui.View view, Rect rect, boolean reachable) {
		boolean hover = reachable && rect.contains(view.mouseX(), view.mouseY());
		Ui.sprite(g, hover ? "journal/tab_hover" : "journal/tab", rect.x, rect.y, rect.w, rect.h);
		return hover;
	}

	/**
	 * Stacks five one-pixel rows around the centre, 2 to 10 pixels wide; up true puts the narrow
	 * row on top so the triangle points up.
	 */
	private static void triangle(GuiGraphicsExtractor g, Rect rect, boolean up, int color) {
		int centerX = Math.round(rect.centerX()), centerY = Math.round(rect.centerY());
		for (int row = 0; row < 5; row++) {
			int half = up ? row : 4 - row;
			g.fill(centerX - half - 1, centerY - 3 + row, centerX + half + 1, centerY - 3 + row + 1, color);
		}
	}

	/**
	 * проекция: поворот вокруг Y на {@code yaw}, наклон на {@code pitch}.
	 * при yaw 0 юг обращен к зрителю.
	 */
	private record Camera(float cosYaw, float sinYaw, float cosPitch, float sinPitch,
						  float scale, float ox, float oy, float cx, float cy, float cz) {
		/**
		 * Converts the angles once, so each projection needs only multiplications.
		 */
		Camera(float yaw, float pitch, float scale, float ox, float oy, float cx, float cy, float cz) {
			this(Mth.cos(yaw * Mth.DEG_TO_RAD), Mth.sin(yaw * Mth.DEG_TO_RAD),
					Mth.cos(pitch * Mth.DEG_TO_RAD), Mth.sin(pitch * Mth.DEG_TO_RAD),
					scale, ox, oy, cx, cy, cz);
		}

		float screenX(float x, float y, float z) {
			// Horizontal screen position depends only on yaw; scale turns block units into pixels,
			// and y has no effect.
			return ox + ((x - cx) * cosYaw - (z - cz) * sinYaw) * scale;
		}

		float screenY(float x, float y, float z) {
			// u is the coordinate toward the viewer after yaw, and pitch mixes it into the screen
			// height; screen Y grows downward, hence the minus.
			float u = (x - cx) * sinYaw + (z - cz) * cosYaw;
			return oy - ((y - cy) * cosPitch - u * sinPitch) * scale;
		}

		/** больше — ближе к зрителю. */
		float depth(float x, float y, float z) {
			// Uses the same rotation as screenY; sorting by it in ascending order draws far blocks
			// first.
			float u = (x - cx) * sinYaw + (z - cz) * cosYaw;
			return u * cosPitch + (y - cy) * sinPitch;
		}

		/** грань обращена к зрителю на этом ракурсе. */
		boolean faces(Direction direction) {
			// Dot product of the face normal with the view direction; for example, at yaw 0 and
			// pitch 32, UP gives about 0.53, SOUTH about 0.85, and NORTH a negative value.
			float depth = direction.getStepX() * sinYaw * cosPitch + direction.getStepY() * sinPitch
					+ direction.getStepZ() * cosYaw * cosPitch;
			// The small positive threshold drops faces seen exactly edge-on.
			return depth > 0.002f;
		}
	}

	/**
	 * Fixed brightness per direction, so neighbouring faces of a cube stay distinguishable.
	 */
	private static float light(Direction direction) {
		return switch (direction) {
			case UP -> 1f;
			case DOWN -> 0.5f;
			case NORTH, SOUTH -> 0.8f;
			case EAST, WEST -> 0.62f;
		};
	}

	/**
	 * Packs a grey tint, with shade giving equal RGB channels and alpha the top byte, both
	 * clamped; for example, shade 0.8 and alpha 1 give 204 in each channel and 255 alpha.
	 */
	private static int color(float shade, float alpha) {
		int rgb = Mth.clamp(Math.round(shade * 255f), 0, 255);
		return Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24 | rgb << 16 | rgb << 8 | rgb;
	}

	/** квады модели состояния; кеш сбрасывается при смене набора моделей. */
	private static List<Quad> quads(BlockState state) {
		BlockStateModelSet set = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		if (set != models) {
			QUADS.clear();
			models = set;
		}
		// computeIfAbsent keeps one list per state; an empty list is cached for states that do not
		// render as a model, which makes them markers.
		return QUADS.computeIfAbsent(state, key -> {
			List<Quad> result = new ArrayList<>();
			if (key.getRenderShape() != RenderShape.MODEL) return result;
			// фиксированное зерно: случайные варианты модели выбираются всегда одинаково.
			List<BlockStateModelPart> parts = new ArrayList<>();
			set.get(key).collectParts(RandomSource.create(42L), parts);
			// Culled quads of each direction come first, then the unculled ones; the order does
			// not matter because drawBlock sorts them.
			for (BlockStateModelPart part : parts) {
				for (Direction direction : Direction.values()) {
					for (BakedQuad baked : part.getQuads(direction)) result.add(quad(baked, direction));
				}
				// Quads without a cull face get cull null, and neighbours never hide them.
				for (BakedQuad baked : part.getQuads(null)) result.add(quad(baked, null));
			}
			return result;
		});
	}

	/**
	 * Copies the four corner positions and UVs into flat arrays, x, y, z and u, v per corner;
	 * drawBlock adds the block position to the corners, so they are relative to the block origin.
	 */
	private static Quad quad(BakedQuad baked, @Nullable Direction cull) {
		float[] xyz = new float[12], uv = new float[8];
		for (int corner = 0; corner < 4; corner++) {
			Vector3fc position = baked.position(corner);
			xyz[corner * 3] = position.x();
			xyz[corner * 3 + 1] = position.y();
			xyz[corner * 3 + 2] = position.z();
			uv[corner * 2] = UVPair.unpackU(baked.packedUV(corner));
			uv[corner * 2 + 1] = UVPair.unpackV(baked.packedUV(corner));
		}
		return new Quad(xyz, uv, baked.materialInfo().sprite().atlasLocation(), baked.direction(), cull);
	}

	/**
	 * блок настоящей текстурой: спрайт натягивается на параллелограмм из проекций краев квада.
	 */
	private void drawBlock(GuiGraphicsExtractor g, Camera camera, Shown entry, Map<Long, Shown> byPosition, boolean glowing, float pulse) {
		BlockPos at = entry.at;
		float bx = at.getX(), by = at.getY() + entry.lift, bz = at.getZ();
		List<Quad> all = quads(entry.state);
		List<Quad> drawn = new ArrayList<>(all.size());
		for (Quad quad : all) {
			// Skips faces that point away from the viewer, judged by each quad's own direction.
			if (!camera.faces(quad.direction)) continue;
			// A cullable face is hidden only by a solid, model-drawn neighbour in the same focus
			// state, so the lifted focused layer still shows its faces toward the dimmed layer
			// below.
			if (quad.cull != null) {
				Shown neighbour = byPosition.get(at.relative(quad.cull).asLong());
				if (neighbour != null && !neighbour.marker && neighbour.current == entry.current && neighbour.state.isSolidRender()) continue;
			}
			drawn.add(quad);
		}
		// грани блока — от дальних к ближним по центру диагонали.
		drawn.sort(Comparator.comparingDouble(quad -> camera.depth(
				bx + (quad.xyz[0] + quad.xyz[6]) / 2f, by + (quad.xyz[1] + quad.xyz[7]) / 2f,
				bz + (quad.xyz[2] + quad.xyz[8]) / 2f)));

		for (Quad quad : drawn) {
			float[] xyz = quad.xyz;
			float[] uv = quad.uv;
			// если u не меняется от угла 0 к углу 1, ось u идет к углу 3, а v — к углу 1.
			int axisU, axisV;
			// This puts the texture's u and v on the correct screen edges whichever corner order
			// the baked quad uses.
			if (Math.abs(uv[2] - uv[0]) < 1e-6f) { axisU = 3; axisV = 1; }
			else { axisU = 1; axisV = 3; }
			// ax, ay is corner 0 on screen, and the u and v vectors are the edges to the chosen
			// corners; together they form an affine map of the unit square onto the face.
			float ax = camera.screenX(bx + xyz[0], by + xyz[1], bz + xyz[2]);
			float ay = camera.screenY(bx + xyz[0], by + xyz[1], bz + xyz[2]);
			float ux = camera.screenX(bx + xyz[axisU * 3], by + xyz[axisU * 3 + 1], bz + xyz[axisU * 3 + 2]) - ax;
			float uy = camera.screenY(bx + xyz[axisU * 3], by + xyz[axisU * 3 + 1], bz + xyz[axisU * 3 + 2]) - ay;
			float vx = camera.screenX(bx + xyz[axisV * 3], by + xyz[axisV * 3 + 1], bz + xyz[axisV * 3 + 2]) - ax;
			float vy = camera.screenY(bx + xyz[axisV * 3], by + xyz[axisV * 3 + 1], bz + xyz[axisV * 3 + 2]) - ay;
			// вырожденную (почти ребром к зрителю) грань не рисуем.
			if (Math.abs(ux * vy - uy * vx) < 0.05f) continue;
			// The UV span runs from corner 0 to the corners chosen above, one per axis.
			float u0 = uv[0], v0 = uv[1];
			float u1 = uv[axisU * 2], v1 = uv[axisV * 2 + 1];
			// The tint multiplies the entry's shade by the face light and carries the entry's
			// alpha.
			int tint = color(entry.shade * light(quad.direction), entry.alpha);
			Matrix3x2fStack pose = g.pose();
			pose.pushMatrix();
			// The pose maps the unit square onto the face, so a 1 by 1 blit or fill covers exactly
			// the parallelogram.
			pose.mul(new Matrix3x2f(ux, uy, vx, vy, ax, ay));
			// With texture size UV_SCALE, source offset u0·UV_SCALE and region (u1 − u0)·UV_SCALE,
			// the sampled range is exactly u0..u1 in atlas fractions.
			g.blit(RenderPipelines.GUI_TEXTURED, quad.atlas, 0, 0, u0 * UV_SCALE, v0 * UV_SCALE,
					1, 1, Math.round((u1 - u0) * UV_SCALE), Math.round((v1 - v0) * UV_SCALE),
					Math.round(UV_SCALE), Math.round(UV_SCALE), tint);
			// The highlight overlay uses the same unit square and fades with the entry.
			if (glowing) g.fill(0, 0, 1, 1, Ui.alpha(Ui.CYAN, (0.22f + 0.16f * pulse) * entry.alpha));
			pose.popMatrix();
			// Recorded in drawing order, so the backward walk in draw finds the front-most face
			// first.
			faces.add(new Face(entry.index, ax, ay, ux, uy, vx, vy));
			drawnFaces++;
		}
	}

	/**
	 * блок без модели: полупрозрачный куб с иконкой предмета.
	 */
	private void drawMarker(GuiGraphicsExtractor g, Camera camera, Shown entry, boolean heart, float pulse) {
		float bx = entry.at.getX(), by = entry.at.getY() + entry.lift, bz = entry.at.getZ();
		int base = heart ? Ui.GOLD : Ui.CYAN;
		boolean glowing = glow != null && entry.block == glow;
		// The front faces of a cube do not overlap in a parallel projection, so this fixed order
		// needs no depth sort.
		for (Direction direction : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.SOUTH,
				Direction.WEST, Direction.EAST, Direction.UP}) {
			if (!camera.faces(direction)) continue;
			float[][] face = cubeFace(direction);
			float ax = camera.screenX(bx + face[0][0], by + face[0][1], bz + face[0][2]);
			float ay = camera.screenY(bx + face[0][0], by + face[0][1], bz + face[0][2]);
			float ux = camera.screenX(bx + face[1][0], by + face[1][1], bz + face[1][2]) - ax;
			float uy = camera.screenY(bx + face[1][0], by + face[1][1], bz + face[1][2]) - ay;
			float vx = camera.screenX(bx + face[3][0], by + face[3][1], bz + face[3][2]) - ax;
			float vy = camera.screenY(bx + face[3][0], by + face[3][1], bz + face[3][2]) - ay;
			// Base alpha 0.34 plus a pulse of 0.08, or 0.2 while highlighted, all scaled by the
			// entry's alpha.
			float alpha = (0.34f + (glowing ? 0.2f : 0.08f) * pulse) * entry.alpha;
			// грань темнеет по освещению своей стороны.
			int fill = Ui.mix(0xFF000000 | (base & 0xFFFFFF), 0xFF000000, 1f - light(direction) * entry.shade);
			Matrix3x2fStack pose = g.pose();
			pose.pushMatrix();
			pose.mul(new Matrix3x2f(ux, uy, vx, vy, ax, ay));
			g.fill(0, 0, 1, 1, Ui.alpha(fill, alpha));
			pose.popMatrix();
			faces.add(new Face(entry.index, ax, ay, ux, uy, vx, vy));
			drawnFaces++;
		}
		float cx = camera.screenX(bx + 0.5f, by + 0.5f, bz + 0.5f);
		float cy = camera.screenY(bx + 0.5f, by + 0.5f, bz + 0.5f);
		// иконка предмета в центре куба, пока он почти непрозрачен.
		if (entry.alpha > 0.5f) {
			// The icon is 82% of the block edge, at least 10 pixels, and centred on the projected
			// cube centre.
			int size = Math.max(10, Math.round(edge * 0.82f));
			Ui.item(g, new ItemStack(entry.block.asItem()), Math.round(cx - size / 2f), Math.round(cy - size / 2f), size);
		}
	}

	/** углы грани единичного куба по порядку обхода. */
	private static float[][] cubeFace(Direction direction) {
		// Corners run around the face, so corners 0 to 1 and 0 to 3 are its two edges, which
		// drawMarker uses as u and v and drawHeartFrame walks as a closed loop.
		return switch (direction) {
			case UP -> new float[][]{{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
			case DOWN -> new float[][]{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
			case NORTH -> new float[][]{{0, 1, 0}, {1, 1, 0}, {1, 0, 0}, {0, 0, 0}};
			case SOUTH -> new float[][]{{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}};
			case EAST -> new float[][]{{1, 1, 0}, {1, 1, 1}, {1, 0, 1}, {1, 0, 0}};
			case WEST -> new float[][]{{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}};
		};
	}

	/** рамка сердца, чуть больше куба, чтобы не сливаться с его гранями. */
	private void drawHeartFrame(GuiGraphicsExtractor g, Camera camera, Shown entry, float pulse, Block block) {
		float bx = entry.at.getX(), by = entry.at.getY() + entry.lift, bz = entry.at.getZ();
		// Alpha pulses between 0.55 and 1, and is halved while some other block is highlighted.
		int color = Ui.alpha(Ui.GOLD, (0.55f + 0.45f * pulse) * entry.alpha * (glow != null && glow != block ? 0.5f : 1f));
		// Outward offset on each side, in blocks.
		float grow = 0.04f;
		for (Direction direction : Direction.values()) {
			if (!camera.faces(direction)) continue;
			float[][] face = cubeFace(direction);
			for (int corner = 0; corner < 4; corner++) {
				// (corner + 1) % 4 closes the loop from the last corner back to the first.
				float[] a = face[corner], b = face[(corner + 1) % 4];
				Ui.line(g, camera.screenX(bx + grown(a[0], grow), by + grown(a[1], grow), bz + grown(a[2], grow)),
						camera.screenY(bx + grown(a[0], grow), by + grown(a[1], grow), bz + grown(a[2], grow)),
						camera.screenX(bx + grown(b[0], grow), by + grown(b[1], grow), bz + grown(b[2], grow)),
						camera.screenY(bx + grown(b[0], grow), by + grown(b[1], grow), bz + grown(b[2], grow)),
						1f, color);
			}
		}
	}

	/**
	 * Pushes a 0 or 1 coordinate outward: 0 becomes −grow and 1 becomes 1 + grow.
	 */
	private static float grown(float coordinate, float grow) {
		return coordinate < 0.5f ? -grow : 1f + grow;
	}

	/**
	 * стрелка на полу: куда смотрит сердце.
	 */
	private static void drawArrow(GuiGraphicsExtractor g, Camera camera, float pulse) {
		// The arrow follows Blueprint.SHOWN, the same direction that draw passes to heartShown for
		// the heart's state.
		Direction shown = Blueprint.SHOWN;
		float dx = shown.getStepX(), dz = shown.getStepZ();
		// The horizontal perpendicular of the direction, used to spread the two head strokes.
		float sideX = -dz, sideZ = dx;
		// Just above the heart's bottom face at y 0.
		float y = 0.02f;
		// Starts 0.75 blocks from the heart's centre, outside its cell, and ends 1.9 to 2.05
		// blocks out as the pulse varies.
		float x0 = 0.5f + dx * 0.75f, z0 = 0.5f + dz * 0.75f;
		float length = 1.9f + 0.15f * pulse;
		float x1 = 0.5f + dx * length, z1 = 0.5f + dz * length;
		float head = 0.45f;
		int color = Ui.alpha(Ui.GOLD, 0.9f);
		line3(g, camera, x0, y, z0, x1, y, z1, 2, color);
		// The two head strokes go back 0.45 along the direction and 0.35 to each side.
		line3(g, camera, x1, y, z1, x1 - dx * head + sideX * 0.35f, y, z1 - dz * head + sideZ * 0.35f, 2, color);
		line3(g, camera, x1, y, z1, x1 - dx * head - sideX * 0.35f, y, z1 - dz * head - sideZ * 0.35f, 2, color);
	}

	/** отрезок в координатах мира, спроецированный на экран. */
	private static void line3(GuiGraphicsExtractor g, Camera camera, float x0, float y0, float z0,
							  float x1, float y1, float z1, float thickness, int color) {
		Ui.line(g, camera.screenX(x0, y0, z0), camera.screenY(x0, y0, z0),
				camera.screenX(x1, y1, z1), camera.screenY(x1, y1, z1), thickness, color);
	}

	/**
	 * сетка пола под постройкой, гаснущая к краям.
	 */
	private static void drawFloor(GuiGraphicsExtractor g, Camera camera, int minX, int maxX, int y, int minZ, int maxZ) {
		float midX = (minX + maxX + 1) / 2f, midZ = (minZ + maxZ + 1) / 2f;
		// Distance from the centre to a corner three units past the far edges; segments fade with
		// the square of their relative distance and are skipped beyond 95% of it.
		float reach = Mth.sqrt(Mth.square(maxX + 3 - midX) + Mth.square(maxZ + 3 - midZ));
		// The grid extends two cells past the footprint on the low sides and three on the high
		// sides.
		int x0 = minX - 2, x1 = maxX + 3, z0 = minZ - 2, z1 = maxZ + 3;
		// Lines along Z at every X here and along X at every Z below, one unit segment at a time
		// so each can fade on its own.
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z < z1; z++) segment(g, camera, x, y, z, x, y, z + 1, midX, midZ, reach);
		}
		for (int z = z0; z <= z1; z++) {
			for (int x = x0; x < x1; x++) segment(g, camera, x, y, z, x + 1, y, z, midX, midZ, reach);
		}
	}

	private static void segment(GuiGraphicsExtractor g, Camera camera, float x0, float y0, float z0,
								float x1, float y1, float z1, float midX, float midZ, float reach) {
		float distance = Mth.sqrt(Mth.square((x0 + x1) / 2f - midX) + Mth.square((z0 + z1) / 2f - midZ));
		// Example: a segment halfway to reach gives factor 0.5 and alpha 0.2·0.25 = 0.05.
		float factor = 1f - distance / reach;
		if (factor <= 0.05f) return;
		line3(g, camera, x0, y0, z0, x1, y1, z1, 1f, Ui.alpha(Ui.CYAN, 0.2f * factor * factor));
	}

	/**
	 * метки сторон света вокруг постройки на уровне пола.
	 */
	private static void drawCompass(GuiGraphicsExtractor g, Camera camera, int minX, int maxX, int y, int minZ, int maxZ) {
		float midX = (minX + maxX + 1) / 2f, midZ = (minZ + maxZ + 1) / 2f;
		// Labels sit 1.4 blocks past the footprint edges, and the far edges are one cell further
		// out, hence 2.4; only north is gold.
		compass(g, camera, "scheme.north", midX, y, minZ - 1.4f, Ui.GOLD);
		compass(g, camera, "scheme.south", midX, y, maxZ + 2.4f, Ui.TEXT_DIM);
		compass(g, camera, "scheme.west", minX - 1.4f, y, midZ, Ui.TEXT_DIM);
		compass(g, camera, "scheme.east", maxX + 2.4f, y, midZ, Ui.TEXT_DIM);
	}

	private static void compass(GuiGraphicsExtractor g, Camera camera, String key, float x, float y, float z, int color) {
		Ui.textCentered(g, Texts.guide(key), Math.round(camera.screenX(x, y, z)), Math.round(camera.screenY(x, y, z)) - 4, color, 1);
	}

	/** рамка слоя по периметру постройки. */
	private static void drawLayerFrame(GuiGraphicsExtractor g, Camera camera, int minX, int maxX, int y, int minZ, int maxZ) {
		int color = Ui.alpha(Ui.CYAN, 0.5f);
		// The outline lies 0.08 block outside the footprint, so it does not run along the block
		// edges.
		float x0 = minX - 0.08f, x1 = maxX + 1.08f, z0 = minZ - 0.08f, z1 = maxZ + 1.08f;
		line3(g, camera, x0, y, z0, x1, y, z0, 1f, color);
		line3(g, camera, x1, y, z0, x1, y, z1, 1f, color);
		line3(g, camera, x1, y, z1, x0, y, z1, 1f, color);
		line3(g, camera, x0, y, z1, x0, y, z0, 1f, color);
	}

	/** схема рисовалась в последние 150 мс. */
	private boolean visible() {
		// A shorter window than the one in shown(), so input is ignored a little before the view
		// stops being reported.
		return Util.getNanos() - drawnNanos < 150_000_000L;
	}

	/** нажатие мыши: кнопки слоев, фантом в мире или начало перетаскивания. */
	public Action press(double mx, double my) {
		// Ignores clicks when the view was not drawn recently, when no blueprint has been drawn
		// yet, or when the click is outside clip; all rectangles come from the last frame.
		if (!visible() || blueprint == null || !clip.contains(mx, my)) return Action.NONE;
		// Same layer count as in draw.
		int layers = blueprint.heights()[1] - blueprint.heights()[0] + 1;
		if (down.contains(mx, my)) {
			// The first press of either arrow enters layer mode at the bottom layer; down on the
			// bottom layer only plays a quieter click.
			if (!layered) showLayer(0);
			else if (layer > 0) showLayer(layer - 1);
			else Ui.play(SoundEvents.UI_BUTTON_CLICK, 0.7f, 0.15f);
			return Action.HANDLED;
		}
		if (up.contains(mx, my)) {
			if (!layered) showLayer(0);
			else if (layer + 1 < layers) showLayer(layer + 1);
			else {
				// Up on the top layer leaves layer mode and shows all layers.
				layered = false;
				Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.5f);
			}
			return Action.HANDLED;
		}
		if (toggle.contains(mx, my)) {
			if (layered) {
				layered = false;
				Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.5f);
			} else showLayer(0);
			return Action.HANDLED;
		}
		if (world.contains(mx, my)) {
			// A second press on the world button hides the preview.
			if (SchemeGhost.showing(blueprint)) {
				SchemeGhost.hide();
				Ui.play(ModSounds.of("act.scheme.hide"), 1.2f, 0.4f);
				return Action.HANDLED;
			}
			// show may refuse: only success returns CLOSE, and a refusal plays a plain click and
			// returns HANDLED.
			if (SchemeGhost.show(blueprint)) {
				Ui.play(ModSounds.of("act.scheme.show"), 1.4f, 0.6f);
				return Action.CLOSE;
			}
			Ui.play(SoundEvents.UI_BUTTON_CLICK, 0.7f, 0.15f);
			return Action.HANDLED;
		}
		// A press on the canvas starts a gesture; spin is cleared so grabbing stops any inertia,
		// and rotation begins in drag only after 3 pixels.
		if (viewport.contains(mx, my)) {
			pressed = true;
			dragged = false;
			moved = 0f;
			spin = 0f;
			dragNanos = Util.getNanos();
			return Action.HANDLED;
		}
		return Action.NONE;
	}

	public boolean pressed() {
		return pressed;
	}

	/** протащили по холсту: крутим структуру (горизонталь — без ограничений, вертикаль — в пределах наклона). */
	public void drag(double dx, double dy) {
		moved += (float) (Math.abs(dx) + Math.abs(dy));
		if (moved > 3f) {
			dragged = true;
			touched = true;
		}
		if (!dragged) return;
		// 0.6 degrees per pixel horizontally, with a rightward move lowering yaw; vertically 0.4
		// degrees per pixel, clamped to the pitch range.
		float step = (float) -dx * 0.6f;
		yaw += step;
		pitch = Mth.clamp(pitch + (float) dy * 0.4f, PITCH_MIN, PITCH_MAX);
		// скорость — по времени между событиями перетаскивания.
		long now = Util.getNanos();
		// At least 8 ms, so two close events cannot give an extreme speed; for example, a step of
		// −3 over 16 ms gives −187.5 degrees per second before smoothing.
		float dt = Math.max(0.008f, (now - dragNanos) / 1e9f);
		// сглаживание с прошлой оценкой.
		spin = Mth.lerp(0.5f, spin, step / dt);
		dragNanos = now;
	}

	/** отпускание: предмет под курсором, если это был клик, а не перетаскивание. */
	public @Nullable Item release() {
		pressed = false;
		// мышь перед отпусканием замерла — без инерции.
		if (Util.getNanos() - dragNanos > 90_000_000L) spin = 0f;
		// A drag returns null; a click returns pointed as draw last left it, and the 3D search
		// does not update it while pressed.
		return dragged ? null : pointed;
	}

	public @Nullable Item pointed() {
		return pointed;
	}

	/**
	 * The click pitch rises by 0.05 per layer index, so higher layers sound higher.
	 */
	private void showLayer(int value) {
		layered = true;
		layer = value;
		layerChanged = Util.getMillis();
		Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.2f + value * 0.05f, 0.25f);
	}

	/**
	 * Rectangles, faces and rows are not reset here; the same draw that calls this rewrites them
	 * later in the frame.
	 */
	private void reset(Blueprint blueprint) {
		this.blueprint = blueprint;
		yaw = YAW;
		pitch = PITCH;
		touched = false;
		spin = 0f;
		layered = false;
		layer = 0;
		pressed = false;
		glow = null;
		hovered = null;
	}

	/** центр и размер области {@code name} на экране или {@code null}, если её нет. */
	public float @Nullable [] point(String name, int index) {
		// Returns the centre x, centre y, width and height; unknown names, row indices out of
		// range and zero-width rectangles give null, so controls not yet drawn report as absent.
		Rect point = switch (name) {
			case "view" -> viewport;
			case "down" -> down;
			case "up" -> up;
			case "toggle" -> toggle;
			case "world" -> world;
			case "row" -> index >= 0 && index < rows.size() ? rows.get(index) : null;
			default -> null;
		};
		return point == null || point.w == 0 ? null : new float[]{point.centerX(), point.centerY(), point.w, point.h};
	}

	/** середина верхнего края видимой области. */
	public float[] clipTop() {
		return new float[]{clip.centerX(), clip.y};
	}

	/** задать ракурс вручную; самовращение и инерция отключаются. */
	public void turn(float newYaw, float newPitch) {
		// Yaw is not wrapped and pitch is clamped; touched stops the idle rotation until the next
		// reset.
		yaw = newYaw;
		pitch = Mth.clamp(newPitch, PITCH_MIN, PITCH_MAX);
		touched = true;
		spin = 0f;
	}

	/** показать слой {@code index} сразу; меньше нуля — все слои. */
	public void layer(int index) {
		// A negative index shows all layers without the page-turn sound that press plays.
		if (index < 0) layered = false;
		else {
			showLayer(index);
			// With time 0 the elapsed time is huge, so slide is 1 at once.
			layerChanged = 0L; // без анимации выплывания.
		}
	}

	/** однострочный отчет: ракурс, слой, размер окна, число граней, наведенный блок и время кадра. */
	public String describe() {
		// Yaw is wrapped to −180..180 only for this text; the field itself grows without bound.
		return (blueprint == null ? "-" : blueprint.id())
				+ " yaw " + Math.round(Mth.wrapDegrees(yaw))
				+ " pitch " + Math.round(pitch)
				+ " layer " + (layered ? String.valueOf(layer) : "all")
				+ " edge " + String.format(Locale.ROOT, "%.1f", edge)
				+ " view " + viewport.w + "x" + viewport.h
				+ " faces " + drawnFaces
				+ " rows " + rows.size()
				+ " hovered " + (hovered == null ? "-" : hovered.getDescriptionId())
				+ " cost " + String.format(Locale.ROOT, "%.3f", cost) + " ms";
	}

	/** точка внутри грани: решаем разложением на рёбра экранного параллелограмма. */
	private static boolean inside(Face face, float px, float py) {
		// Solves p − a = u·U + v·V by Cramer's rule, and the point is inside when both
		// coefficients lie in 0..1; for example, U (10, 0), V (0, 10) and offset (5, 2) give u 0.5
		// and v 0.2. A face with |det| under 0.001 never matches.
		float dx = px - face.ax, dy = py - face.ay;
		float determinant = face.ux * face.vy - face.uy * face.vx;
		if (Math.abs(determinant) < 1e-3f) return false;
		float u = (dx * face.vy - dy * face.vx) / determinant;
		float v = (face.ux * dy - face.uy * dx) / determinant;
		return u >= 0f && u <= 1f && v >= 0f && v <= 1f;
	}
}

package me.welbevik.unbound.client.space.stellar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.MapLabels;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.StarBeaconPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The star map: sol at the center, every known place around it by light-years, the drive's
 * distance <b>rings</b>, and a dashed course from where the {@link ShipEntity} is to the chosen
 * place. Selecting a place shows its name, kind and about text in the <b>info panel</b>, with a
 * fuel and dust readout and a "set course" button; away from home the panel also offers to
 * plant a <b>beacon</b> with {@link InterstellarScreen#beacon}.
 */
public class InterstellarScreen extends Screen {

	/** lang key root */
	private static final String KEY = "space.unbound.stellar.";

	/** the widest the info panel gets */
	private static final int PANEL = 300;

	/** the info panel width, sized to the window each frame */
	private int panel = PANEL;
	/** the map canvas's right boundary (label clamp) */
	private float mapRight = Float.MAX_VALUE;

	/** seconds the page takes to open */
	private static final float OPEN_SECONDS = 0.45F;

	/** the distance rings (light-years): outer edge of drive tiers 1, 2, 3 */
	private static final float[] RINGS = {1_500F, 8_000F, 30_000F};

	@Nullable
	private final Screen parent;

	/** the deep star backdrop */
	private final Starfield stars = new Starfield(4471L, 1000F, 600F, 9F, 5);
	private final long openedAt = Util.getMillis();

	/** a drawn place, kept so a click can find it again */
	private record Spot(String id, float x, float y) {}
	private final List<Spot> spots = new ArrayList<>();
	private final MapLabels labels = new MapLabels();
	/** the map center x, used to pick the side a node's label goes to */
	private float homeX;

	/** the selected place id; starts on the saved {@link StarCourse} when there is one */
	private String chosen = "sol";

	/** when {@link #chosen} last changed, for the selection animation */
	private long chosenAt = Util.getMillis();

	/** when the beacon was armed (second click commits), ms — -1 when unarmed */
	private long beaconAt = -1L;

	/** the clickable rects from the last render: course button, beacon button ({@code [x, y, w, h, enabled]}) */
	private int[] courseButton = new int[4];
	private int[] beaconButton = new int[4];

	public InterstellarScreen(@Nullable Screen parent) {
		super(Component.translatable(KEY + "map.title"));
		this.parent = parent;
		ShipEntity ship = ship();
		String saved = StarCourse.selected();
		StarPlace incoming = ship == null ? null : StarCourse.here(ship);
		// A saved id that is neither sol nor a registered place is ignored.
		if (saved != null && (saved.equals("sol") || StarPlaces.byId(saved) != null)) {
			chosen = saved; // reopens on your saved course
		} else if (incoming == null) {
			// not at a far place: start on the first known place, if any
			for (StarPlace place : StarPlaces.all()) {
				if (StarCourse.known(place)) {
					chosen = place.id();
					break;
				}
			}
		}
	}

	/** your ship, if you're piloting one */
	@Nullable
	private ShipEntity ship() {
		Minecraft mc = Minecraft.getInstance();
		// Only the pilot counts; a passenger gets null and a view-only map.
		return mc.player != null && mc.player.getVehicle() instanceof ShipEntity craft
				&& craft.pilot() == mc.player ? craft : null;
	}

	private boolean sounded;

	@Override
	protected void init() {
		if (!sounded) {
			sounded = true;
			Ui.play(ModSounds.of("act.stellar.map"), 1.4F, 0.4F);
		}
	}

	/** we draw our own deep backdrop instead */
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

	/** the outer radius of the map for this drive — pushed out to enclose any place beyond it */
	private static float outer(int tier) {
		// The index is the tier clamped to 1..2, so tiers 0 and 1 both start at 8000 ly and tier 3
		// or more at 30000 ly. The map always reaches at least one ring past tier 1.
		float far = RINGS[Mth.clamp(tier, 1, RINGS.length - 1)];
		for (StarPlace place : StarPlaces.all()) {
			if (StarCourse.known(place)) {
				for (float ring : RINGS) {
					// RINGS must stay in ascending order. This takes the first ring that encloses
					// the place, and the ring loops in extractRenderState stop at the first ring
					// beyond far. A known place beyond the last ring finds no ring and leaves far
					// unchanged.
					if (ring >= place.lightYears()) {
						far = Math.max(far, ring);
						break;
					}
				}
			}
		}
		return far;
	}

	/** a node's radius from the center: light-years compressed so near and far places both fit. */
	private static float reach(float lightYears, float radius, float far) {
		// Cube-root-like compression: with far 30000, a 1500 ly place sits at about 0.36 of the
		// radius and an 8000 ly place at about 0.64. A place at far lands exactly on the radius.
		// Distances under 1 ly count as 1.
		return radius * (float) Math.pow(Math.max(lightYears, 1F) / far, 0.34D);
	}

	/** where a place sits on the map — sol at the center, compressed light-years around it */
	private static float[] point(@Nullable StarPlace place, float cx, float cy, float radius, float far) {
		if (place == null) {
			return new float[] {cx, cy};
		}
		double longitude = Math.toRadians(place.longitude());
		float dx = reach(place.lightYears(), radius, far);
		// Screen y grows downward, so positive longitude is subtracted to go up. The 0.82 squash
		// matches the ring ellipses and the radius limit, which divides by 0.82.
		return new float[] {cx + (float) Math.cos(longitude) * dx, cy - (float) Math.sin(longitude) * dx * 0.82F};
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		float t = (Util.getMillis() - openedAt) / 1000F;
		float open = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0F, 1F));

		graphics.fill(0, 0, width, height, Ui.alpha(0xFF05060F, open));
		Ui.View view = Ui.begin(graphics, mouseX, mouseY);
		stars.draw(graphics, 0, 0, view.width(), view.height(), 0F, t * 1.5F, t * 8F, 0.6F * open);
		Ui.layer(graphics);

		ShipEntity ship = ship();
		StarPlace here = ship == null ? null : StarCourse.here(ship);
		// Tier 0 without a ship, which hides every lit ring.
		int tier = ship == null ? 0 : StarDrive.tier(ship);

		// Example: a 700 px wide view gives round(252) = 252; anything under about 583 px is held
		// at 210.
		panel = Mth.clamp(Math.round(view.width() * 0.36F), 210, PANEL);
		int mapWidth = view.width() - panel - 36;
		// This equals the panel's left edge (width - panel - 18), so right-lane labels stop short
		// of the panel.
		mapRight = 24 + mapWidth - 6;
		float cx = 24F + mapWidth * 0.5F;
		float cy = view.height() * 0.5F + 14F;
		// Radius is the smaller of two limits: half the map width less 18, and the vertical room
		// above and below 60 px unsquashed by 0.82. It grows in over the first 0.7 s.
		float radius = Math.min(mapWidth * 0.5F - 18F, (view.height() * 0.5F - 60F) / 0.82F)
				* Ui.easeOut(Mth.clamp(t / 0.7F, 0F, 1F));
		float far = outer(tier);
		// the arm's tilt on the map
		float tilt = 1.2217304706573486F;
		float ca = Mth.cos(tilt);
		// Negated and squashed like point(), so the band lies in the same tilted plane as the
		// nodes.
		float sa = -Mth.sin(tilt) * 0.82F;
		// the arm: a curved band of soft discs across the map
		for (int i = 0; i < 46; i++) {
			// i runs 0..45, so s spans exactly -1..1.
			float s = (i - 22.5F) / 22.5F; // -1 (far) .. 1 (near)
			// Derived only from i, so the band looks the same every frame.
			float h = Mth.sin(i * 12.9898F) * 0.5F + Mth.sin(i * 4.1F + 1.3F) * 0.5F; // -1..1
			float bulge = s * s * radius * 0.16F; // bends the band toward its ends
			float px = cx + s * radius * 1.25F * ca - sa * (h * radius * 0.17F + bulge);
			float py = cy + s * radius * 1.25F * sa + ca * (h * radius * 0.17F + bulge);
			float size = radius * (0.07F + 0.06F * (0.5F + 0.5F * Mth.sin(i * 7.3F)));
			Ui.disc(graphics, px, py, size, Ui.alpha(i % 3 == 0 ? 0xFF3A2F78 : 0xFF24407C, 0.07F * open), 2);
			Ui.disc(graphics, px, py, size * 0.55F, Ui.alpha(0xFF3C5CA8, 0.06F * open), 2);
		}
		// the core: an arrow at the map's right edge pointing toward it
		int coreX = 24 + mapWidth - 8;
		// Shifted up 4 so the arrow's shaft at coreY + 4 lies on the map center line.
		int coreY = Math.round(cy) - 4;
		Component coreName = text("map.core");
		Ui.line(graphics, coreX - 12, coreY + 4, coreX, coreY + 4, 1F, Ui.alpha(0xFF6078B8, 0.8F * open));
		Ui.line(graphics, coreX - 4, coreY + 1, coreX, coreY + 4, 1F, Ui.alpha(0xFF6078B8, 0.8F * open));
		Ui.line(graphics, coreX - 4, coreY + 7, coreX, coreY + 4, 1F, Ui.alpha(0xFF6078B8, 0.8F * open));
		// the drive's reach rings — the ones you can fly lit, the far ones dashed and dim
		for (int i = 0; i < RINGS.length && RINGS[i] <= far; i++) {
			float rx = reach(RINGS[i], radius, far);
			// Ring i is lit once tier exceeds i; tier 2 lights the 1500 and 8000 ly rings.
			int lit = tier > i ? 1 : 0;
			ellipse(graphics, cx, cy, rx, rx * 0.82F, lit != 0 ? Ui.alpha(Ui.CYAN, 0.42F * open)
					: Ui.alpha(Ui.SLATE, 0.30F * open), lit != 0 ? 0 : 3);
		}

		// Spots are rebuilt while drawing, so clicks hit-test against the last frame's positions.
		spots.clear();
		homeX = cx;
		labels.clear(24F, 60F, 24F + mapWidth, view.height() - 22F);
		// keep labels off the node icons
		labels.take(cx - 18F, cy - 18F, 36F, 36F);
		for (StarPlace place : StarPlaces.all()) {
			if (StarCourse.known(place)) {
				float[] placePos = point(place, cx, cy, radius, far);
				labels.take(placePos[0] - 18F, placePos[1] - 18F, 36F, 36F);
			}
		}
		float pulse = 0.5F + 0.5F * Mth.sin(t * 2.6F);
		node(graphics, view, "sol", cx, cy, 0xFFFFE8B0, Component.translatable(KEY + "map.home_name"), null,
				here == null, open, pulse, t);
		int count = 0;
		for (StarPlace place : StarPlaces.all()) {
			if (!StarCourse.known(place)) {
				continue; // unknown places stay off the map
			}
			count++;
			float[] placePos = point(place, cx, cy, radius, far);
			// place.tint() is RGB only; the OR forces full alpha.
			node(graphics, view, place.id(), placePos[0], placePos[1], 0xFF000000 | place.tint(), place.name(),
					Component.translatable(KEY + "map.years", StellarHud.years(place.lightYears())), here == place,
					open, pulse, t);
		}
		// the dashed course from here to the selected place
		StarPlace target = chosen.equals("sol") ? null : StarPlaces.byId(chosen);
		// No course is drawn when the selected place is where the ship already is, including sol
		// while at home.
		if (ship != null && target != here) {
			float[] from = point(here, cx, cy, radius, far);
			float[] to = point(target, cx, cy, radius, far);
			int line = target == null ? 0xFFE8B0 : target.tint();
			Ui.dashes(graphics, from[0], from[1], to[0], to[1], 1.5F, Ui.alpha(0xFF000000 | line, 0.85F * open),
					8F, 5F, t * 26F); // the dashes march along the course
		}
		// distance readouts along each ring — how far that tier reaches, in years
		for (int i = 0; i < RINGS.length && RINGS[i] <= far; i++) {
			float rx = reach(RINGS[i], radius, far);
			Component ringName = Component.translatable(KEY + "map.ring",
					Component.translatable(KEY + "tier." + (i + 1)), StellarHud.years(RINGS[i]));
			labels.text(graphics, ringName, tier > i ? Ui.alpha(Ui.CYAN, 0.8F * open)
					: Ui.alpha(Ui.TEXT_FAINT, open), MapLabels.around(cx, cy, rx, rx * 0.82F, Ui.width(ringName, 1)));
		}
		// the core's name, tried left of its arrow, then above and below it
		int coreLabelX = coreX - 16 - Ui.width(coreName, 1);
		// Fallbacks step one and two line heights (12 plus a gap) above and below the arrow.
		labels.text(graphics, coreName, Ui.alpha(0xFF6078B8, 0.7F * open), coreLabelX, coreY,
				coreLabelX, coreY - 12 - 2, coreLabelX, coreY + 12 + 2,
				coreLabelX, coreY - 24 - 4, coreLabelX, coreY + 24 + 4);
		Component farName = text("map.arm");
		int farX = Math.round(cx + radius * 0.95F * ca + 14F);
		int farY = Math.round(cy + radius * 0.95F * sa);
		labels.text(graphics, farName, Ui.alpha(0xFF6078B8, 0.7F * open), farX, farY,
				farX, farY - 12 - 4, farX - Ui.width(farName, 1) - 28, farY,
				farX, farY + 12 + 4, Math.round(cx - radius * 0.95F * ca) - 14 - Ui.width(farName, 1),
				Math.round(cy - radius * 0.95F * sa));

		Ui.layer(graphics);
		// heading: the title, then the drive's status
		Ui.text(graphics, getTitle(), 26, 18, Ui.alpha(Ui.GOLD, open), 2);
		Ui.text(graphics, ship == null ? text("map.no_ship")
				: tier <= 0 ? text("map.no_drive")
				: text("map.drive", Component.translatable(KEY + "tier." + tier), StellarHud.years(StarDrive.reach(tier))),
				26, 42, Ui.alpha(tier > 0 ? Ui.CYAN : Ui.TEXT_DIM, open), 1);
		Ui.line(graphics, 24F, 58F, 24F + (view.width() - 48) * open, 58F, 1F, Ui.alpha(Ui.GOLD, 0.3F * open));
		// a hint under the map: nothing known yet, or more to find
		if (count == 0) {
			Ui.paragraphCentered(graphics, text("map.empty"), Math.round(cx), view.height() - 62, mapWidth - 80,
					Ui.alpha(Ui.TEXT_DIM, open), 1);
		} else {
			Ui.paragraphCentered(graphics, text("map.more"), Math.round(cx), view.height() - 44, mapWidth - 80,
					Ui.alpha(Ui.TEXT_FAINT, open), 1);
		}

		panel(graphics, view, ship, here, target, tier, open, t);

		Ui.textCentered(graphics, Component.literal("Esc"), view.width() - 40, 20, Ui.alpha(Ui.TEXT_FAINT, open), 1);
		Ui.end(graphics);
	}

	/** an ellipse outline as 96 segments; {@code dashGap>0} drops every dashGap-th segment */
	private static void ellipse(GuiGraphicsExtractor g, float cx, float cy, float rx, float ry, int color, int dashGap) {
		int seg = 96;
		for (int i = 0; i < seg; i++) {
			// With a gap of 3, segments 2, 5, 8 and so on are dropped, which is 32 of the 96.
			if (dashGap > 0 && i % dashGap == dashGap - 1) {
				continue;
			}
			float a = 2F * (float) Math.PI * i / seg;
			float b = 2F * (float) Math.PI * (i + 1) / seg;
			Ui.line(g, cx + Mth.cos(a) * rx, cy + Mth.sin(a) * ry, cx + Mth.cos(b) * rx, cy + Mth.sin(b) * ry, 1F, color);
		}
	}

	/** one place on the map: its glow and cross, a selection or hover ring, the here marker, and its labels. */
	private void node(GuiGraphicsExtractor g, Ui.View view, String id, float x, float y, int tint, Component name,
			@Nullable Component meta, boolean here, float open, float pulse, float clock) {
		spots.add(new Spot(id, x, y));
		boolean selected = id.equals(chosen);
		// selection outranks hover
		boolean hover = Math.hypot(view.mouseX() - x, view.mouseY() - y) < 18;
		float core = id.equals("sol") ? 5F : 6F;
		// aura -> halo -> core
		Ui.disc(g, x, y, core * 3.2F, Ui.alpha(tint, 0.10F * open), 3);
		Ui.disc(g, x, y, core * 1.9F, Ui.alpha(tint, 0.22F * open), 2);
		Ui.disc(g, x, y, core, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.5F), open), 1);
		// a cross that breathes with the pulse
		float cross = core * (2.4F + pulse * 0.5F);
		Ui.line(g, x - cross, y, x + cross, y, 1F, Ui.alpha(tint, 0.8F * open));
		Ui.line(g, x, y - cross, x, y + cross, 1F, Ui.alpha(tint, 0.8F * open));
		if (selected) {
			float sweep = clock * 0.8F; // the chosen place's two arcs rotate
			Ui.arc(g, x, y, 17F, sweep, sweep + 2.2F, 1.5F, Ui.alpha(Ui.GOLD, open));
			Ui.arc(g, x, y, 17F, sweep + (float) Math.PI, sweep + (float) Math.PI + 2.2F, 1.5F, Ui.alpha(Ui.GOLD, open));
		} else if (hover) {
			Ui.ring(g, x, y, 16F, 17F, Ui.alpha(Ui.TEXT, 0.6F * open), 6);
		}
		if (here) { // a pulsing ring and a label mark where the ship is
			Ui.ring(g, x, y, 21F + pulse * 3F, 22F + pulse * 3F, Ui.alpha(Ui.CYAN, (0.9F - pulse * 0.5F) * open), 6);
			Ui.textCentered(g, text("map.here"), Math.round(x), Math.round(y) - 36, Ui.alpha(Ui.CYAN, open), 1);
		}

		int color = Ui.alpha(selected ? Ui.GOLD : Ui.TEXT, open);
		int lx = Math.round(x);
		int ly = Math.round(y);
		// the shared label field keeps labels off the icons and apart from each other
		if (here) {
			// The here label is reserved so later labels steer around it.
			labels.take(text("map.here"), lx - Ui.width(text("map.here"), 1) / 2, ly - 36);
		}
		// Sol and nodes without a meta line are centered under the node, with no lane search.
		if (id.equals("sol") || meta == null) {
			Ui.textCentered(g, name, lx, ly + 22, color, 1);
			labels.take(name, lx - Ui.width(name, 1) / 2, ly + 22);
			return;
		}
		int textRight = Math.max(Ui.width(name, 1), Ui.width(meta, 1));
		// try the left lane first for a node left of center with room on its left, or for a
		// node right of center whose right lane would run off the map
		boolean leftFirst = x < homeX && x - 24F - textRight >= 24F || x >= homeX && x + 24F + textRight > mapRight;
		// The 21 px block holds the name, a 1 px gap and the meta line; ly - 11 roughly centers it
		// on the node.
		int labelY = ly - 12 + 1;
		// first lane, then the other side, then below, then above
		int[] at = leftFirst
				? labels.block(textRight, 21, lx - 24 - textRight, labelY, lx + 24, labelY,
				lx - textRight / 2, ly + 22, lx - textRight / 2, ly - 42)
				: labels.block(textRight, 21, lx + 24, labelY, lx - 24 - textRight, labelY,
				lx - textRight / 2, ly + 22, lx - textRight / 2, ly - 42);
		// detect the actual side from the returned rect; fallbacks can abandon the ideal lane
		boolean leftSide = at[0] + textRight <= lx - 20;
		// This is true for both centered fallbacks, above as well as below.
		boolean below = !leftSide && at[0] < lx;
		// On the left side each line is right-aligned to the block's right edge, so both lines hug
		// the node.
		int tx = leftSide ? at[0] + textRight - Ui.width(name, 1)
				: below ? lx - Ui.width(name, 1) / 2 : at[0];
		Ui.text(g, name, tx, at[1], color, 1);
		Ui.text(g, meta, leftSide ? at[0] + textRight - Ui.width(meta, 1) : below ? lx - Ui.width(meta, 1) / 2 : at[0],
				at[1] + 12 + 1, Ui.alpha(Ui.TEXT_DIM, open), 1);
	}

	/**
	 * The info panel: the chosen place's name, kind and about text, then the course readout
	 * with the set-course button, and the beacon button when away from home.
	 */
	private void panel(GuiGraphicsExtractor g, Ui.View view, @Nullable ShipEntity ship, @Nullable StarPlace here,
			@Nullable StarPlace place, int tier, float open, float t) {
		int x = view.width() - panel - 18;
		int top = 70;
		int bottom = view.height() - 22;
		g.fill(x, top, x + panel, bottom, Ui.alpha(0xFF0A0E22, 0.78F * open));
		g.fill(x, top, x + panel, top + 1, Ui.alpha(Ui.GOLD, 0.5F * open));
		g.fill(x, bottom - 1, x + panel, bottom, Ui.alpha(Ui.GOLD, 0.25F * open));

		// accent: the place's own tint (sol's warm)
		int tint = 0xFF000000 | (place == null ? 0xFFE8B0 : place.tint());
		int inner = x + 18;
		int w = panel - 36;
		int y = top + 16;

		// the text fades in again after each new selection
		float written = open * Ui.easeOut(Mth.clamp((Util.getMillis() - chosenAt) / 300F, 0F, 1F));
		Ui.text(g, Component.literal(StarPlaces.name(place).getString().toUpperCase(Locale.ROOT)),
				inner, y, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.35F), written), 2);
		y += 26;
		String slug = place == null ? "sol" : place.id();
		Ui.text(g, text("about." + slug + ".kind"), inner, y, Ui.alpha(Ui.TEXT_DIM, written), 1);
		y += 18;
		y += Ui.paragraph(g, text("about." + slug), inner, y, w, Ui.alpha(Ui.TEXT, written), 1) + 8;
		// the flavor line: what the place offers when you find it
		if (place != null) {
			int afford = 0xFF000000 | place.tint();
			y += Ui.paragraph(g, text("about." + slug + ".find"), inner, y, w, Ui.alpha(afford, 0.9F * written), 1) + 8;
		}
		g.fill(inner, y, inner + w, y + 1, Ui.alpha(Ui.SLATE, 0.5F * open));
		y += 8;
		// Length-4 arrays never pass inside() or pointOf(), which require an enabled flag at index
		// 4. This disables both buttons until they are drawn again.
		courseButton = new int[4]; // not clickable unless drawn below
		beaconButton = new int[4];

		if (ship == null) {
			Ui.paragraph(g, text("map.view_only"), inner, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1);
			return;
		}
		if (tier <= 0) {
			Ui.paragraph(g, text("map.need_drive"), inner, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1);
		} else if (place == here) {
			Ui.paragraph(g, text(here == null ? "map.at_home" : "map.at_place"), inner, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1);
		} else {
			// the readout: distance, fuel, dust, and the margin to get back
			float years = StarPlaces.lightYears(here, place);
			float fuel = StarDrive.fuel(years, tier);
			float have = ship.fuel();
			int dust = StellarHud.dust();
			// Players with infinite materials travel without fuel or dust checks.
			boolean free = minecraft.player != null && minecraft.player.hasInfiniteMaterials();
			boolean reachable = place == null || place.tier() <= tier;
			// The 0.001 tolerance absorbs float rounding when fuel exactly matches the cost.
			boolean sufficient = free || have + 0.001F >= fuel;
			// the full tank capacity
			float capacity = ship.form().tank() * 1000F;
			boolean tankEnough = free || capacity + 0.001F >= fuel;
			// A jump costs 16 dust.
			boolean dustEnough = free || dust >= 16;
			int red = Ui.RED;

			y += row(g, inner, y, w, text("map.distance"), Component.translatable(KEY + "map.years", StellarHud.years(years)), Ui.TEXT, open) + 3;
			y += row(g, inner, y, w, text("map.fuel"),
					free ? text("map.free", Buckets.number(fuel)) : text("map.of", Buckets.number(fuel), Buckets.number(have)),
					sufficient ? Ui.TEXT : red, open) + 3;
			if (!tankEnough) {
				y += Ui.paragraph(g, text("map.tank_warn", Buckets.of(capacity)), inner, y + 2, w,
						Ui.alpha(red, 0.9F * open), 1) + 6;
			}
			y += row(g, inner, y, w, text("map.dust"),
					free ? text("map.free", 16) : text("map.of", 16, dust),
					dustEnough ? Ui.TEXT : red, open) + 3;
			// the return margin: enough fuel and dust left over to jump back home
			if (place != null) {
				float home = StarDrive.fuel(StarPlaces.lightYears(place, null), tier);
				// Example: with 500 fuel, a 200 jump and a 250 return, 300 is left and that is
				// enough. Dust must also stay at 16 or more after paying 16.
				boolean homeward = free || (have - fuel + 0.001F >= home && dust - 16 >= 16);
				y += row(g, inner, y, w, text("map.back"),
						text(homeward ? "map.back_yes" : "map.back_no", Buckets.of(home)),
						homeward ? Ui.CYAN : red, open) + 3;
				if (!homeward) {
					y += Ui.paragraph(g, text("map.back_warn"), inner, y + 2, w, Ui.alpha(red, 0.9F * open), 1) + 6;
				}
			}
			int cooldown = StarClient.cooling();
			// heading home with no course held counts as already set
			boolean set = chosen.equals(StarCourse.selected())
					|| place == null && StarCourse.selected() == null && here != null;
			// place.tier() is reached only when not reachable, and reachable is true for a null
			// place, so place is non-null here.
			Component button = !reachable ? text("map.too_far", Component.translatable(KEY + "tier." + place.tier()))
					: !tankEnough ? text("map.small_tank")
					: !sufficient ? text("map.no_fuel") : !dustEnough ? text("map.no_dust")
					: set ? text("map.course_set") : text("map.set_course");
			boolean enabled = reachable && sufficient && dustEnough && !set;
			y += 6;
			courseButton = button(g, view, inner, y, w, 30, button, enabled,
					set ? Ui.CYAN : Ui.GOLD, open, t);
			y += 38;
			// once set: how to jump, and any wait first
			if (set && reachable) {
				y += Ui.paragraph(g, text(cooldown > 0 ? "map.then_wait" : "map.then", ModKeys.name(ModKeys.SHIP_JUMP), cooldown), inner, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1) + 4;
			}
		}

		// beacon — only away from home
		if (here != null) {
			int hereDust = StellarHud.dust();
			// The same 3000 ms window as beacon(). The label reverts to unarmed once it lapses.
			boolean armed = beaconAt >= 0L && Util.getMillis() - beaconAt < 3000L;
			// Anchored to the panel bottom so it does not shift with the length of the about text.
			int beaconY = bottom - 78; // fixed from the panel's bottom edge
			g.fill(inner, beaconY - 8, inner + w, beaconY - 7, Ui.alpha(Ui.SLATE, 0.5F * open));
			y = beaconY;
			y += Ui.paragraph(g, text(hereDust >= 32 ? "map.beacon_note" : "map.beacon_note_hull",
					32, hereDust), inner, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1);
			// The beacon button is always enabled; the dust note above only informs.
			beaconButton = button(g, view, inner, bottom - 40, w, 26,
					text(armed ? "map.beacon_sure" : "map.beacon"), true, Ui.RED, open, t);
		}
	}

	/** a value row — key on the left, value on the right */
	private static int row(GuiGraphicsExtractor g, int x, int y, int w, Component key, Component value, int color, float open) {
		return Ui.pair(g, key, value, x, y, w, Ui.alpha(Ui.TEXT_DIM, open), Ui.alpha(color, open));
	}

	/** a drawn button; returns {@code [x, y, w, h, enabled]} for hit testing */
	private static int[] button(GuiGraphicsExtractor g, Ui.View view, int x, int y, int w, int h,
			Component label, boolean enabled, int tint, float open, float clock) {
		boolean hover = enabled && view.mouseX() >= x && view.mouseY() >= y && view.mouseX() < x + w && view.mouseY() < y + h;
		g.fill(x, y, x + w, y + h, enabled ? Ui.alpha(tint, (hover ? 0.34F : 0.2F) * open) : Ui.alpha(Ui.SLATE, 0.14F * open));
		int edge = Ui.alpha(enabled ? tint : Ui.SLATE, (enabled ? 0.9F : 0.5F) * open);
		g.fill(x, y, x + w, y + 1, edge);
		g.fill(x, y + h - 1, x + w, y + h, edge);
		g.fill(x, y, x + 1, y + h, edge);
		g.fill(x + w - 1, y, x + w, y + h, edge);
		// a sheen sweeps the top edge while hovered
		if (hover) {
			// The sheen crosses the top edge once every 1/0.6 ≈ 1.67 s.
			int sheen = x + Math.round(((clock * 0.6F) % 1F) * (w - 24));
			g.fill(sheen, y, sheen + 24, y + 1, Ui.alpha(0xFFFFFFFF, 0.9F * open));
		}
		Ui.textCentered(g, label, x + w / 2, y + (h - 8) / 2, Ui.alpha(enabled ? Ui.mix(tint, 0xFFFFFFFF, 0.5F) : Ui.TEXT_DIM, open), 1);
		// Index 4 carries the enabled flag read by inside().
		return new int[] {x, y, w, h, enabled ? 1 : 0};
	}

	/** lang key under the stellar root */
	private static Component text(String path, Object... args) {
		return Component.translatable(KEY + path, args);
	}

	// ---------- the MAP tab ----------

	/** the MAP tab rect, at the bottom-left */
	private static int[] tabBox(Ui.View view) {
		return new int[] {24, view.height() - 46, 168, 24};
	}

	/** draw the MAP tab (compass + label) */
	public static void tab(GuiGraphicsExtractor g, Ui.View view, float open) {
		int[] box = tabBox(view);
		boolean here = onTab(view);
		// Wrapping at 100 s keeps the float time small enough to stay precise.
		float t = (Util.getMillis() % 100_000L) / 1000F;
		g.fill(box[0], box[1], box[0] + box[2], box[1] + box[3], Ui.alpha(0xFF0A0E22, (here ? 0.9F : 0.7F) * open));
		int edge = Ui.alpha(here ? Ui.GOLD : Ui.CYAN, 0.8F * open);
		g.fill(box[0], box[1], box[0] + box[2], box[1] + 1, edge);
		g.fill(box[0], box[1] + box[3] - 1, box[0] + box[2], box[1] + box[3], Ui.alpha(edge, 0.5F));
		// the compass: a breathing cross with a dot at its center
		float cx = box[0] + 14F;
		float cy = box[1] + box[3] / 2F;
		// The cross arms swing between 5 and 7 px.
		float reach = 6F + Mth.sin(t * 2.4F);
		Ui.line(g, cx - reach, cy, cx + reach, cy, 1F, edge);
		Ui.line(g, cx, cy - reach, cx, cy + reach, 1F, edge);
		Ui.disc(g, cx, cy, 2F, Ui.alpha(0xFFFFFFFF, open), 1);
		Ui.text(g, text("map.tab"), box[0] + 28, box[1] + 8, Ui.alpha(here ? Ui.GOLD : Ui.TEXT, open), 1);
	}

	/** whether the cursor is on the MAP tab */
	public static boolean onTab(Ui.View view) {
		int[] box = tabBox(view);
		return view.mouseX() >= box[0] && view.mouseY() >= box[1]
				&& view.mouseX() < box[0] + box[2] && view.mouseY() < box[1] + box[3];
	}

	/** a drawn button's hit test for a rect from {@link #button} (enabled flag in [4]) */
	private static boolean inside(int[] box, Ui.View view) {
		// A rect that was reset but not drawn has only 4 entries, and a disabled button has a 0
		// flag. Neither can be clicked.
		return box.length > 4 && box[4] == 1
				&& view.mouseX() >= box[0] && view.mouseY() >= box[1]
				&& view.mouseX() < box[0] + box[2] && view.mouseY() < box[1] + box[3];
	}

	// ---------- input: select a place, or set the course ----------

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		var view = Ui.view(event.x(), event.y());
		// a press on a place or one of our buttons is handled here; anything else goes to vanilla
		for (Spot spot : spots) {
			if (Math.hypot(view.mouseX() - spot.x(), view.mouseY() - spot.y()) < 18) {
				choose(spot.id());
				return true;
			}
		}
		if (inside(courseButton, view)) {
			setCourse();
			return true;
		}
		if (inside(beaconButton, view)) {
			beacon();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	/** pick a place on the map (re-picking the same place does nothing) */
	public void choose(String id) {
		if (!id.equals(chosen)) {
			chosen = id;
			chosenAt = Util.getMillis();
			Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.5F, 0.25F);
		}
	}

	/** commit the chosen place as your course and close the map */
	public void setCourse() {
		// The choice is saved before closing, so reopening starts on it.
		StarCourse.select(chosen);
		Ui.play(ModSounds.of("act.stellar.course"), 1.3F, 0.5F);
		onClose();
	}

	/** plant your beacon at this place: the first click arms, a second within three seconds sends it */
	public void beacon() {
		long now = Util.getMillis();
		// A second click after the 3 s window only re-arms and restarts the timer.
		if (beaconAt >= 0L && now - beaconAt < 3000L) {
			Services.NETWORK.sendToServer(new StarBeaconPayload());
			// The saved course is cleared after a beacon is planted.
			StarCourse.select(null);
			onClose();
		} else {
			beaconAt = now;
			Ui.play(ModSounds.of("act.stellar.beacon.arm"), 0.6F, 0.6F);
		}
	}

	/** the currently chosen place id ({@code sol} for home) */
	public String chosen() {
		return chosen;
	}

	/**
	 * Locate a map element: a place by id, or a button by keyword ("course", "beacon").
	 * Returns {@code null} if it isn't currently drawn.
	 */
	public float @Nullable [] pointOf(String key) {
		int[] button = key.equals("course") ? courseButton : key.equals("beacon") ? beaconButton : null;
		if (button != null) {
			// Unlike inside(), this also locates a drawn but disabled button. Only a reset rect
			// yields null.
			return button.length > 4 && button[2] > 0 ? new float[] {button[0] + button[2] / 2F, button[1] + button[3] / 2F} : null;
		}
		for (Spot spot : spots) {
			if (spot.id().equals(key)) {
				return new float[] {spot.x(), spot.y()};
			}
		}
		return null;
	}

	@Override
	public void onClose() {
		// Returns to the screen this map was opened from; the parent may be null.
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}

/*
 * Draws and drives a quest journal screen with four tabs, built on client quest data. Each frame,
 * and each input handler, rebuilds a Frame: the tab's rows, the world chips, the search-filtered
 * and grouped lines with their y offsets, and the panel layout. Drawing and hit-testing therefore
 * read the same geometry. extractRenderState eases the screen open and closed from timestamps and
 * draws header, search, chips, list, detail and tooltips in that order. Input methods only move
 * targets (tab, world filter, query, selected key, scroll targets), and the next frame glides
 * toward them. Tab, selection and world filter live in static fields, so a new instance reopens
 * where the last one left off.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.space.OrderMarks;
import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.natives.NativeSpecies;
import me.welbevik.unbound.natives.quest.Quest;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.natives.quest.QuestGoal;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLKeyboard;

/** The player's quest stack -- active commitments, doors opening, and quiet work closed. */
public class QuestLogScreen extends Screen {

	/**
	 * Durations of the opening ease and the closing fade. When the closing fraction reaches 1,
	 * extractRenderState calls finish and draws nothing more.
	 */
	private static final float OPEN_SECONDS = 0.30F;
	private static final float LEAVE_SECONDS = 0.20F;

	// geometry -- scaled pixels throughout
	private static final int PAD = 18, HEAD = 56, FOOT = 26, GAP = 18;
	/**
	 * Line heights for laid-out list lines. frame() derives every lineY from ROW_H and GROUP_H
	 * alone, and click and scroll math reuse the same values, so changing one moves drawing and
	 * hit-testing together. Row plates are drawn ROW_H - 4 tall, leaving a 4 px gap.
	 */
	private static final int ROW_H = 34, GROUP_H = 26, FIELD_H = 20, CHIP_H = 20, TAB_H = 24;
	private static final int TRACK_H = 20;
	/**
	 * charTyped stops appending once the query holds 32 characters; backspace and Escape still
	 * shorten or clear it.
	 */
	private static final int QUERY_LIMIT = 32;

	/**
	 * Opaque-alpha base colours that the panel code mixes toward Ui.CYAN or a world tint for fills
	 * and rims.
	 */
	private static final int SHADE = 0xE00A0D1C;
	private static final int RIM = 0xFF2E3658;
	/** SDL scancode of F. */
	private static final int TRACK_KEY = 9;

	/** Remembered across visits, the way a journal opens where you left it. */
	private static Tab lastTab = Tab.TAKEN;
	/**
	 * Static, so every instance shares them and a reopened journal starts on the same quest and
	 * world. The instance fields copy them at construction and the setters write them back.
	 */
	private static String lastSelected = "";
	private static String lastWorld = "";

	/**
	 * Screen restored by finish; a null parent also switches the footer hint from "back" to the
	 * journal key's "close".
	 */
	private final @Nullable Screen parent;

	/**
	 * Constant order is load-bearing: tab boxes are laid out in ordinal order, the active
	 * underline looks its box up by ordinal, and A/D, arrows and Tab step through ordinals.
	 */
	public enum Tab {
		TAKEN,
		READY,
		DONE,
		ORDERS;

		/**
		 * Lower-case constant name, used to build the "tab.<id>" translation key.
		 */
		String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** A rectangle of the laid-out panel, scaled pixels, top-left origin. */
	private record Box(int x, int y, int w, int h) {

		/**
		 * Exclusive right edge: x + w is the first column outside the box.
		 */
		int right() {
			return x + w;
		}

		int bottom() {
			return y + h;
		}

		/**
		 * Half-open test, so two boxes that touch never both claim a point. Box(10, 0, 20, 5)
		 * contains x from 10 to 29 and y from 0 to 4.
		 */
		boolean contains(double px, double py) {
			return px >= x && py >= y && px < x + w && py < y + h;
		}

	}

	/** One laid-out line: a span header or a quest row. */
	private sealed interface Line permits Group, Row {}

	/**
	 * A span header. count is the number of rows under it, tint colours its title and rule, and
	 * mark is true only for the ready span, which also switches drawList into its "secondSpan"
	 * styling.
	 */
	private record Group(String id, Component title, String icon, boolean mark, int tint, int count) implements Line {}

	/**
	 * One quest row. {@link #entry} is null on the Done tab -- history carries the quest, never
	 * per-goal progress.
	 */
	private record Row(Quest quest, QuestLogPayload.@Nullable Entry entry, @Nullable World world) implements Line {

		/**
		 * Done rows are exactly the rows without a log entry, as built by done().
		 */
		boolean done() {
			return entry == null;
		}

		boolean ready() {
			return entry != null && entry.ready();
		}

		/**
		 * No entry maps to NONE, which makes drawRow fall back to the check sprite.
		 */
		QuestMark mark() {
			return entry == null ? QuestMark.NONE : entry.ready() ? QuestMark.READY : QuestMark.ACTIVE;
		}

		/** Card state: 1 active, 2 ready, 3 done. */
		int state() {
			// Same three-way split as mark(), expressed as the number QuestCardArt.View expects.
			return entry == null ? 3 : entry.ready() ? 2 : 1;
		}

		/**
		 * A finished quest's card carries an empty progress list and zero delivered, since history
		 * keeps no goal record.
		 */
		QuestCardArt.View card() {
			return entry == null ? new QuestCardArt.View(quest, 3, List.of(), 0, -1, true)
				: new QuestCardArt.View(quest, state(), entry.progress(), entry.delivered(), -1, true);
		}

	}

	/**
	 * One line of the empty Taken page: a world icon, a sentence naming a people, and that
	 * species' tint.
	 */
	private record People(String icon, Component line, int tint) {}

	/**
	 * An empty world id marks the "all" chip, which also has a null icon and an empty people
	 * component. The tooltip in drawTips only ever uses world chips.
	 */
	private record Chip(String world, Component label, @Nullable String icon, int count, Component people) {}

	/** One frame's measured geometry -- the renderer and every input handler read the same answer. */
	private record Layout(Box panel, Box title, List<Box> tabs, Box search, List<Box> chips, Box list, Box detail, Box body) {}

	/**
	 * The tab's rows, the filtered rows, their lines with y offsets and the laid-out geometry every
	 * handler and the renderer share. {@link #rows} is {@link #lines} minus the headers, in order,
	 * so a selection index means the same card to clicks, keys and {@link #show}.
	 */
	private record Frame(List<Row> all, List<Row> rows, List<Line> lines, int[] lineY, int listHeight, List<Chip> chips, Layout layout) {}

	/**
	 * Start of the opening animation; raw time since this moment also drives bobbing marks and
	 * panel art.
	 */
	private final long openedAt = Util.getMillis();
	/**
	 * init can run more than once for the same screen object, so this flag keeps the opening
	 * sounds to the first call.
	 */
	private boolean sounded;
	/**
	 * Zero until the first frame, which makes that frame's dt zero.
	 */
	private long lastFrame;
	/**
	 * -1 while open. onClose stamps it, and the leave fade counts from it.
	 */
	private long leftAt = -1;

	private QuestLogScreen.Tab tab = lastTab;
	private String world = lastWorld;
	private String selected = lastSelected;
	/**
	 * Timestamps that restart the detail reveal and the staggered list ease whenever the selection
	 * or the list contents change.
	 */
	private long selectedAt = Util.getMillis();
	private long listAt = Util.getMillis();
	private long tabAt = Util.getMillis();
	/**
	 * NaN means "no position yet": the next draw snaps to its target instead of gliding from an
	 * old place.
	 */
	private float shownTab = Float.NaN;
	private float shownSelected = Float.NaN;

	/**
	 * Input code moves only the targets. drawList and drawDetail clamp each target to its content,
	 * then move the shown value 30% of the remaining distance each frame.
	 */
	private float listScroll, listScrollTarget;
	private float detailScroll, detailScrollTarget;
	/**
	 * Height of the detail content measured by the last drawDetail call; scroll clamping and
	 * scrollTo use that value one frame later.
	 */
	private int detailHeight;

	/**
	 * typing is focus only. The query can stay non-empty after focus leaves the field and keeps
	 * filtering.
	 */
	private String query = "";
	private boolean typing;
	/** Whether this screen currently has text input switched on. */
	private boolean textInput;
	/**
	 * Restarts the caret blink so the caret is visible right after each keystroke.
	 */
	private long typedAt;

	/**
	 * pointed is the hover id found during the current frame; hovered is the one from the previous
	 * frame. A change between them plays the hover tick.
	 */
	private @Nullable String pointed, hovered;
	/**
	 * Per-element hover glow in 0..1, keyed by ids such as "tab:2", "chip:<world>", "row:<quest>"
	 * and "track". Entries are added for every id ever drawn and are never removed.
	 */
	private final Map<String, Float> glow = new LinkedHashMap<>();

	/**
	 * Set by drawDetail only while an unfinished quest is shown and cleared at the start of each
	 * frame. mouseClicked and spot therefore read the box from the last drawn frame.
	 */
	private @Nullable Box trackBox;
	/** Pulse since the track toggled, and the chip currently pointed that explains itself on hover. */
	private long trackAt;
	/**
	 * Only world chips set tipChip; the "all" chip is never assigned.
	 */
	private @Nullable Chip tipChip;

	/** All per-frame state of the orders page; see {@link OrderPage}. */
	private final OrderPage orders = new OrderPage();

	private static final int LABEL_GAP = 8;

	/**
	 * Opens without a parent, so finishing closes to no screen.
	 */
	public QuestLogScreen() {
		this(null);
	}

	public QuestLogScreen(@Nullable Screen parent) {
		super(Component.translatable(ui("title")));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Only the first init plays the page turn and the layered chime.
		if (!sounded) {
			sounded = true;
			Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.6F);
			Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.6F, 0.3F);
		}
		// Forces syncTextInput to request text input again on the next frame.
		textInput = false;
	}

	/**
	 * Keeps text input switched on while the screen is open. The client is asked for liveness rather
	 * than trusting our own flag alone, because something else can end text input while ours is still
	 * set; it is switched off once, in {@link #removed}.
	 */
	private void syncTextInput() {
		// Text input is requested again whenever this screen has not requested it yet, or the
		// window reports it is no longer active. Without this, characters can stop reaching
		// charTyped.
		Minecraft mc = Minecraft.getInstance();
		boolean active = SDLKeyboard.SDL_TextInputActive(mc.getWindow().handle());
		if (!textInput || !active) {
			mc.onTextInputFocusChange(this, true);
			textInput = true;
		}
	}

	@Override
	public void removed() {
		// Releases text input only if this screen holds it, so nothing is switched off twice.
		if (textInput) {
			Minecraft.getInstance().onTextInputFocusChange(this, false);
			textInput = false;
		}
		super.removed();
	}

	/**
	 * Every translation key on this screen goes through QuestFacts.ui, so the key prefix is
	 * decided in one place.
	 */
	private static String ui(String key) {
		return QuestFacts.ui(key);
	}

	// --- data --------------------------------------------------------------------------------------------------------

	private static List<Row> taken(boolean readyOnly) {
		// Follows ClientQuests.log() order. Entries whose quest key QuestBook does not know are
		// dropped, and the ready-only variant keeps just entries reporting ready().
		List<Row> rows = new ArrayList<>();
		for (QuestLogPayload.Entry e : ClientQuests.log()) {
			Quest q = QuestBook.get(e.quest());
			if (q != null && (!readyOnly || e.ready()))
				rows.add(new Row(q, e, QuestFacts.world(q)));
		}
		return rows;
	}

	/**
	 * Done history comes from client progress records. Only ids starting with "quest/" count, and
	 * the prefix is stripped to get the quest key; unknown keys are skipped.
	 */
	private static List<Row> done() {
		List<Row> rows = new ArrayList<>();
		for (String record : ClientProgress.get().all()) {
			if (!record.startsWith("quest/"))
				continue;
			Quest q = QuestBook.get(record.substring("quest/".length()));
			if (q != null)
				rows.add(new Row(q, null, QuestFacts.world(q)));
		}
		// Newest first.
		Collections.reverse(rows);
		return rows;
	}

	/**
	 * Builds the unfiltered rows for a tab. Filtering, grouping and selection all start from this
	 * list.
	 */
	private static List<Row> rowsOf(Tab tab) {
		return switch (tab) {
			case TAKEN -> taken(false);
			case READY -> taken(true);
			case DONE -> done();
			// The orders page keeps no cards -- it reads the synced mark list directly.
			case ORDERS -> List.of();
		};
	}

	/**
	 * Badge numbers come straight from the data sources, not from the built rows. Done counts
	 * every "quest/" record, including ones QuestBook does not resolve, so a badge can differ from
	 * the rows listed.
	 */
	private static int count(Tab tab) {
		return switch (tab) {
			case TAKEN -> ClientQuests.log().size();
			case READY -> (int)ClientQuests.log().stream().filter(QuestLogPayload.Entry::ready).count();
			case DONE -> (int)ClientProgress.get().all().stream().filter(r -> r.startsWith("quest/")).count();
			case ORDERS -> OrderMarks.orders().size();
		};
	}

	// --- frame -------------------------------------------------------------------------------------------------------

	private boolean matches(Row row) {
		// A blank query matches every row. Otherwise the query is lower-cased and trimmed, then
		// searched inside the joined text of the row's fields.
		if (query.isBlank())
			return true;
		String q = query.toLowerCase(Locale.ROOT).trim();
		// Fields are joined with newlines. Typed queries never contain a newline, so a match
		// cannot straddle two fields. For example, "  Moon " becomes "moon" and matches a row
		// whose world name contains "Moon".
		StringBuilder haystack = new StringBuilder();
		Quest quest = row.quest();
		haystack.append(Component.translatable(quest.text().title()).getString()).append('\n')
			.append(Component.translatable(quest.text().brief()).getString()).append('\n')
			.append(QuestFacts.people(quest).getString()).append('\n')
			.append(QuestFacts.worldName(row.world()).getString()).append('\n')
			.append(QuestFacts.giver(quest, row.entry()).getString());
		// The settlement name is searchable too.
		Component settlement = QuestFacts.settlement(row.world());
		if (settlement != null)
			haystack.append('\n').append(settlement.getString());
		return haystack.toString().toLowerCase(Locale.ROOT).contains(q);
	}

	/**
	 * Builds all per-frame data in a fixed order: rows for the tab, world chips, filtered rows,
	 * grouped lines, line offsets, then layout. Each renderer and handler calls it fresh, so
	 * results always reflect current quest data and the current filter state.
	 */
	private Frame frame(Ui.View view) {
		List<Row> all = rowsOf(tab);

		// Filter chips: only worlds with cards, in journey order -- the same order each frame.
		Map<World, Integer> present = new LinkedHashMap<>();
		// Counts the tab's rows per world in Worlds.ALL order. Worlds without rows get no entry.
		for (World w : Worlds.ALL) {
			int n = (int)all.stream().filter(r -> r.world() == w).count();
			if (n > 0)
				present.put(w, n);
		}
		List<Chip> chips = new ArrayList<>();
		// Chips appear only when the tab spans two or more worlds. With a single world, filtering
		// would change nothing.
		if (present.size() > 1) {
			chips.add(new Chip("", Component.translatable(ui("filter.all")), null, all.size(), Component.empty()));
			present.forEach((w, n) -> {
				// Cannot fail: this world was added only because it had at least one row.
				Row any = all.stream().filter(r -> r.world() == w).findFirst().orElseThrow();
				chips.add(new Chip(w.id(), QuestFacts.worldName(w), QuestFacts.worldIcon(w), n, QuestFacts.people(any.quest())));
			});
		}
		// Drops a world filter that no chip offers, for example after switching to a tab with no
		// cards there, or when chips disappear entirely. The static lastWorld is left as it was.
		if (!world.isEmpty() && chips.stream().noneMatch(c -> c.world().equals(world)))
			world = "";

		List<Row> rows = new ArrayList<>();
		for (Row row : all) {
			// While a world is chosen, rows with no world are filtered out as well.
			if (!world.isEmpty() && (row.world() == null || !row.world().id().equals(world)))
				continue;
			if (!matches(row))
				continue;
			rows.add(row);
		}

		// Spans: on the Taken tab ready quests get their own span on top; the rest are grouped by
		// world in journey order.
		List<Line> lines = new ArrayList<>();
		List<Row> rendered = new ArrayList<>();
		// On Taken, ready rows are pulled into a marked span ahead of all world spans, keeping
		// their log order.
		if (tab == Tab.TAKEN) {
			List<Row> ready = rows.stream().filter(Row::ready).toList();
			if (!ready.isEmpty()) {
				lines.add(new Group("ready", Component.translatable(ui("group.ready")), "quest/mark_ready",
					true, Ui.GOLD, ready.size()));
				lines.addAll(ready);
				rendered.addAll(ready);
			}
		}
		// Pre-seeding the map in Worlds.ALL order fixes the span order. The "" bucket for
		// worldless rows comes next, and any world id outside ALL is appended after it by
		// computeIfAbsent.
		Map<String, List<Row>> groups = new LinkedHashMap<>();
		for (World w : Worlds.ALL) // stable journey order regardless of acquisition order
			groups.put(w.id(), new ArrayList<>());
		groups.put("", new ArrayList<>());
		for (Row row : rows) {
			if (tab == Tab.TAKEN && row.ready())
				continue; // already above
			groups.computeIfAbsent(row.world() == null ? "" : row.world().id(), k -> new ArrayList<>()).add(row);
		}
		// Empty buckets produce no header. Each span takes its title, icon and tint from its first
		// row.
		groups.forEach((id, list) -> {
			if (list.isEmpty())
				return;
			Row first = list.get(0);
			World w = first.world();
			Component title = w == null ? QuestFacts.people(first.quest())
				: Component.translatable(ui("group"), QuestFacts.worldName(w), QuestFacts.people(first.quest()));
			lines.add(new Group(id, title, QuestFacts.worldIcon(w), false, QuestFacts.tint(first.quest()), list.size()));
			lines.addAll(list);
			rendered.addAll(list);
		});

		// Running offsets: lines Group, Row, Row get y values 0, 26 and 60, and the total list
		// height becomes 94.
		int[] lineY = new int[lines.size()];
		int y = 0;
		for (int i = 0; i < lines.size(); i++) {
			lineY[i] = y;
			y += lines.get(i) instanceof Group ? GROUP_H : ROW_H;
		}

		Layout layout = layout(view, chips);
		// rendered is the row list in line order, which is what lets a row index from clicks, keys
		// or show() match the drawn order.
		return new Frame(all, rendered, lines, lineY, y, chips, layout);
	}

	/** Width of one chip -- measured like its label, so the wrap and the draw agree. */
	private static int chipWidth(Chip chip) {
		MutableComponent num = Component.literal(Integer.toString(chip.count()));
		return chip.icon() == null
			? Ui.width(chip.label(), 1) + 12 + Ui.width(num, 1) + 6
			: 22 + Ui.width(num, 1) + 10;
	}

	private Layout layout(Ui.View view, List<Chip> chips) {
		// Panel capped at 1000 by 560 and kept at least 20 px narrower and 30 px shorter than the
		// view, then centred.
		int w = Math.min(view.width() - 40, 1000);
		int h = Math.min(view.height() - 30, 560);
		int x = (view.width() - w) / 2;
		int y = (view.height() - h) / 2;
		Box panel = new Box(x, y, w, h);

		Box title = new Box(x + PAD, y + 14, 220, 28);

		List<Box> tabs = new ArrayList<>();
		// Right-aligned against the panel, measured right to left in the same pass that places them.
		int right = panel.right() - PAD - 8;
		int[] tabWidth = new int[Tab.values().length];
		for (int i = 0; i < tabWidth.length; i++)
			tabWidth[i] = tabWidth(Tab.values()[i]);
		int tx = right;
		for (int i = tabWidth.length - 1; i >= 0; i--) {
			tx -= tabWidth[i];
			tabs.addFirst(new Box(tx, y + 16, tabWidth[i], TAB_H));
			tx -= 6;
		}

		int bodyTop = y + HEAD;
		// Search field and list share this width, about 36% of the panel clamped to 250..330. A
		// 1000 px panel gives 360, clamped to 330; a 600 px panel gives 216, raised to 250.
		int fieldW = Mth.clamp(Math.round(w * 0.36F), 250, 330);
		Box search = new Box(x + PAD, bodyTop, fieldW, FIELD_H);

		// Chips flow-wrap under the search field, so every world stays visible and clickable.
		List<Box> chipBoxes = new ArrayList<>();
		// Chips flow left to right from under the search field, 4 px apart.
		int cx = search.x(), cy = search.bottom() + 6;
		for (Chip chip : chips) {
			int cw = chipWidth(chip);
			// Wraps once a chip would pass the field's right edge. A chip that is first on its
			// line is placed anyway, so an oversized chip still gets a row.
			if (cx + cw > search.right() && cx > search.x()) {
				cx = search.x();
				cy += CHIP_H + 4;
			}
			chipBoxes.add(new Box(cx, cy, cw, CHIP_H));
			cx += cw + 4;
		}

		// The list starts 8 px under the last chip row, or under the field when there are no
		// chips.
		int listTop = (chips.isEmpty() ? search.bottom() : cy + CHIP_H) + 8;
		int contentTop = bodyTop;
		int footY = panel.bottom() - FOOT - 2;
		Box list = new Box(x + PAD, listTop, fieldW, footY - listTop);

		// The detail column fills the rest of the panel to the right of the list, starting level
		// with the search field. body spans both columns for the empty and orders pages.
		Box detail = new Box(list.right() + GAP, contentTop, panel.right() - PAD - list.right() - GAP, footY - contentTop);
		Box body = new Box(x + PAD, contentTop, w - PAD * 2, footY - contentTop);
		return new Layout(panel, title, tabs, search, chipBoxes, list, detail, body);
	}

	private static Component tabLabel(Tab tab) {
		return Component.translatable(ui("tab." + tab.id()));
	}

	/** Tab width: an optional status mark, the label and a count badge -- measured, never guessed. */
	private static int tabWidth(Tab tab) {
		// Must match the parts drawHeader draws. Label starts at +10, plus 12 more when the tab
		// has a status mark (all except TAKEN), and the badge is count width + 8 placed 6 px from
		// the right, all under a 96 px floor.
		int badgeW = Ui.width(Component.literal(Integer.toString(count(tab))), 1) + 8;
		return Math.max(96, 12 + (tab == Tab.TAKEN ? 0 : 14) + Ui.width(tabLabel(tab), 1) + 8 + badgeW + 10);
	}

	// --- rendering ---------------------------------------------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Nothing -- the world stays visible behind the veil.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		syncTextInput();
		long now = Util.getMillis();
		// Seconds since the last frame, capped at 0.1. After a stall the glides advance a bounded
		// step instead of jumping to their ends.
		float dt = lastFrame == 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1000.0F);
		lastFrame = now;

		float raw = (now - openedAt) / 1000.0F;
		float t = Ui.easeOut(raw / OPEN_SECONDS);
		// 0 while open, then rising linearly to 1 over LEAVE_SECONDS after onClose.
		float out = leftAt < 0 ? 0 : Mth.clamp((now - leftAt) / 1000.0F / LEAVE_SECONDS, 0, 1);
		// Restoring the parent ends drawing for this screen at once.
		if (out >= 1) {
			finish();
			return;
		}
		// Master alpha used by every element: opening ease times the remaining leave fraction.
		float fade = t * (1 - out);

		Minecraft mc = Minecraft.getInstance();
		// Replaces any action-bar message with empty text every frame, so nothing shows above the
		// journal.
		mc.gui.hud.setOverlayMessage(Component.empty(), false); // clears the action bar message

		Ui.View view = Ui.begin(graphics, mouseX, mouseY);
		Frame frame = frame(view);
		Layout layout = frame.layout();

		graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(0xB0020308, fade));

		// The whole panel is shifted down by slide: 18 px at open, easing to 0, then up to 12 more
		// while leaving.
		float slide = (1 - t) * 18 + out * 12; // rises to its seat, sinks away
		graphics.pose().translate(0, slide);
		int mx = view.mouseX();
		// The mouse y used for hover is shifted by the same slide, so hover targets line up with
		// what is drawn.
		int my = Math.round(view.mouseY() - slide);
		// Hover outputs are cleared here and set again by whichever draw step finds the pointer,
		// so a stale tooltip or track box cannot survive a frame.
		pointed = null;
		tipChip = null;
		trackBox = null;

		Box panel = layout.panel();
		Ui.sprite(graphics, "console/glass_fill", panel.x(), panel.y(), panel.w(), panel.h(), Ui.alpha(0x90040611, fade));
		DialogArt.panel(graphics, view, panel.x(), panel.y(), panel.w(), panel.h(), Ui.CYAN, fade, raw);

		drawHeader(graphics, view, layout, fade, dt, mx, my, !frame.all().isEmpty());

		// ORDERS always builds no rows, so it must be checked before the empty-tab branch or it
		// would show the empty page.
		if (tab == Tab.ORDERS) {
			Box body = layout.body();
			orders.draw(graphics, view, body.x(), body.y(), body.w(), body.h(), fade, mx, my, now);
		} else if (frame.all().isEmpty()) {
			drawEmpty(graphics, view, layout.body(), fade, raw);
		} else {
			drawSearch(graphics, view, layout.search(), fade, mx, my, now);
			drawChips(graphics, view, frame, fade, dt, mx, my);

			// Runs before the list is drawn, so the selection plate and the detail pane always
			// have a row within the filtered rows.
			keepSelection(frame);
			drawList(graphics, view, frame, fade, dt, mx, my, raw);
			// The tab has cards, but the world filter and query leave none; the notice spans both
			// columns at list height.
			if (frame.rows().isEmpty())
				drawNothingFound(graphics, new Box(layout.body().x(), layout.list().y(), layout.body().w(), layout.list().h()), fade);
			else
				drawDetail(graphics, view, layout.detail(), row(frame), fade, now, mx, my, dt);
		}
		drawFooter(graphics, layout, fade);

		// One tick sound each time the pointer moves onto a new target. Moving off onto nothing
		// stays silent.
		if (!Objects.equals(pointed, hovered)) {
			hovered = pointed;
			if (pointed != null)
				Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.8F, 0.18F);
		}
		drawTips(graphics, view, fade);
		Ui.end(graphics);
	}

	/** Smooth approach toward hover/press targets, frame-rate independent, per element. */
	private float approach(String id, boolean hot, float dt) {
		// Moves a glow value toward 1 while hot, and toward 0 otherwise, at 8 units per second. A
		// full change takes 0.125 s; at 60 fps each frame steps about 0.13.
		float current = glow.getOrDefault(id, 0.0F);
		float next = Mth.approach(current, hot ? 1 : 0, dt * 8);
		glow.put(id, next);
		return next;
	}

	private void drawHeader(GuiGraphicsExtractor graphics, Ui.View view,
							Layout layout, float fade, float dt, int mx, int my, boolean anything) {
		Box title = layout.title();
		Ui.sprite(graphics, "journal/icon/quests", title.x(), title.y(), 24, 24, Ui.alpha(0xFFFFFFFF, fade));
		Ui.text(graphics, getTitle(), title.x() + 32, title.y() + 6, Ui.alpha(Ui.GOLD, fade), 2);

		// Tabs: each an optional status mark + label + count badge -- the count always says how much
		// waits there.
		Tab[] tabs = Tab.values();
		for (int i = 0; i < tabs.length; i++) {
			Box tab = layout.tabs().get(i);
			boolean hot = tab.contains(mx, my);
			if (hot)
				pointed = "tab:" + i;
			float glowing = approach("tab:" + i, hot, dt);
			boolean current = this.tab == tabs[i];
			// The current tab gets a fixed cyan tint. Other tabs brighten with their hover glow.
			int fillC = current ? Ui.mix(SHADE, Ui.CYAN, 0.22F) : Ui.mix(0xC00A0D1C, Ui.CYAN, 0.12F * glowing);
			int rimC = current ? Ui.CYAN : Ui.mix(RIM, Ui.CYAN, 0.3F + 0.5F * glowing);
			DialogArt.plate(graphics, tab.x(), tab.y(), tab.w(), tab.h(),
				Ui.alpha(fillC, fade), Ui.alpha(rimC, fade));

			int labelX = tab.x() + 10;
			if (tabs[i] == Tab.READY) {
				Ui.sprite(graphics, "quest/mark_ready", labelX - 2, tab.y() + 2, 10, 20, Ui.alpha(0xFFFFFFFF, fade));
				labelX += 12;
			} else if (tabs[i] == Tab.DONE) {
				Ui.sprite(graphics, "quest/check", labelX, tab.y() + 8, 8, 8, Ui.alpha(Ui.GOLD, fade));
				labelX += 12;
			} else if (tabs[i] == Tab.ORDERS) {
				// The orders tab wears a ring-and-dot pin.
				Ui.ring(graphics, labelX + 4, tab.y() + 12, 3, 4.5F, Ui.alpha(Ui.GOLD, fade), 1);
				Ui.disc(graphics, labelX + 4, tab.y() + 12, 1.5F, Ui.alpha(Ui.GOLD, fade), 1);
				labelX += 12;
			}
			Ui.text(graphics, tabLabel(tabs[i]), labelX, tab.y() + 8,
				Ui.alpha(current ? 0xFFFFFFFF : Ui.mix(Ui.TEXT_DIM, Ui.TEXT, glowing), fade), 1);

			// Count badge at the tab's right edge -- amber and calling when there is something ready,
			// so "something to collect" reads before any row is laid.
			int count = count(tabs[i]);
			MutableComponent badge = Component.literal(Integer.toString(count));
			int badgeW = Ui.width(badge, 1) + 8;
			int badgeX = tab.right() - badgeW - 6;
			// Only a non-empty Ready tab turns its badge amber. Other badges follow the
			// current-tab colours.
			boolean callsAttention = tabs[i] == Tab.READY && count > 0;
			DialogArt.plate(graphics, badgeX, tab.y() + 5, badgeW, 14,
				Ui.alpha(callsAttention ? 0xFF3A2A08 : 0xFF141A34, fade),
				Ui.alpha(callsAttention ? Ui.GOLD : current ? Ui.CYAN : RIM, fade));
			Ui.textCentered(graphics, badge, badgeX + badgeW / 2, tab.y() + 8,
				Ui.alpha(callsAttention ? Ui.GOLD : current ? 0xFFFFFFFF : Ui.TEXT_DIM, fade), 1);
		}

		// The active tab's underline glides between tabs.
		Box active = layout.tabs().get(tab.ordinal());
		// The first frame places the underline directly under the active tab.
		if (Float.isNaN(shownTab))
			shownTab = active.x();
		// Glides about 23% of the way per frame at 60 fps (dt 0.0167 times 14).
		shownTab = Mth.lerp(Math.min(1, dt * 14), shownTab, active.x());
		try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
			brush.line(shownTab + 10, active.bottom() + 3, shownTab + active.w() - 10, active.bottom() + 3,
				1.5F, Ui.alpha(Ui.GOLD, fade));
			// One rule under the header.
			int ruleY = layout.panel().y() + HEAD - 10;
			brush.line(layout.panel().x() + PAD, ruleY, layout.panel().right() - PAD, ruleY,
				1, Ui.alpha(Ui.CYAN, 0.35F * fade));
			// Where the divider stands: a dot on the column seam, or centered while the body is empty.
			brush.dab(anything ? layout.detail().x() - GAP / 2.0F : layout.panel().x() + layout.panel().w() / 2.0F,
				ruleY, 3, Ui.alpha(Ui.GOLD, fade));
		}
	}

	private void drawSearch(GuiGraphicsExtractor graphics, Ui.View view,
							Box field, float fade, int mx, int my, long now) {
		boolean hot = field.contains(mx, my);
		if (hot)
			pointed = "search";
		// The rim shows state: cyan while focused, half-mixed on hover, plain otherwise.
		int rim = typing ? Ui.CYAN : hot ? Ui.mix(RIM, Ui.CYAN, 0.5F) : RIM;
		DialogArt.plate(graphics, field.x(), field.y(), field.w(), field.h(),
			Ui.alpha(typing ? Ui.mix(SHADE, Ui.CYAN, 0.08F) : 0xC0070A18, fade), Ui.alpha(rim, fade));

		Ui.sprite(graphics, "quest/lens", field.x() + 7, field.y() + 6, 8, 8,
			Ui.alpha(typing || !query.isEmpty() ? Ui.CYAN : Ui.TEXT_FAINT, fade));
		int textX = field.x() + 21;
		if (query.isEmpty()) {
			Component placeholder = Component.translatable(ui("search"));
			// The "/" hint lives with the placeholder and clears the instant typing begins.
			Ui.text(graphics, typing ? Component.empty() : placeholder.copy().append(Component.literal("  /")),
				textX, field.y() + 6, Ui.alpha(Ui.TEXT_FAINT, fade), 1);
		} else {
			Ui.text(graphics, Component.literal(query), textX, field.y() + 6, Ui.alpha(Ui.TEXT, fade), 1);
			// Clear mark. mouseClicked treats the field's last 14 px as its hit area while the
			// query is non-empty.
			Ui.textRight(graphics, Component.literal("\u00d7"), field.right() - 7, field.y() + 6,
				Ui.alpha(Ui.TEXT_DIM, fade), 1);
		}
		// A blinking caret shows the field has focus.
		if (typing && (now - typedAt) % 1000 < 560) {
			// Placed one pixel after the measured query text, at the same scale the text is drawn.
			int caretX = textX + Ui.width(Component.literal(query), 1) + 1;
			graphics.fill(caretX, field.y() + 5, caretX + 1, field.y() + FIELD_H - 5, Ui.alpha(Ui.CYAN, fade));
		}
	}

	private void drawChips(GuiGraphicsExtractor graphics, Ui.View view,
						   Frame frame, float fade, float dt, int mx, int my) {
		List<Chip> chips = frame.chips();
		for (int i = 0; i < chips.size(); i++) {
			Chip chip = chips.get(i);
			Box box = frame.layout().chips().get(i);
			boolean hot = box.contains(mx, my);
			if (hot) {
				pointed = "chip:" + chip.world();
				// Only world chips raise a tooltip; hovering the "all" chip clears none of the
				// others but sets tipChip to null.
				tipChip = chip.icon() == null ? null : chip;
			}
			float glowing = approach("chip:" + chip.world(), hot, dt);
			boolean current = chip.world().equals(world);
			// A world chip takes the tint of the first row from its world, falling back to cyan.
			int accent = chip.world().isEmpty() ? Ui.CYAN
				: frame.all().stream().filter(r -> r.world() != null && r.world().id().equals(chip.world()))
				.findFirst().map(r -> QuestFacts.tint(r.quest())).orElse(Ui.CYAN);
			int fillC = current ? Ui.mix(SHADE, accent, 0.3F) : Ui.mix(0xC00A0D1C, accent, 0.1F * glowing);
			int rimC = current ? accent : Ui.mix(RIM, accent, 0.25F + 0.5F * glowing);
			DialogArt.plate(graphics, box.x(), box.y(), box.w(), box.h(),
				Ui.alpha(fillC, fade), Ui.alpha(rimC, fade));

			MutableComponent count = Component.literal(Integer.toString(chip.count()));
			int labelC = Ui.alpha(current ? 0xFFFFFFFF : Ui.mix(Ui.TEXT_DIM, Ui.TEXT, glowing), fade);
			if (chip.icon() == null) {
				Ui.text(graphics, chip.label(), box.x() + 7, box.y() + 6, labelC, 1);
				Ui.textRight(graphics, count, box.right() - 6, box.y() + 6, Ui.alpha(Ui.TEXT_FAINT, fade), 1);
			} else {
				// A world names its own way: the icon is the chip.
				Ui.sprite(graphics, chip.icon(), box.x() + 4, box.y() + 2, 16, 16, Ui.alpha(0xFFFFFFFF, fade));
				Ui.text(graphics, count, box.x() + 24, box.y() + 6, labelC, 1);
			}
		}
	}

	/**
	 * When the selected key is absent from the filtered rows, the first row becomes selected, its
	 * reveal restarts, and the detail scroll resets. The static copy is updated too, so a reopened
	 * journal remembers it.
	 */
	private void keepSelection(Frame frame) {
		if (frame.rows().isEmpty())
			return;
		if (frame.rows().stream().noneMatch(r -> r.quest().key().equals(selected))) {
			selected = frame.rows().get(0).quest().key();
			lastSelected = selected;
			selectedAt = Util.getMillis();
			detailScrollTarget = detailScroll = 0;
		}
	}

	/**
	 * Falls back to the first row; callers reach it only when rows is not empty.
	 */
	private Row row(Frame frame) {
		for (Row row : frame.rows())
			if (row.quest().key().equals(selected))
				return row;
		return frame.rows().get(0);
	}

	/**
	 * Index into lines (headers included) for offset lookups, or -1 when the quest is not listed.
	 */
	private int lineOf(Frame frame, String quest) {
		for (int i = 0; i < frame.lines().size(); i++)
			if (frame.lines().get(i) instanceof Row row && row.quest().key().equals(quest))
				return i;
		return -1;
	}

	private void drawList(GuiGraphicsExtractor graphics, Ui.View view,
						  Frame frame, float fade, float dt, int mx, int my, float raw) {
		Box list = frame.layout().list();
		// The target is clamped against this frame's content height, so scrolling past the end and
		// shrinking lists both settle within range.
		listScrollTarget = Mth.clamp(listScrollTarget, 0, Math.max(0, frame.listHeight() - list.h()));
		listScroll = Mth.lerp(0.30F, listScroll, listScrollTarget);

		// The selection plate glides to the selected row -- the row itself keeps its own truth.
		int selIndex = lineOf(frame, selected);
		Clip.push(graphics, list.x() - 2, list.y() - 2, list.right() + 6, list.bottom());
		if (selIndex >= 0) {
			float targetY = list.y() + frame.lineY()[selIndex] - listScroll;
			// A NaN position snaps to the target; otherwise the plate glides with factor dt * 16.
			shownSelected = Float.isNaN(shownSelected) ? targetY : Mth.lerp(Math.min(1, dt * 16), shownSelected, targetY);
			DialogArt.plate(graphics, list.x(), Math.round(shownSelected), list.w() - 6, ROW_H - 4,
				Ui.alpha(Ui.mix(SHADE, Ui.CYAN, 0.22F), fade), Ui.alpha(Ui.CYAN, 0.8F * fade));
		}

		long now = Util.getMillis();
		int rowIndex = 0;
		boolean hovered = list.contains(mx, my);
		// Headers switch the styling flag, so every row after the ready header keeps it until the
		// next header.
		boolean secondSpan = false; // true while inside the marked (ready) span
		for (int i = 0; i < frame.lines().size(); i++) {
			Line line = frame.lines().get(i);
			if (line instanceof Group group)
				secondSpan = group.mark();
			int y = Math.round(list.y() + frame.lineY()[i] - listScroll);
			int h = line instanceof Group ? GROUP_H : ROW_H;

			// Lines ease in one after another whenever the list changes.
			float appear = Ui.easeOut(((now - listAt) / 1000.0F - 0.025F * i) / 0.25F);
			float alpha = fade * appear;
			// Lines outside the list are skipped, but rows still advance rowIndex, so each row
			// keeps its own bobbing phase while scrolled.
			if (y + h < list.y() || y > list.bottom()) {
				if (line instanceof Row)
					rowIndex++;
				continue;
			}

			switch (line) {
				case Group group -> drawGroup(graphics, view, list, group, y, alpha);
				case Row row -> {
					// Hover excludes the 4 px gap under each plate and the 6 px scrollbar strip at
					// the right.
					boolean rowHot = hovered && my >= y && my < y + ROW_H - 4 && mx < list.right() - 6;
					if (rowHot)
						pointed = "row:" + row.quest().key();
					drawRow(graphics, list, row, y, alpha, approach("row:" + row.quest().key(), rowHot, dt),
						appear, raw, rowIndex++, row.quest().key().equals(selected), secondSpan);
				}
			}
		}
		Clip.pop(graphics);

		scrollbar(graphics, view, list, frame.listHeight(), listScroll, fade);
	}

	/**
	 * Nothing is drawn when content fits. Example: area 300 tall, content 600, scroll 150 gives a
	 * half-height thumb starting a quarter down, from y + 75 to y + 225.
	 */
	private static void scrollbar(GuiGraphicsExtractor graphics, Ui.View view, Box area, int content, float scroll, float fade) {
		if (content <= area.h())
			return;
		float share = (float)area.h() / content;
		float at = scroll / content;
		try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
			brush.line(area.right() + 3, area.y(), area.right() + 3, area.bottom(), 1, Ui.alpha(RIM, fade));
			brush.line(area.right() + 3, area.y() + at * area.h(), area.right() + 3, area.y() + (at + share) * area.h(),
				2, Ui.alpha(Ui.CYAN, fade));
		}
	}

	private void drawGroup(GuiGraphicsExtractor graphics, Ui.View view,
						   Box list, Group group, int y, float alpha) {
		// A marked span shows a tall quest-mark sprite; a world span shows a square world icon.
		int left = list.x() + 2;
		// A marked span shows its quest mark; a world span shows the world icon.
		if (group.mark())
			Ui.sprite(graphics, group.icon(), left + 3, y + 4, 10, 20, Ui.alpha(0xFFFFFFFF, alpha));
		else
			Ui.sprite(graphics, group.icon(), left, y + 6, 16, 16, Ui.alpha(0xFFFFFFFF, alpha));
		int color = Ui.mix(group.tint(), 0xFFFFFFFF, 0.2F);
		// The title is clipped 60 px short of the list width, leaving space for the count.
		Component title = clip(group.title(), list.w() - 60);
		Ui.text(graphics, title, left + 22, y + 10, Ui.alpha(color, alpha), 1);
		MutableComponent count = Component.literal(Integer.toString(group.count()));
		int right = list.right() - 10;
		Ui.textRight(graphics, count, right, y + 10, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);

		// The line fills its gap only, so the title and count never fight it.
		int from = left + 22 + Ui.width(title, 1) + 8;
		int to = right - Ui.width(count, 1) - 8;
		if (to > from + 4)
			try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
				brush.line(from, y + 14, to, y + 14, 1, Ui.alpha(group.tint(), 0.35F * alpha));
			}
	}

	private void drawRow(GuiGraphicsExtractor graphics, Box list,
						 Row row, int y, float alpha, float glow, float appear, float raw, int index,
						 boolean isSelected, boolean secondSpan) {
		// The selected row already has the gliding plate, so only other rows get a hover plate,
		// faded by their glow.
		if (!isSelected && glow > 0.01F)
			DialogArt.plate(graphics, list.x(), y, list.w() - 6, ROW_H - 4,
				Ui.alpha(Ui.mix(0x000A0D1C, Ui.CYAN, 0.12F), alpha * glow), Ui.alpha(RIM, alpha * glow));

		// Content shifts right by up to 3 px with hover, and starts 8 px right while the line is
		// still easing in.
		int slideX = Math.round(3 * glow) + Math.round((1 - appear) * 8);

		// Ready marks bob, each row a little out of step; finished rows show a check.
		QuestMark mark = row.mark();
		String sprite = QuestCardArt.markSprite(mark);
		if (sprite != null) {
			// Only ready marks bob; the row index offsets the phase so neighbouring rows move out
			// of step.
			float bob = mark == QuestMark.READY ? Mth.sin(raw * 3.0F + index) : 0.0F;
			Ui.sprite(graphics, sprite, list.x() + 8 + slideX, y + 5 + Math.round(bob), 10, 20, Ui.alpha(0xFFFFFFFF, alpha));
		} else // history is simply finished
			Ui.sprite(graphics, "quest/check", list.x() + 9 + slideX, y + 11, 8, 8, Ui.alpha(Ui.GOLD, alpha));

		// Tiny goal pips at the row's right hand -- the row answers "am I ready?" without a click.
		// Their width is settled before the title fits, so a long name clips short of them instead of
		// running underneath.
		int pips = Math.min(5, row.quest().goals().size());
		int pipsW = row.done() ? 0 : pips * 7 + 4;
		int textX = list.x() + 26 + slideX;
		boolean tracked = ClientQuests.tracks(row.quest().key());
		int titleW = list.w() - 32 - slideX - pipsW;
		// A tracked row gives up 12 more pixels for the flag drawn after its title.
		Component heading = clip(Component.translatable(row.quest().text().title()), titleW - (tracked ? 12 : 0));
		Ui.text(graphics, heading, textX, y + 6,
			Ui.alpha(row.ready() ? Ui.GOLD : row.done() ? Ui.TEXT_DIM : secondSpan ? 0xFFFFFFFF : Ui.TEXT, alpha), 1);
		// The tracked quest wears its flag at the end of its name.
		if (tracked)
			Ui.sprite(graphics, "quest/track", textX + Ui.width(heading, 1) + 5, y + 4, 7, 9,
				Ui.alpha(Ui.CYAN, alpha));

		Component giver = QuestFacts.giverName(row.quest(), row.entry());
		// Three subtitle forms: rows in the ready span show people and world; rows with a named
		// giver show "name, job", with the job from the entry when set, else from the quest; all
		// others show the quest's job word alone.
		Component subtitle = secondSpan
			? Component.translatable(ui("group"), QuestFacts.people(row.quest()), QuestFacts.worldName(row.world()))
			: giver != null // a named giver reads as a person, followed by their job
			? Component.literal(giver.getString() + ", " + QuestFacts.job(QuestFacts.species(row.quest()),
			row.entry().giverJob().isEmpty() ? row.quest().giver() : row.entry().giverJob()).getString())
			: QuestFacts.job(QuestFacts.species(row.quest()), row.quest().giver());
		Ui.text(graphics, clip(subtitle, list.w() - 32 - slideX - pipsW), textX,
			y + 18, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);

		if (row.done())
			return;
		QuestCardArt.View art = row.card();
		// Pips are right-aligned 12 px from the list edge, 7 px apart. Each is a 4 px square
		// inside a dark 6 px frame, with a highlight on completed ones.
		int px = list.right() - 12 - pips * 7;
		for (int i = 0; i < pips; i++) {
			boolean complete = QuestCardArt.goalDone(art, i);
			int cx = px + i * 7, cy = y + 13;
			graphics.fill(cx - 1, cy - 1, cx + 5, cy + 5, Ui.alpha(0xFF04050C, alpha));
			graphics.fill(cx, cy, cx + 4, cy + 4, Ui.alpha(complete ? Ui.GOLD : 0xFF343C64, alpha));
			if (complete)
				graphics.fill(cx, cy, cx + 2, cy + 1, Ui.alpha(0xFFFFF0B0, alpha));
		}
	}

	private void drawDetail(GuiGraphicsExtractor graphics, Ui.View view,
							Box detail, Row row, float fade, long now, int mx, int my, float dt) {
		Quest quest = row.quest();
		// Seconds since this quest was selected; it staggers the reveal of detail sections.
		float since = (now - selectedAt) / 1000.0F;
		float reveal = Ui.easeOut(since / 0.25F);
		float alpha = fade * reveal;
		// Clamped with the height measured on the previous frame.
		detailScrollTarget = Mth.clamp(detailScrollTarget, 0, Math.max(0, detailHeight - detail.h()));
		detailScroll = Mth.lerp(0.30F, detailScroll, detailScrollTarget);

		Clip.push(graphics, detail.x() - 4, detail.y() - 2, detail.right() + 8, detail.bottom());

		int x = detail.x() + Math.round((1 - reveal) * 10);
		int w = detail.w() - 12;
		int top = Math.round(detail.y() - detailScroll);
		int y = top;

		int accent = QuestFacts.tint(quest);

		// The track button sits at the title's right, for quests still in progress.
		int trackW = 0;
		if (!row.done()) {
			boolean tracked = ClientQuests.tracks(quest.key());
			Component label = Component.translatable(ui(tracked ? "untrack" : "track"));
			trackW = 12 + 17 + Ui.width(label, 1) + 22;
			Box track = new Box(x + w - trackW, y + 1, trackW, TRACK_H);
			trackBox = track;
			boolean inScroll = detail.contains(mx, my);
			// The pointer must also be inside the detail area, because a scrolled button can sit
			// outside the clip and must not react there.
			boolean hot = track.contains(mx, my) && inScroll;
			if (hot)
				pointed = "track";
			drawTrack(graphics, track, label, tracked, approach("track", hot, dt), alpha, now);
		}

		Component title = Component.translatable(quest.text().title());
		// The title wraps in the space left of the track button.
		y += Ui.paragraph(graphics, title, x, y, w - trackW - 10, Ui.alpha(Ui.GOLD, alpha), 2) + 1;

		Component state = QuestCardArt.stateLabel(row.card());
		Ui.text(graphics, state, x, y, Ui.alpha(QuestCardArt.stateColor(row.card()), alpha), 1);
		int stateEnd = x + Ui.width(state, 1);
		if (quest.repeatable()) {
			// A repeat of 1 reads as daily; any other value is passed in as a day count.
			Component cadence = quest.repeat() == 1
				? Component.translatable(ui("repeat.daily"))
				: Component.translatable(ui("repeat.days"), quest.repeat());
			if (row.done()) {
				long again = ClientQuests.againIn(quest.key());
				// For finished repeatable quests, a wait of zero or less reads as available now, 1
				// as tomorrow, otherwise the number of days.
				cadence = cadence.copy().append(" \u00b7 ").append(again <= 0
					? Component.translatable(ui("again.now"))
					: again == 1 ? Component.translatable(ui("again.tomorrow"))
					: Component.translatable(ui("again.days"), again));
			}
			Ui.text(graphics, Component.literal("  \u00b7  ").append(cadence), stateEnd, y,
				Ui.alpha(QuestCardArt.markColor(QuestMark.REPEAT), alpha), 1);
		}
		y += 18;

		// A brush line draws itself under the title.
		try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
			// The rule under the title grows to full width over 0.35 s, with a gold dot riding its
			// end.
			float draw = w * Ui.easeOut(Math.min(1, since / 0.35F));
			brush.line(x, y, x + draw, y, 1, Ui.alpha(accent, 0.55F * alpha));
			brush.dab(x + draw, y, 3, Ui.alpha(Ui.GOLD, alpha));
		}
		y += 8;

		// Shows the "from" label when an unfinished quest has a named giver; otherwise shows the
		// giver's job label.
		MutableComponent fromKey = Component.translatable(ui(!row.done() && QuestFacts.giverName(quest, row.entry()) != null ? "from" : "giver_job"));
		MutableComponent worldKey = Component.translatable(ui("where"));
		MutableComponent turnKey = Component.translatable(ui("hand_in"));
		// All three labels share the widest label's width plus 8, so their values line up in one
		// column.
		int labels = Math.max(Ui.width(fromKey, 1), Math.max(Ui.width(worldKey, 1), Ui.width(turnKey, 1))) + 8;
		y = info(graphics, fromKey, QuestFacts.giver(quest, row.entry()), x, y, w, labels, Ui.TEXT, alpha);
		y = info(graphics, worldKey, QuestFacts.where(quest, row.entry()), x, y, w, labels, Ui.TEXT_DIM, alpha);
		if (!row.done())
			y = info(graphics, turnKey, QuestFacts.handIn(quest, row.entry()), x, y, w, labels,
				row.ready() ? Ui.GOLD : Ui.TEXT_DIM, alpha);

		y += 6;

		y = heading(graphics, view, Component.translatable(ui("task")), x, y, w, accent, alpha);
		y += Ui.paragraph(graphics, Component.translatable(quest.text().brief()), x, y, w, Ui.alpha(Ui.TEXT, alpha), 1) + 8;

		y = heading(graphics, view, Component.translatable(QuestCardArt.ui("goals")), x, y, w, accent, alpha);
		y = drawGoals(graphics, row, x, y, w, accent, alpha, since);
		y += 6;
		y = heading(graphics, view, Component.translatable(QuestCardArt.ui(row.done() ? "received" : "rewards")), x, y, w, accent, alpha);
		y = drawRewards(graphics, row, x, y, w, alpha, since);

		y = drawChain(graphics, view, quest, x, y, w, accent, alpha);

		y += 4;
		y = heading(graphics, view, Component.translatable(ui("said")), x, y, w, accent, alpha);
		y = quote(graphics, view, said(row, quest.text().offer()), x, y, w, accent, alpha);
		if (row.done()) {
			y += 4;
			y = heading(graphics, view, Component.translatable(ui("thanks")), x, y, w, accent, alpha);
			y = quote(graphics, view, said(row, quest.text().done()), x, y, w, Ui.GOLD, alpha);
		}

		// Measured from the scrolled top, so it is the full content height no matter the current
		// scroll.
		detailHeight = y - top + 8;
		Clip.pop(graphics);

		// Scrollbar in the detail's own space, same discipline as every scroller.
		scrollbar(graphics, view, detail, detailHeight, detailScroll, fade);
	}

	/** The track button: key cap, arrow sprite and label, with a short pulse after each toggle. */
	private void drawTrack(GuiGraphicsExtractor graphics, Box box, Component label,
						   boolean tracked, float glow, float alpha, long now) {
		// Pulse strength falls from 1 to 0 over 600 ms after a toggle.
		float pop = Mth.clamp(1 - (now - trackAt) / 600.0F, 0, 1);
		int fillC = tracked ? Ui.mix(SHADE, Ui.CYAN, 0.28F + 0.12F * glow + 0.30F * pop)
			: Ui.mix(SHADE, Ui.CYAN, 0.10F * glow + 0.25F * pop);
		int rimC = tracked ? Ui.CYAN : Ui.mix(RIM, Ui.CYAN, 0.35F + 0.60F * glow);
		// On hover the plate extends up to 2 px to the left, toward the cursor.
		int lift = Math.round(2 * glow); // the button grows toward the cursor on hover
		DialogArt.plate(graphics, box.x() - lift, box.y(), box.w() + lift, box.h(), Ui.alpha(fillC, alpha), Ui.alpha(rimC, alpha));

		int slot = 14;
		int sx = box.x() - lift + 3, sy = box.y() + 3;
		DialogArt.plate(graphics, sx, sy, slot, slot,
			Ui.alpha(Ui.mix(0xFF101528, Ui.CYAN, 0.20F + 0.40F * glow), alpha),
			Ui.alpha(Ui.CYAN, 0.7F * alpha));
		Ui.textCentered(graphics, Component.literal("F"), sx + slot / 2, sy + 3,
			Ui.alpha(glow > 0.5F || tracked ? 0xFFFFFFFF : Ui.CYAN, alpha), 1);

		Ui.sprite(graphics, "quest/track", sx + slot + 5, box.y() + 5, 7, 9,
			Ui.alpha(tracked ? Ui.CYAN : Ui.mix(Ui.TEXT_DIM, Ui.CYAN, glow), alpha));
		Ui.text(graphics, label, sx + slot + 17, box.y() + 6, Ui.alpha(tracked || glow > 0.5F ? 0xFFFFFFFF : Ui.TEXT, alpha), 1);
	}

	private static int info(GuiGraphicsExtractor graphics, Component label, Component value,
							int x, int y, int w, int labelW, int color, float alpha) {
		Ui.text(graphics, label, x, y, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
		// Each info row advances at least 12 px, plus 2, even when its value is empty.
		return y + Math.max(12, Ui.paragraph(graphics, value, x + labelW, y, w - labelW,
			Ui.alpha(color, alpha), 1)) + 2;
	}

	/** A section heading: label, thin rule toward the right edge, breathing room below. */
	private static int heading(GuiGraphicsExtractor graphics, Ui.View view, Component text,
							   int x, int y, int w, int accent, float alpha) {
		Ui.text(graphics, text, x, y, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
		int ruleFrom = x + Ui.width(text, 1) + 6;
		if (ruleFrom < x + w)
			try (ConsoleArt.Brush rule = new ConsoleArt.Brush(graphics, view)) {
				rule.line(ruleFrom, y + 4, x + w, y + 4, 1, Ui.alpha(accent, 0.22F * alpha));
			}
		// Headings take a fixed 15 px: a 12 px text line and 3 px of space.
		return y + 12 + 3;
	}

	/**
	 * Goal progress text: delivered or in-bag for deliveries, a count otherwise, nothing for facts.
	 * The Done tab holds no per-goal record, so finished counts read as full.
	 */
	private static @Nullable Component progress(Row row, int index) {
		// Fact goals show no count. Done rows show delivered or a full count. Active rows show
		// delivery state or the capped progress.
		QuestGoal goal = row.quest().goals().get(index);
		// Facts have no count.
		if (goal instanceof QuestGoal.Fact)
			return null;
		if (row.done())
			return goal instanceof QuestGoal.Deliver
				? Component.translatable(QuestCardArt.ui("goal.delivered"))
				: Component.literal(goal.needed() + " / " + goal.needed());
		QuestLogPayload.Entry entry = row.entry();
		if (goal instanceof QuestGoal.Deliver deliver)
			return entry.delivered(index)
				? Component.translatable(QuestCardArt.ui("goal.delivered"))
				: Component.translatable(QuestCardArt.ui("goal.in_bag"), entry.progress(index), deliver.count());
		// Progress is capped at the needed amount, so 7 of 5 reads "5 / 5".
		return Component.literal(Math.min(entry.progress(index), goal.needed()) + " / " + goal.needed());
	}

	/** Completion fraction for a goal's rail; negative means "no rail". */
	private static float fraction(Row row, int index) {
		QuestGoal goal = row.quest().goals().get(index);
		// Facts and single-step goals have no count to climb -- their checkbox is the whole story.
		if (goal instanceof QuestGoal.Fact || goal.needed() <= 1 && !(goal instanceof QuestGoal.Deliver))
			return -1;
		if (row.done())
			return 1;
		if (goal instanceof QuestGoal.Deliver)
			return row.entry().delivered(index) ? 1 : Mth.clamp((float)row.entry().progress(index) / goal.needed(), 0, 1);
		return Mth.clamp((float)row.entry().progress(index) / goal.needed(), 0, 1);
	}

	private int drawGoals(GuiGraphicsExtractor graphics, Row row, int x, int y, int w, int accent,
						  float alpha, float since) {
		QuestCardArt.View art = row.card();
		for (int i = 0; i < row.quest().goals().size(); i++) {
			// Goals reveal 60 ms apart, each easing in over 250 ms.
			float reveal = alpha * Ui.easeOut((since - 0.06F * i) / 0.25F);
			boolean done = QuestCardArt.goalDone(art, i);
			Ui.sprite(graphics, done ? "quest/check" : "quest/box", x, y + 1, 8, 8,
				Ui.alpha(done ? Ui.GOLD : Ui.TEXT_DIM, reveal));
			Component count = progress(row, i);
			int labelW = count == null ? 0 : Ui.width(count, 1) + 10;
			// Long goal labels wrap onto their own lines.
			List<FormattedCharSequence> lines = font.split(
				QuestCardArt.goalLabel(row.quest().goals().get(i)), Math.max(40, w - 14 - labelW));
			int lineY = y;
			for (FormattedCharSequence line : lines) {
				graphics.pose().pushMatrix();
				graphics.pose().translate(x + 14, lineY);
				graphics.text(font, line, 0, 0, Ui.alpha(done ? Ui.TEXT_DIM : Ui.TEXT, reveal), true);
				graphics.pose().popMatrix();
				lineY += 12;
			}
			if (count != null)
				Ui.textRight(graphics, count, x + w, y, Ui.alpha(done ? Ui.GOLD : Ui.TEXT_DIM, reveal), 1);
			y += lines.size() * 12;

			// Counted goals are not yes/no -- a rail climbs toward the needed count.
			float fill = fraction(row, i);
			if (fill >= 0) {
				// Rails start 100 ms after their goal and grow over 450 ms toward the fraction.
				float grow = fill * Ui.easeOut((since - 0.10F - 0.06F * i) / 0.45F);
				graphics.fill(x + 14, y + 1, x + w, y + 4, Ui.alpha(0xFF04050C, reveal));
				graphics.fill(x + 15, y + 2, x + w - 1, y + 3, Ui.alpha(0xFF2C3560, reveal));
				// Rail length in pixels. A 300 px pane has a 284 px track, so a half-done goal
				// fills 142.
				int cells = Math.round((w - 16) * grow);
				if (cells > 0) {
					int rail = done ? Ui.GOLD : accent;
					graphics.fill(x + 15, y + 2, x + 15 + cells, y + 3, Ui.alpha(rail, reveal));
					graphics.fill(x + 14 + cells - 1, y + 1, x + 14 + cells + 1, y + 4,
						Ui.alpha(Ui.mix(rail, 0xFFFFFFFF, 0.5F), reveal));
				}
				y += 7;
			} else
				y += 3;
		}
		return y;
	}

	private int drawRewards(GuiGraphicsExtractor graphics, Row row, int x, int y, int w,
							float alpha, float since) {
		Quest quest = row.quest();
		List<ItemStack> items = QuestCardArt.rewardItems(quest);
		if (!items.isEmpty()) {
			int ix = x;
			float appear = Ui.easeOut((since - 0.20F) / 0.30F);
			for (ItemStack stack : items) {
				// Collected rewards keep a quiet afterglow on their frame.
				if (row.done())
					Ui.sprite(graphics, "console/glow", ix - 8, y - 6, 32, 32,
						Ui.alpha(Ui.GOLD, (0.30F + 0.12F * Mth.sin(since * 4)) * alpha * appear));
				// Ui.item takes no alpha, so item icons appear only once their section is more
				// than half faded in.
				if (alpha * appear > 0.5F) {
					Ui.layer(graphics);
					Ui.item(graphics, stack, ix, y, 16);
					if (stack.getCount() > 1) {
						Ui.layer(graphics);
						Ui.textRight(graphics, Component.literal(Integer.toString(stack.getCount())),
							ix + 18, y + 9, Ui.alpha(Ui.TEXT, alpha), 1);
					}
				}
				// Items step 28 px, or 34 when a count above 9 needs two digits. A new line starts
				// once the next slot would pass 20 px before the right edge.
				ix += 28 + (stack.getCount() > 9 ? 6 : 0);
				if (ix > x + w - 20) {
					ix = x;
					y += 20;
				}
			}
			y += 20;
		}
		// Other rewards read as a short starred list, each on its own line.
		for (Component reward : QuestCardArt.rewardLines(quest)) {
			Ui.sprite(graphics, "quest/star", x, y + 1, 8, 8, Ui.alpha(Ui.GOLD, alpha));
			y += Ui.paragraph(graphics, reward, x + 12, y, w - 12, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
		}
		return y + 4;
	}

	/** The quest chain, both ways: quests that led here and the ones that open after it, by name. */
	private int drawChain(GuiGraphicsExtractor graphics, Ui.View view, Quest quest,
						  int x, int y, int w, int accent, float alpha) {
		List<Quest> before = QuestFacts.before(quest);
		List<Quest> after = QuestFacts.after(quest);
		// Quests with no neighbours in their chain get no chain section and no extra spacing.
		if (before.isEmpty() && after.isEmpty())
			return y;

		y += 6;
		// The step within the chain, when known.
		int[] at = QuestFacts.chain(quest);
		Component heading = Component.translatable(ui("chain"));
		if (at != null)
			heading = heading.copy().append(" \u00b7 ").append(Component.translatable(ui("chain.step"), at[0], at[1]));
		y = heading(graphics, view, heading, x, y, w, accent, alpha);
		for (Quest q : before) {
			boolean done = QuestFacts.done(q);
			Ui.sprite(graphics, done ? "quest/check" : "quest/box", x, y + 1, 8, 8,
				Ui.alpha(done ? Ui.GOLD : Ui.TEXT_DIM, alpha));
			y += Ui.paragraph(graphics, Component.translatable(ui("chain.before"), named(q)), x + 12, y, w - 12, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
		}
		for (Quest q : after) {
			boolean done = QuestFacts.done(q);
			Ui.sprite(graphics, done ? "quest/check" : "quest/star", x, y + 1, 8, 8,
				Ui.alpha(Ui.GOLD, alpha));
			y += Ui.paragraph(graphics, Component.translatable(ui("chain.next"), named(q)), x + 12, y, w - 12, Ui.alpha(done ? Ui.TEXT_DIM : Ui.TEXT, alpha), 1);
		}
		return y + 4;
	}

	private static Component named(Quest quest) {
		return Component.translatable(ui("quoted"), Component.translatable(quest.text().title()));
	}

	private static int quote(GuiGraphicsExtractor graphics, Ui.View view, Component text,
							 int x, int y, int w, int accent, float alpha) {
		// Quotes stand off with a tinted marginal line.
		int height = Ui.paragraphHeight(text, w - 14, 1);
		try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
			brush.line(x + 2, y, x + 2, y + height - 2, 1.2F, Ui.alpha(accent, 0.6F * alpha));
		}
		return y + Ui.paragraph(graphics, text, x + 10, y, w - 14, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 6;
	}

	/**
	 * Quest prose with its arguments filled: the giver's name (or their people when unnamed), the
	 * giver's job -- from the log entry when it has one, else the quest card -- and the player's name.
	 */
	private static Component said(Row row, String key) {
		Quest quest = row.quest();
		NativeSpecies species = NativeRoster.of(quest.species());
		Component companion = QuestFacts.giverName(quest, row.entry());
		if (companion == null)
			companion = QuestFacts.people(quest);
		// Prefers the job recorded on the log entry, falling back to the quest's giver job, as the
		// drawRow subtitle does.
		Component jobWord = QuestFacts.job(species, row.entry() != null && !row.entry().giverJob().isEmpty()
			? row.entry().giverJob() : quest.giver());
		Minecraft mc = Minecraft.getInstance();
		// Empty when no player exists, so the third argument is still supplied.
		Component player = mc.player == null ? Component.empty() : mc.player.getName();
		return Component.translatable(key, companion, jobWord, player);
	}

	private void drawNothingFound(GuiGraphicsExtractor graphics, Box body, float alpha) {
		int mid = body.x() + body.w() / 2;
		int y = body.y() + body.h() / 3;
		Ui.sprite(graphics, "quest/lens", mid - 8, y - 22, 16, 16, Ui.alpha(Ui.TEXT_FAINT, alpha));
		Ui.textCentered(graphics, Component.translatable(ui("empty.found")), mid, y, Ui.alpha(Ui.TEXT_DIM, alpha), 2);
		Ui.textCentered(graphics, Component.translatable(ui("empty.clear")), mid, y + 26, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
	}

	private void drawEmpty(GuiGraphicsExtractor graphics, Ui.View view,
						   Box body, float alpha, float raw) {
		int mid = body.x() + body.w() / 2;
		int w = Math.min(520, body.w() - 40);
		// The empty page content starts a seventh of the way down the body, and no less than 16 px
		// in.
		int y = body.y() + Math.max(16, body.h() / 7);

		// The tab's own mark, or the journal icon.
		String sprite = tab == Tab.TAKEN ? "quest/mark_available"
			: tab == Tab.READY ? "quest/mark_ready" : null;
		float bob = Mth.sin(raw * 2.2F) * 2;
		Ui.sprite(graphics, "console/glow", mid - 48, y - 30 + Math.round(bob), 96, 96,
			Ui.alpha(Ui.GOLD, (0.22F + 0.05F * Mth.sin(raw * 1.6F)) * alpha));
		if (sprite != null)
			Ui.sprite(graphics, sprite, mid - 10, y + Math.round(bob), 20, 40, Ui.alpha(0xFFFFFFFF, alpha));
		else
			Ui.sprite(graphics, "journal/icon/quests", mid - 24, y - 4 + Math.round(bob), 48, 48,
				Ui.alpha(0xFFFFFFFF, alpha));
		y += 56;

		String headline = switch (tab) {
			case TAKEN -> "empty.title";
			case READY -> "empty.ready_title";
			case DONE, ORDERS -> "empty.done_title";
		};
		Ui.textCentered(graphics, Component.translatable(ui(headline)), mid, y, Ui.alpha(Ui.GOLD, alpha), 2);
		y += 28;

		switch (tab) {
			case TAKEN -> {
				// Only peoples on worlds already landed on are named.
				List<People> heard = visitedPeoples();
				if (heard.isEmpty()) {
					// Nothing landed on yet: point to the Moon's people and settlement.
					NativeSpecies moon = NativeRoster.all().values().stream()
						.filter(s -> s.world().equals(Worlds.MOON.id())).findFirst().orElse(null);
					Component who = moon == null ? Component.empty() : QuestFacts.inSentence(Component.translatable(moon.key("people")));
					Component place = QuestFacts.settlement(Worlds.MOON);
					y += Ui.paragraphCentered(graphics,
						Component.translatable(ui("empty.first"), who,
							place == null ? Component.empty() : place),
						mid, y, w, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 14;
					drawLegend(graphics, mid, y + 4, alpha);
				} else {
					y += Ui.paragraphCentered(graphics, Component.translatable(ui("empty.talk")), mid, y, w, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 14;
					y = drawPeoples(graphics, view, heard, mid, y, alpha) + 8;
					drawLegend(graphics, mid, y + 4, alpha);
				}
			}
			case READY -> {
				y += Ui.paragraphCentered(graphics, Component.translatable(ui("empty.ready")), mid, y, w, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 18;
				drawLegend(graphics, mid, y, alpha);
			}
			case DONE -> Ui.paragraphCentered(graphics, Component.translatable(ui("empty.done")), mid, y, w, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
			default -> { // the orders tab draws its own page
			}
		}
	}

	/** The peoples of every world already landed on, one line each. */
	private static List<People> visitedPeoples() {
		// In journey order: for each world the player has landed on, one line for every species
		// living there.
		List<People> out = new ArrayList<>();
		for (World w : Worlds.ALL) {
			if (!ClientProgress.get().has(w.landingId()))
				continue;
			for (NativeSpecies s : NativeRoster.all().values()) {
				if (s.world().equals(w.id())) {
					Component spot = QuestFacts.settlement(w);
					out.add(new People(QuestFacts.worldIcon(w), Component.translatable(ui("empty.people"),
						Component.translatable(s.key("people")), QuestFacts.worldName(w),
						spot == null ? Component.empty() : spot), s.tint()));
				}
			}
		}
		return out;
	}

	/** Everyone met so far, one line each under a ruled heading. */
	private static int drawPeoples(GuiGraphicsExtractor graphics, Ui.View view,
								   List<People> peoples, int mid, int y, float alpha) {
		Component heading = Component.translatable(ui("empty.peoples"));
		int contentW = Ui.width(heading, 1);
		for (People p : peoples)
			contentW = Math.max(contentW, 22 + Ui.width(p.line(), 1));
		int left = mid - contentW / 2;
		Ui.text(graphics, heading, left, y, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
		// The rule after the heading is drawn only when at least 24 px remain up to the widest
		// line.
		if (left + contentW - (left + Ui.width(heading, 1) + 6) >= 24)
			try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
				brush.line(left + Ui.width(heading, 1) + 6, y + 4, left + contentW, y + 4, 1, Ui.alpha(Ui.CYAN, 0.25F * alpha));
			}
		y += 18;
		for (People p : peoples) {
			Ui.sprite(graphics, p.icon(), left, y - 4, 16, 16, Ui.alpha(0xFFFFFFFF, alpha));
			Ui.text(graphics, p.line(), left + 22, y, Ui.alpha(Ui.mix(p.tint(), 0xFFFFFFFF, 0.3F), alpha), 1);
			y += 20;
		}
		return y;
	}

	/** What each state sign means. */
	private static void drawLegend(GuiGraphicsExtractor graphics, int mid, int y, float alpha) {
		QuestMark[] marks = {QuestMark.AVAILABLE, QuestMark.REPEAT, QuestMark.ACTIVE, QuestMark.READY};
		String[] keys = {"legend.available", "legend.repeat", "legend.active", "legend.ready"};
		int total = 0;
		for (String key : keys)
			total += 14 + Ui.width(Component.translatable(ui(key)), 1);
		// Centred on mid using each legend item's 14 px sprite slot and label plus three GAP
		// spaces between the four items.
		int x = mid - (total + GAP * (keys.length - 1)) / 2;
		for (int i = 0; i < keys.length; i++) {
			MutableComponent label = Component.translatable(ui(keys[i]));
			Ui.sprite(graphics, QuestCardArt.markSprite(marks[i]), x, y - 6, 10, 20, Ui.alpha(0xFFFFFFFF, alpha));
			Ui.text(graphics, label, x + 14, y, Ui.alpha(QuestCardArt.markColor(marks[i]) == Ui.TEXT_DIM ? Ui.TEXT_DIM
				: Ui.mix(QuestCardArt.markColor(marks[i]), Ui.TEXT, 0.4F), alpha), 1);
			x += 14 + Ui.width(label, 1) + GAP;
		}
	}

	private void drawFooter(GuiGraphicsExtractor graphics, Layout layout, float alpha) {
		Box panel = layout.panel();
		// The hint line sits just inside the panel's bottom padding.
		int y = panel.bottom() - PAD + 2;
		Component hints = tab == Tab.ORDERS
			? Component.translatable(ui("orders.keys"))
			: Component.translatable(ui("keys"), Component.literal("F"), Component.literal("/"));
		Ui.text(graphics, hints, panel.x() + PAD + 14, y, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
		Component back = parent != null
			? Component.translatable(ui("back"), Component.literal("Esc"))
			: Component.translatable(ui("close"), ModKeys.QUESTS.getTranslatedKeyMessage());
		Ui.textRight(graphics, back, panel.right() - PAD - 14, y, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
	}

	/** Raised tooltips on top of everything below them. */
	private void drawTips(GuiGraphicsExtractor graphics, Ui.View view, float alpha) {
		// Tooltips are hidden while opening or closing, until the master alpha is at least 0.9.
		if (alpha < 0.9F)
			return;
		if (tipChip != null) {
			MutableComponent detail = Component.translatable(ui("filter.only"), tipChip.people(), tipChip.count());
			Ui.tooltip(graphics, view, tipChip.label(), Ui.GOLD, List.of(detail), 200);
		} else if ("track".equals(pointed)) {
			// The track tooltip describes the selected quest, the one the track button acts on.
			boolean off = ClientQuests.tracks(selected);
			MutableComponent detail = Component.translatable(ui(off ? "tracked" : "track_tip"));
			Ui.tooltip(graphics, view, Component.translatable(ui(off ? "untrack" : "track")), Ui.CYAN, List.of(detail), 200);
		}
	}

	// --- behaviour ----------------------------------------------------------------------------------------------------

	private Component clip(Component text, int width) {
		return Ui.clip(text, width);
	}

	/**
	 * Does nothing when there are no rows or the clamped index is already selected, so repeated
	 * presses at either end stay silent.
	 */
	private void select(Frame frame, int index, boolean sound) {
		if (frame.rows().isEmpty())
			return;
		// Clamping turns Up past the first row or Down past the last into no-ops.
		Row row = frame.rows().get(Mth.clamp(index, 0, frame.rows().size() - 1));
		if (row.quest().key().equals(selected))
			return;
		selected = row.quest().key();
		lastSelected = selected;
		selectedAt = Util.getMillis();
		detailScrollTarget = detailScroll = 0;
		if (sound)
			Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.5F, 0.25F);
		int i = lineOf(frame, selected);
		Box list = frame.layout().list();
		if (i >= 0) {
			// Keeps the row and the span header above it in view. A row at lineY 26 under a header
			// gets a top of 0, so scrolling up reveals the header too.
			float top = frame.lineY()[i] - (i > 0 && frame.lines().get(i - 1) instanceof Group ? GROUP_H : 0);
			float bottom = frame.lineY()[i] + ROW_H;
			if (top < listScrollTarget)
				listScrollTarget = top;
			else if (bottom > listScrollTarget + list.h())
				listScrollTarget = bottom - list.h();
		}
	}

	/**
	 * Position of the selected key among filtered rows, or 0 when absent.
	 */
	private int selectedIndex(Frame frame) {
		for (int i = 0; i < frame.rows().size(); i++)
			if (frame.rows().get(i).quest().key().equals(selected))
				return i;
		return 0;
	}

	/**
	 * A real tab change resets scrolls, restarts the list and detail reveals, and lets the
	 * selection plate snap. keepSelection then picks the new tab's selection on the next frame.
	 */
	private void switchTab(QuestLogScreen.Tab newTab) {
		if (tab == newTab)
			return;
		tab = newTab;
		lastTab = tab;
		tabAt = listAt = Util.getMillis();
		selectedAt = Util.getMillis();
		shownSelected = Float.NaN;
		listScrollTarget = listScroll = 0;
		detailScrollTarget = detailScroll = 0;
		Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.2F, 0.5F);
	}

	/**
	 * Unlike a tab switch, the detail scroll and reveal stay untouched; only the list restarts.
	 */
	private void filter(String newWorld) {
		if (world.equals(newWorld))
			return;
		world = newWorld;
		lastWorld = world;
		listAt = Util.getMillis();
		shownSelected = Float.NaN;
		listScrollTarget = listScroll = 0;
		Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.7F, 0.25F);
	}

	/**
	 * Resets list scroll and restarts the staggered list ease. If the selected quest drops out,
	 * keepSelection reselects on the next frame.
	 */
	private void setQuery(String newQuery) {
		if (query.equals(newQuery))
			return;
		query = newQuery;
		typedAt = Util.getMillis();
		listAt = Util.getMillis();
		shownSelected = Float.NaN;
		listScrollTarget = listScroll = 0;
	}

	/**
	 * Finished quests return early. Turning tracking off passes an empty key to
	 * ClientQuests.track.
	 */
	private void toggleTrack(Frame frame) {
		if (frame.rows().isEmpty())
			return;
		Row row = row(frame);
		if (row.done())
			return; // finished quests cannot be tracked
		boolean tracking = !ClientQuests.tracks(row.quest().key());
		ClientQuests.track(tracking ? row.quest().key() : "");
		trackAt = Util.getMillis();
		if (tracking) {
			Ui.play(ModSounds.of("act.quest.track"), 1.5F, 0.7F);
			Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.6F, 0.25F);
		} else
			Ui.play(ModSounds.of("act.quest.untrack"), 0.9F, 0.4F);
	}

	// --- input --------------------------------------------------------------------------------------------------------

	@Override
	public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
		// Clicks are swallowed once the leave animation has started.
		if (leftAt >= 0)
			return true;
		// The frame is rebuilt from the click's own coordinates, so hit boxes match the layout of
		// this moment.
		Ui.View view = Ui.view(input.x(), input.y());
		Frame frame = frame(view);
		Layout layout = frame.layout();
		int mx = view.mouseX();
		int my = view.mouseY();

		// Tabs are tested before the empty check, so they stay clickable on empty pages and on the
		// orders page.
		for (int i = 0; i < Tab.values().length; i++)
			if (layout.tabs().get(i).contains(mx, my)) {
				typing = false; // clicking a tab ends typing
				switchTab(Tab.values()[i]);
				return true;
			}
		// When the tab has no rows (always true for ORDERS), clicks outside the tabs pass on to
		// the base screen.
		if (frame.all().isEmpty())
			return super.mouseClicked(input, doubled);

		if (layout.search().contains(mx, my)) {
			// Clicking the 14 px clear mark also empties the query. Either way, the click focuses
			// the field.
			if (!query.isEmpty() && mx >= layout.search().right() - 14)
				setQuery("");
			typing = true;
			typedAt = Util.getMillis();
			Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.9F, 0.2F);
			return true;
		}
		// A click anywhere outside the search field ends typing, even if it lands on nothing.
		typing = false;

		for (int i = 0; i < frame.chips().size(); i++)
			if (layout.chips().get(i).contains(mx, my)) {
				filter(frame.chips().get(i).world());
				return true;
			}

		// Needs the box from the last drawn frame and a pointer inside the detail area.
		if (trackBox != null && trackBox.contains(mx, my) && layout.detail().contains(mx, my)) {
			toggleTrack(frame);
			return true;
		}

		Box list = layout.list();
		if (list.contains(mx, my)) {
			// Converts to content space. With scroll 0 and a click 40 px down, lines Group 0..26
			// and Row 26..60 select row 0.
			float at = my - list.y() + listScroll;
			int rowIndex = 0;
			for (int i = 0; i < frame.lines().size(); i++) {
				Line line = frame.lines().get(i);
				int h = line instanceof Group ? GROUP_H : ROW_H;
				if (line instanceof Row) {
					if (at >= frame.lineY()[i] && at < frame.lineY()[i] + h) {
						select(frame, rowIndex, true);
						return true;
					}
					rowIndex++;
				}
			}
			// Clicks on headers or empty list space are consumed without selecting.
			return true;
		}
		return super.mouseClicked(input, doubled);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		if (tab == Tab.ORDERS) {
			orders.scroll(dy);
			return true;
		}
		Ui.View view = Ui.view(x, y);
		Frame frame = frame(view);
		// One wheel notch scrolls the list by a row height and the detail by 36 px. The orders
		// page scrolls itself instead.
		if (frame.layout().list().contains(view.mouseX(), view.mouseY()))
			listScrollTarget -= (float)dy * ROW_H;
		else
			detailScrollTarget -= (float)dy * 12 * 3;
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent input) {
		// Outside typing, only '/' is handled: it focuses the field without being added to the
		// query.
		if (!typing) {
			if (input.codepoint() == '/') {
				typing = true;
				typedAt = Util.getMillis();
				return true;
			}
			return false;
		}
		// While typing, every character is consumed, even ones not appended, so none reach the
		// base screen.
		if (input.isAllowedChatCharacter() && query.length() < QUERY_LIMIT) {
			setQuery(query + input.codepointAsString());
			Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 2.0F, 0.06F);
		}
		return true;
	}

	/** Key codes here are SDL scancodes. */
	@Override
	public boolean keyPressed(KeyEvent input) {
		int keyCode = input.key();
		// Keys need only line order and offsets, so any view position works here.
		Frame frame = frame(Ui.view(0, 0)); // geometry is coordinate-free here

		// Esc walks the scopes inward before it leaves: caret, then query, then the journal.
		if (keyCode == 41) { // Escape
			// A first Escape ends typing and clears the query; only an Escape with nothing to
			// clear starts closing.
			if (typing || !query.isEmpty()) {
				typing = false;
				setQuery("");
				return true;
			}
			onClose();
			return true;
		}

		// While typing, every key is consumed. Only Backspace, Enter and Up/Down act.
		if (typing) {
			switch (keyCode) {
				case 42 -> { // Backspace
					if (!query.isEmpty())
						setQuery(input.hasControlDown() ? "" : query.substring(0, query.length() - 1));
				}
				case 40, 88 -> typing = false; // Enter, keypad Enter
				case 81 -> select(frame, selectedIndex(frame) + 1, true); // Down
				case 82 -> select(frame, selectedIndex(frame) - 1, true); // Up
				default -> {
				}
			}
			return true;
		}

		// The journal's own key closes it.
		if (ModKeys.QUESTS.matches(input)) {
			onClose();
			return true;
		}
		// Ctrl+F focuses the search field.
		if (keyCode == TRACK_KEY && input.hasControlDown()) {
			typing = true;
			typedAt = Util.getMillis();
			return true;
		}

		switch (keyCode) {
			// Left and right stop at the first and last tab instead of wrapping.
			case 4, 80 -> // A, Left
				switchTab(Tab.values()[Math.max(0, tab.ordinal() - 1)]);
			case 7, 79 -> // D, Right
				switchTab(Tab.values()[Math.min(Tab.values().length - 1, tab.ordinal() + 1)]);
			case TRACK_KEY -> toggleTrack(frame);
			case 22, 81 -> select(frame, selectedIndex(frame) + 1, true); // S, Down
			case 26, 82 -> select(frame, selectedIndex(frame) - 1, true); // W, Up
			// Tab wraps around. Shift adds length - 1, which is one step back modulo four, so
			// Shift+Tab from TAKEN reaches ORDERS.
			case 43 -> // Tab
				switchTab(Tab.values()[(tab.ordinal() + (input.hasShiftDown() ? Tab.values().length - 1 : 1)) % Tab.values().length]);
			case 74 -> select(frame, 0, true); // Home
			case 75 -> detailScrollTarget -= 96; // Page Up
			// End selects the last row through the same clamping path as other selections.
			case 77 -> select(frame, frame.rows().size() - 1, true); // End
			case 78 -> detailScrollTarget += 96; // Page Down
			default -> {
				return super.keyPressed(input);
			}
		}
		return true;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Esc is owned by keyPressed -- query-clear-before-close needs the decision here.
		return false;
	}

	@Override
	public void onClose() {
		// Only the first call starts the leave fade; finish runs from the render loop once it
		// completes.
		if (leftAt < 0) {
			leftAt = Util.getMillis();
			typing = false;
			Ui.play(SoundEvents.BOOK_PAGE_TURN, 0.8F, 0.4F);
		}
	}

	private void finish() {
		// A null parent closes the screen entirely.
		Minecraft.getInstance().gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The world keeps running behind the journal.
		return false;
	}

	/** A text summary of the current view: tab, filters, counts and the listed lines in order. */
	public String describe() {
		Frame frame = frame(Ui.view(0, 0));
		StringBuilder out = new StringBuilder(tab.name())
			.append(" world=").append(world.isEmpty() ? "*" : world)
			.append(" query='").append(query).append("' typing=").append(typing)
			.append(" tracked=").append(ClientQuests.tracked() == null ? "-" : ClientQuests.tracked().quest())
			.append(" selected=").append(selected)
			.append(" counts=").append(count(Tab.TAKEN)).append('/').append(count(Tab.READY)).append('/').append(count(Tab.DONE));
		// The orders page adds its own summary instead of rows.
		if (tab == Tab.ORDERS)
			return out.append(' ').append(OrderPage.describe()).toString(); // the orders page has no rows
		for (Line line : frame.lines())
			switch (line) {
				case Group group -> out.append(" || ").append(group.title().getString()).append(" (").append(group.count()).append(')');
				case Row row -> {
					out.append(" | ").append(row.quest().key()).append(' ').append(row.mark());
					if (row.entry() != null)
						out.append(' ').append(row.entry().progress());
				}
			}
		return out.toString();
	}

	/** Switches to the taken or done tab and selects a row, silently. */
	public void show(boolean doneTab, int index) {
		// Maps the boolean to Done or Taken and selects silently.
		show(doneTab ? Tab.DONE : Tab.TAKEN, index);
	}

	public void show(QuestLogScreen.Tab target, int index) {
		switchTab(target);
		// switchTab returns early on the same tab, so this can just reselect within the current
		// tab. The index is clamped into the filtered rows.
		select(frame(Ui.view(0, 0)), index, false);
	}

	/** Picks a quick-filter world by id; "*" means all. */
	public void filterWorld(String newWorld) {
		// Ids with no matching chip are cleared by the next frame() call.
		filter(newWorld.equals("*") ? "" : newWorld);
	}

	/** Fills the search field, or clears it with an empty text. */
	public void search(String text) {
		// Focus follows the text: non-empty text focuses the field, empty text unfocuses and
		// clears it.
		typing = !text.isEmpty();
		setQuery(text);
	}

	/** Presses the detail action (track selected). */
	public void toggleTrack() {
		toggleTrack(frame(Ui.view(0, 0)));
	}

	/** Scrolls a pane to a fraction of its travel. */
	public void scrollTo(boolean list, float frac) {
		Frame frame = frame(Ui.view(0, 0));
		// The fraction is clamped to 0..1 and scaled by the scrollable travel. Content 500 in a
		// 300 px list gives 200 of travel, so 0.5 targets 100. The detail uses last frame's
		// measured height.
		if (list)
			listScrollTarget = Math.max(0, frame.listHeight() - frame.layout().list().h()) * Mth.clamp(frac, 0, 1);
		else
			detailScrollTarget = Math.max(0, detailHeight - frame.layout().detail().h()) * Mth.clamp(frac, 0, 1);
	}

	/** Mouse position of a target, or null -- "track", "tab:{i}", "row:{i}", "chip:{world}", "search". */
	public float @Nullable [] spot(String target) {
		Frame frame = frame(Ui.view(0, 0));
		Layout layout = frame.layout();
		if (target.equals("track"))
			return trackBox == null ? null : new float [] {trackBox.x() + trackBox.w() / 2.0F, trackBox.y() + trackBox.h() / 2.0F};
		if (target.equals("search"))
			return new float [] {layout.search().x() + layout.search().w() / 2.0F, layout.search().y() + layout.search().h() / 2.0F};
		if (target.startsWith("tab:")) {
			// Tab indexes are clamped, so "tab:9" points at the last tab; a non-numeric index
			// makes parseInt throw.
			Box box = layout.tabs().get(Mth.clamp(Integer.parseInt(target.substring(4)), 0, Tab.values().length - 1));
			return new float [] {box.x() + box.w() / 2.0F, box.y() + box.h() / 2.0F};
		}
		if (target.startsWith("chip:")) {
			String id = target.substring(5);
			for (int i = 0; i < frame.chips().size(); i++)
				if (frame.chips().get(i).world().equals(id.equals("*") ? "" : id)) {
					Box box = layout.chips().get(i);
					return new float [] {box.x() + box.w() / 2.0F, box.y() + box.h() / 2.0F};
				}
			return null;
		}
		if (target.startsWith("row:")) {
			int wanted = Integer.parseInt(target.substring(4));
			int rowIndex = 0;
			for (int i = 0; i < frame.lines().size(); i++)
				if (frame.lines().get(i) instanceof Row) {
					// Counts rows only, skipping headers, so "row:0" is the first card in list
					// order.
					if (rowIndex++ == wanted) {
						Box list = layout.list();
						return new float [] {list.x() + list.w() / 2.0F, list.y() + frame.lineY()[i] - listScroll + ROW_H / 2.0F};
					}
				}
			return null;
		}
		return null;
	}

}

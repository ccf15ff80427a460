package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class JournalScreen extends Screen {

    private enum Tab {
        PATH("path"),
        BODIES("bodies"),
        CONSTELLATIONS("constellations");

        private final String id;

        Tab(String id) {
            this.id = id;
        }
    }

    private record Box(int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            // The box is half-open: the right and bottom edges, x + w and y + h, are outside.
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    /**
     * The zoom steps, out to in.
     */
    private static final float[] ZOOMS = {0.5F, 1.0F, 1.5F};

    /**
     * Static fields keep the last tab and full-screen state across new instances of this screen.
     */
    private static Tab lastTab = Tab.PATH;
    private static boolean lastFull;

    /**
     * Set once the map has been dragged.
     */
    private static boolean panned;

    /**
     * The recipe handbook, loaded when the screen is created.
     */
    private final GuideRecipes recipes = GuideRecipes.load();

    /** The recipe chain followed so far. */
    private final List<Item> recipeTrail = new ArrayList<>();

    private Tab tab = lastTab;

    // the camera and the spot it eases toward, plus the zoom and the wheel's unspent scroll
    private float cameraX = lastCameraX;
    private float cameraY = lastCameraY;
    private float targetX = lastCameraX;
    private float targetY = lastCameraY;
    private int zoomLevel = lastZoom;
    /**
     * lastZoom must be a valid index into ZOOMS, 0 to 2.
     */
    private float zoom = ZOOMS[lastZoom];
    private float wheel;

    // the map spot the zoom eases toward, so the cursor stays over the node it was over
    private boolean anchored;
    private float anchorMapX;
    private float anchorMapY;
    private float anchorX;
    private float anchorY;

    private boolean pressed;
    private boolean panning;
    private float pressX;
    private float pressY;
    /**
     * A value of -1 means the press did not start on a node.
     */
    private int pressedNode = -1;
    private float flingX;
    private float flingY;
    private long dragTime;

    /**
     * The chapter picked by its tab; cleared by panning and zooming.
     */
    private Guide.@Nullable Chapter picked;

    /**
     * A softer focus than {@link #picked}; cleared by panning and zooming.
     */
    private @Nullable String aimed;

    private float detailsTarget;

    private float cardsScroll;

    private float cardsTarget;

    private @Nullable String selected;

    /**
     * The full-screen map is restored only if the last visit ended on the path tab.
     */
    private boolean fullTarget = lastFull && lastTab == Tab.PATH;

    private boolean drawerTarget;

    // the map key's auto-repeat is not a second press
    private boolean mapHeld;
    private long mapPressedAt;

    // the find field's state
    private String query = "";
    private boolean typing;
    private float searchRaw;
    private JournalSearch.@Nullable Result found;
    private long shownAt;

    // the char typed with the map key is swallowed
    private boolean swallowChar;
    private boolean textInput;

    /**
     * The link to the quest log in the details sheet, kept from the last frame.
     */
    private @Nullable Box questLink;

    /**
     * The link to the spectrum handbook in the details sheet, kept from the last frame.
     */
    private @Nullable Box spectraLink;

    private record Scene(
            float full,
            float slide,
            Box panel,
            Box content,
            Box tree,
            Box bar,
            Box button,
            Box drawer,
            Box sheet,
            Box close) {

        /**
         * Whether the notebook has finished filling the screen.
         */
        boolean whole() {
            return full >= 1.0F;
        }
    }

    private GuideRecipes.@Nullable Part pointedPart;

    private boolean pointedBack;

    private record Card(String progressId, Box box, GuideNode.State state) {}

    /**
     * Presses and drags on the recipe scheme in the details sheet.
     */
    private final SchemeView scheme = new SchemeView();

    /**
     * Draws the "see also" row: the related items that have a recipe, one slot each, under a rule
     * and heading. Returns the y below the row, or {@code top} unchanged when there is nothing to show.
     */
    private int drawSeeAlso(GuiGraphicsExtractor graphics, Ui.View view, Box sheet, String node, int left, int top, int width) {
        List<Item> items = new ArrayList<>();
        for (Item item : Guide.seeAlso(node)) {
            if (recipes.of(item) != null) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            return top;
        }
        graphics.fill(left, top, left + width, top + 1, 0xFF333C66);
        top += 10;
        Ui.text(graphics, Texts.guide("see_also"), left, top, 0xFFF0C868, 1);
        top += 18;
        int stride = 38;
        // Each slot is 36 px wide with a 2 px gap, giving a 38 px stride. The last slot has no
        // trailing gap, hence the +2, and at least one slot fits per row. A width of 150 gives 152
        // / 38 = 4 per row.
        int perRow = Math.max(1, (width + 2) / stride);
        // The first row is centred by its used width. Three items in width 150 use 3 * 38 - 2 =
        // 112 px, so x0 is left + 19.
        int x0 = left + (width - (Math.min(items.size(), perRow) * stride - 2)) / 2;
        // Slots only count as hovered while the cursor is inside the sheet, so parts lying outside
        // the sheet's box never take the pointer.
        boolean hovered = sheet.contains(view.mouseX(), view.mouseY());
        for (int i = 0; i < items.size(); i++) {
            int x = x0 + i % perRow * stride;
            int y = top + i / perRow * stride;
            boolean under = hovered && new Box(x, y, 36, 36).contains(view.mouseX(), view.mouseY());
            Ui.sprite(graphics, under ? "journal/slot_hover" : "journal/slot", x, y, 36, 36);
            Ui.item(graphics, new ItemStack(items.get(i)), x + 2, y + 2, 32);
            if (under) {
                // pointedPart is set as a side effect of drawing and is read by the click and
                // tooltip handlers. A see-also item is never marked as "any".
                pointedPart = new GuideRecipes.Part(items.get(i), false);
            }
        }
        // The row count is rounded up. Five items at four per row make 2 rows, so the result is
        // top + 76 + 6.
        return top + (items.size() + perRow - 1) / perRow * stride + 6;
    }

    /**
     * The tooltip for the part under the cursor, noting when any item fits and when its recipe can be opened.
     */
    private void drawPartTooltip(GuiGraphicsExtractor graphics, Ui.View view) {
        if (pointedPart == null) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        if (pointedPart.any()) {
            lines.add(Texts.guide("recipe.any"));
        }
        // The "open" line appears only when the part's item has its own recipe.
        if (recipes.of(pointedPart.item()) != null) {
            lines.add(Texts.guide("recipe.open").withColor(0xFF5CE0E8));
        }
        Ui.tooltip(graphics, view, new ItemStack(pointedPart.item()).getHoverName(), 0xFFE4EAFF, lines, 200);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Ui.View view = Ui.view(event.x(), event.y());

        // while the notebook is still growing or shrinking, clicks are ignored
        Scene scene = scene(view);
        // Clicks during the transition are consumed rather than passed on, so nothing underneath
        // reacts either.
        if (scene.full() > 0.0F && !scene.whole()) {
            return true;
        }

        // the find field on the path: a click inside clears, steps or focuses it; a click elsewhere stops typing
        if (tab == Tab.PATH) {
            Box search = searchBox(scene, this.searchRaw);
            if (search.contains(view.mouseX(), view.mouseY())) {
                if (this.searchRaw >= 1.0F && !this.query.isEmpty()) {
                    if (searchClear(search).contains(view.mouseX(), view.mouseY())) {
                        setQuery("");
                        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.6F, 0.2F);
                        focusSearch();
                        return true;
                    }
                    // the arrows step through the matches
                    if (anyFound() && searchPrev(search).contains(view.mouseX(), view.mouseY())) {
                        step(-1);
                        return true;
                    }
                    if (anyFound() && searchNext(search).contains(view.mouseX(), view.mouseY())) {
                        step(1);
                        return true;
                    }
                }
                focusSearch();
                return true;
            }
            this.typing = false;
        }

        // the path's button toggles the full-screen map
        if (tab == Tab.PATH && scene.button().contains(view.mouseX(), view.mouseY())) {
            toggleFull();
            return true;
        }

        // in full screen the panel's tabs are not offered and the content area comes from the scene
        final boolean full = scene.whole();
        Box panel = panel(view);
        Box content = full ? scene.content() : content(panel);
        Box sheet = detailsShown(scene);

        // the drawer's button closes it
        if (full && scene.slide() > 0.0F && scene.close().contains(view.mouseX(), view.mouseY())) {
            closeDrawer();
            return true;
        }

        // a button-1 press over the details sheet goes to the recipe scheme first
        if (sheet != null && sheet.contains(view.mouseX(), view.mouseY()) && event.button() == 1) {
            SchemeView.Action action = this.scheme.press(view.mouseX(), view.mouseY());
            if (action == SchemeView.Action.CLOSE) {
                onClose();
                return true;
            }
            if (action == SchemeView.Action.HANDLED) {
                return true;
            }
        }

        // the settings button: on the panel outside full screen, and on the strip of the full-screen path
        if ((scene.full() <= 0.0F && settingsButton(panel).contains(view.mouseX(), view.mouseY()))
                || (tab == Tab.PATH && scene.whole() && stripSettings(view, scene).contains(view.mouseX(), view.mouseY()))) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new SettingsScreen(this));
            return true;
        }

        // the quest log, from its tab or from the link in the details sheet
        final Box questTab = full ? null : questTab(panel);
        if ((questTab != null && questTab.contains(view.mouseX(), view.mouseY()))
                || (questLink != null && questLink.contains(view.mouseX(), view.mouseY())
                && sheet != null && sheet.contains(view.mouseX(), view.mouseY()))) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new QuestLogScreen(this));
            return true;
        }
        final Box lexiconTab = full ? null : lexiconTab(panel);
        if (lexiconTab != null && lexiconTab.contains(view.mouseX(), view.mouseY())) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new LexiconScreen(this));
            return true;
        }
        final Box anomalyTab = full ? null : anomalyTab(panel);
        if (anomalyTab != null && anomalyTab.contains(view.mouseX(), view.mouseY())) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new AnomalyCodexScreen(this));
            return true;
        }
        final Box spectraTab = full ? null : spectraTab(panel);
        if ((spectraTab != null && spectraTab.contains(view.mouseX(), view.mouseY()))
                || (spectraLink != null && spectraLink.contains(view.mouseX(), view.mouseY())
                && sheet != null && sheet.contains(view.mouseX(), view.mouseY()))) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            // the spectrum handbook, from its tab or from the link in the details sheet
            minecraft.gui.setScreen(SpectrumScreen.handbook(this));
            return true;
        }

        // the tabs
        for (Tab target : Tab.values()) {
            // Clicking the tab already open does not match here and falls through to the checks
            // below.
            if (!full && tabBox(panel, target).contains(view.mouseX(), view.mouseY()) && target != tab) {
                this.tab = target;
                lastTab = target;
                // Both the scroll and its target are zeroed so the new tab starts at the top
                // without easing there.
                cardsTarget = 0.0F;
                cardsScroll = 0.0F;
                select(defaultSelection());
                Ui.play(ModSounds.of("act.journal.page"), 1.0F, 0.6F);
                return true;
            }
        }

        // a chapter tab jumps to the chapter's first match while a search has matches, else to the chapter's start
        if (tab == Tab.PATH) {
            for (Guide.Chapter chapter : Guide.Chapter.values()) {
                if (chapterTab(view, scene, chapter).contains(view.mouseX(), view.mouseY())) {
                    // firstIn gives a negative value when the chapter has no match, and the click
                    // then falls back to the chapter's start.
                    int bearing = searching() && anyFound() ? this.found.firstIn(chapter) : -1;
                    if (bearing >= 0) {
                        goTo(bearing, true);
                        picked = chapter;
                        return true;
                    }
                    float[] start = chapterSpot(chapter);
                    lookAt(start[0], start[1], false);
                    picked = chapter;
                    select(chapterStart(chapter));
                    Ui.play(ModSounds.of("act.journal.page"), 1.1F, 0.6F);
                    return true;
                }
            }
        }

        // the recipe chain: the back arrow steps back one recipe; a part with its own recipe opens a step further
        if (this.pointedBack && !this.recipeTrail.isEmpty()) {
            this.recipeTrail.removeLast();
            Ui.play(ModSounds.of("act.journal.page"), 1.2F, 0.5F);
            return true;
        }
        // Only parts that have their own recipe extend the trail. Others fall through to the
        // clicks below.
        if (this.pointedPart != null && this.recipes.of(this.pointedPart.item()) != null) {
            this.recipeTrail.add(this.pointedPart.item());
            // move the details scroll for the new recipe page
            this.detailsTarget = Float.MAX_VALUE;
            Ui.play(ModSounds.of("act.journal.page"), 1.0F, 0.5F);
            return true;
        }

        // Clicks inside the open drawer are consumed so they never reach the tree behind it.
        if (full && scene.slide() > 0.0F && scene.drawer().contains(view.mouseX(), view.mouseY())) {
            return true;
        }

        if (!content.contains(view.mouseX(), view.mouseY())) {
            return super.mouseClicked(event, doubleClick);
        }

        String clicked = null;
        if (tab == Tab.PATH) {
            // a button-1 press on the tree may start a pan; releasing on the same node without panning selects it
            Box tree = scene.tree();
            // A pan or select is armed only by button 1 over the tree. Any other click in the
            // path's content area is still consumed.
            if (event.button() == 1 && tree.contains(view.mouseX(), view.mouseY())) {
                this.pressed = true;
                this.panning = false;
                this.pressX = view.mouseX();
                this.pressY = view.mouseY();
                this.pressedNode = nodeAt(tree, this.pressX, this.pressY);
                // a grab takes the view off the anchor the last zoom flew to
                this.anchored = false;
                this.flingX = 0.0F;
                this.flingY = 0.0F;
                this.targetX = this.cameraX;
                this.targetY = this.cameraY;
            }
            return true;
        }
        List<Card> entries = tab == Tab.BODIES ? cards(content, "body/", "vent/", "rift/") : cards(content, "constellation/");
        // With no break, the last card whose box holds the cursor wins when boxes overlap.
        for (Card entry : entries) {
            if (entry.box.contains(view.mouseX(), view.mouseY())) {
                clicked = entry.progressId;
            }
        }
        // Clicking the card already selected plays nothing and keeps the selection.
        if (clicked != null && !clicked.equals(selected)) {
            select(clicked);
            Ui.play(ModSounds.of("act.journal.select"), 1.4F, 0.5F);
        }
        return true;
    }

    /**
     * The node shown on a fresh visit to a tab: the first open node on the path; elsewhere the tab's
     * first done entry, else its first visible one.
     */
    private @Nullable String defaultSelection() {
        Progress guide = ClientProgress.get();
        final String prefix = switch (tab) {
            case PATH -> "";
            case BODIES -> "body/";
            case CONSTELLATIONS -> "constellation/";
        };
        if (tab == Tab.PATH) {
            return firstOpen(guide);
        }
        String firstHidden = null;
        for (GuideNode node : Guide.NODES) {
            // The bodies tab also takes rift/ and vent/ nodes. Hidden nodes are never picked.
            boolean inChapter = node.id().startsWith(prefix)
                    || (tab == Tab.BODIES && (node.id().startsWith("rift/") || node.id().startsWith("vent/")));
            if (!inChapter || node.state(guide) == GuideNode.State.HIDDEN) {
                continue;
            }
            if (node.state(guide) == GuideNode.State.DONE) {
                return node.id();
            }
            // Only the first visible node that is not done is kept. The result is null when the
            // tab has no visible node.
            firstHidden = firstHidden == null ? node.id() : firstHidden;
        }
        return firstHidden;
    }

    // a release ends a scheme drag (opening the dropped item's recipe), a pan, or a press on a node
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A scheme drag is ended before any pan check, and only a dropped item that has a recipe
        // is pushed onto the trail.
        if (this.scheme.pressed() && event.button() == 1) {
            Item released = this.scheme.release();
            if (released != null && this.recipes.of(released) != null) {
                this.recipeTrail.add(released);
                // the same scroll move as in the click handler
                this.detailsTarget = Float.MAX_VALUE;
                Ui.play(ModSounds.of("act.journal.page"), 1.0F, 0.5F);
            }
            return true;
        }
        if (this.pressed && event.button() == 1) {
            this.pressed = false;
            if (this.panning) {
                // a fast flick coasts on from the last few frames' speed; a slow drag just lets go of the view
                if (Util.getMillis() - this.dragTime < 80L) {
                    lookAt(this.cameraX + this.flingX * 0.12F, this.cameraY + this.flingY * 0.12F, false);
                } else {
                    lookAt(this.cameraX, this.cameraY, false);
                }
                this.panning = false;
                return true;
            }
            Ui.View view = Ui.view(event.x(), event.y());
            int node = nodeAt(scene(view).tree(), view.mouseX(), view.mouseY());
            // A node is selected only if the release lands on the same node that was pressed, and
            // -1 means none. The drawer opens even when that node was already selected.
            if (node >= 0 && node == this.pressedNode) {
                if (!Guide.NODES.get(node).id().equals(this.selected)) {
                    select(Guide.NODES.get(node).id());
                    Ui.play(ModSounds.of("act.journal.select"), 1.4F, 0.5F);
                }
                openDrawer();
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    // dragging moves the scheme's held part, or pans the map once the cursor has moved far enough
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.scheme.pressed()) {
            this.scheme.drag(dx / Ui.scale(), dy / Ui.scale());
            return true;
        }
        if (this.pressed && tab == Tab.PATH) {
            Ui.View view = Ui.view(event.x(), event.y());
            // The 4 px threshold applies only until panning starts. After that every drag moves
            // the map, and the focus clears once.
            if (!this.panning && Mth.length(view.mouseX() - this.pressX, view.mouseY() - this.pressY) > 4.0F) {
                this.panning = true;
                this.picked = null;
                this.aimed = null;
                panned = true;
            }
            if (this.panning) {
                // Screen pixels become map units by dividing out the GUI scale and the zoom. At
                // zoom 0.5, a 10 px drag moves the camera 20 map units.
                float fx = (float) (dx / Ui.scale()) / this.zoom;
                float fy = (float) (dy / Ui.scale()) / this.zoom;
                // remember the fling speed, smoothed a touch so a throw reads its speed
                long now = Util.getMillis();
                // A floor of 8 ms keeps two drag events in the same millisecond from dividing by
                // zero or giving a huge speed. dragTime is not reset on press, so the first sample
                // after a pause is slow, and the fling was zeroed on press.
                float seconds = Math.max(0.008F, (now - this.dragTime) / 1000.0F);
                // Halfway blending averages each new speed with the last one. flingX is in map
                // units per second and points the way the camera moves, because the camera moves
                // by -fx.
                this.flingX = Mth.lerp(0.5F, this.flingX, -fx / seconds);
                this.flingY = Mth.lerp(0.5F, this.flingY, -fy / seconds);
                this.dragTime = now;
                // while panning the camera and its target follow at once
                this.cameraX -= fx;
                this.cameraY -= fy;
                this.targetX = this.cameraX;
                this.targetY = this.cameraY;
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double aiming, double mouseY, double scrollX, double scrollY) {
        Ui.View view = Ui.view(aiming, mouseY);
        Scene scene = scene(view);

        // the details sheet scrolls while hovered, on every tab
        Box sheet = detailsShown(scene);
        if (sheet != null && sheet.contains(view.mouseX(), view.mouseY())) {
            // Scrolling up, a positive scrollY, lowers the target: 36 px per notch here and 48 px
            // for the cards below.
            this.detailsTarget -= (float) scrollY * 36.0F;
            return true;
        }

        // The open drawer swallows scrolling so the map does not zoom under it.
        if (scene.whole() && scene.slide() > 0.0F && scene.drawer().contains(view.mouseX(), view.mouseY())) {
            return true;
        }

        if (tab == Tab.PATH) {
            this.wheel += (float) scrollY;
            // Fractional scrolls, as from a trackpad, build up in wheel until they reach a full
            // notch either way. Only one zoom step is taken per event, however large the scroll.
            int step = this.wheel >= 1.0F ? 1 : this.wheel <= -1.0F ? -1 : 0;
            if (step == 0) {
                return true;
            }
            // a full notch makes one step; the rest of the scroll is dropped
            this.wheel = 0.0F;
            int prev = zoomLevel;
            // At either end of ZOOMS the level stays put. The wheel is still reset, and no anchor,
            // focus change or sound follows.
            int next = Mth.clamp(prev + step, 0, ZOOMS.length - 1);
            if (next != prev) {
                // keep the map point under the cursor (or the tree's centre) in place across the zoom
                Box tree = scene.tree();
                float spotX = tree.x + tree.w / 2.0F;
                float spotY = tree.y + tree.h / 2.0F;
                this.anchorX = tree.contains(view.mouseX(), view.mouseY()) ? view.mouseX() : spotX;
                this.anchorY = tree.contains(view.mouseX(), view.mouseY()) ? view.mouseY() : spotY;
                // The camera is the map point shown at the tree's centre, so a screen offset from
                // that centre divided by the zoom gives map units. With camera 100, zoom 1 and the
                // cursor 40 px right of centre, anchorMapX is 140.
                this.anchorMapX = this.cameraX + (this.anchorX - spotX) / this.zoom;
                this.anchorMapY = this.cameraY + (this.anchorY - spotY) / this.zoom;
                this.anchored = true;
                this.zoomLevel = next;
                // zooming drops the chapter and hover focus
                this.picked = null;
                this.aimed = null;
                // aim the camera so the anchored map point sits under the anchor at the new zoom
                this.targetX = this.anchorMapX - (this.anchorX - spotX) / ZOOMS[next];
                this.targetY = this.anchorMapY - (this.anchorY - spotY) / ZOOMS[next];
                // the page sound, pitched by the direction
                Ui.play(ModSounds.of("act.journal.page"), step > 0 ? 1.5F : 1.25F, 0.3F);
            }
            return true;
        }

        Box content = content(panel(view));
        if (content.contains(view.mouseX(), view.mouseY())) {
            this.cardsTarget -= (float) scrollY * 48.0F;
            return true;
        }

        return super.mouseScrolled(aiming, mouseY, scrollX, scrollY);
    }

    // keys for the find field, the map key, and closing the drawer or the search
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Either control check counts as control held.
        boolean control = event.hasControlDown() || event.hasControlDownWithQuirk();
        // while typing on the path, every key goes to the find field
        if (this.typing && tab == Tab.PATH) {
            switch (key) {
                case 42 -> {
                    // This guard exists for the same substring reason, since an empty query would
                    // throw.
                    if (!this.query.isEmpty()) {
                        // control or alt removes a whole word at a time
                        setQuery(!control && !event.hasAltDown()
                                ? this.query.substring(0, this.query.length() - 1)
                                : dropWord(this.query));
                    }
                }
                case 40, 88 ->
                        step(event.hasShiftDown() ? -1 : 1);
                case 41 -> closeSearch();
                case 81 -> step(1);
                case 82 -> step(-1);
                default -> {
                }
            }
            // Every key is consumed while typing on the path, even ones the switch ignores.
            // super.keyPressed is never reached in that state.
            return true;
        }
        // the control chord opens the find field
        if (key == 9 && control) {
            focusSearch();
            return true;
        }
        // the map key toggles the full-screen path; a key-repeat is not a second press,
        // and the char it carries is swallowed
        if (tab == Tab.PATH && ModKeys.MAP.matches(event)) {
            long now = Util.getMillis();
            // Repeat events keep refreshing mapPressedAt, so holding the key never toggles again.
            // Only a release, which clears mapHeld, or a 600 ms gap lets the next press count.
            boolean repeat = this.mapHeld && now - this.mapPressedAt < 600L;
            this.mapHeld = true;
            this.mapPressedAt = now;
            // The next charTyped is dropped so the map key's char does not open or fill the find
            // field. Any key release also clears the flag.
            this.swallowChar = true;
            if (!repeat) {
                toggleFull();
            }
            return true;
        }
        // escape closes the open drawer first, then the search
        if (key == 41 && this.fullTarget && this.drawerTarget) {
            closeDrawer();
            return true;
        }
        if (key == 41 && searching()) {
            closeSearch();
            return true;
        }
        // with a search standing but the field not focused, these keys still step or edit it
        if (searching() && !this.query.isEmpty()) {
            switch (key) {
                case 40, 88 -> {
                    step(event.hasShiftDown() ? -1 : 1);
                    return true;
                }
                case 81 -> {
                    step(1);
                    return true;
                }
                case 82 -> {
                    step(-1);
                    return true;
                }
                // editing focuses the field again
                case 42 -> {
                    focusSearch();
                    setQuery(control ? dropWord(this.query) : this.query.substring(0, this.query.length() - 1));
                    return true;
                }
                default -> {
                }
            }
        }
        return super.keyPressed(event);
    }

    // '/' or, on the path, a letter or digit opens the find field when it is not focused
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (this.swallowChar) {
            this.swallowChar = false;
            return true;
        }
        int codepoint = event.codepoint();
        if (!this.typing) {
            // A '/' only opens the field and is not typed. A letter or digit both opens it and is
            // typed.
            boolean openKey = codepoint == '/';
            // a letter or digit only counts once the screen has been shown for a moment
            boolean typingKey = tab == Tab.PATH && Character.isLetterOrDigit(codepoint)
                    && Util.getMillis() - this.shownAt > 200L;
            if (!openKey && !typingKey) {
                return super.charTyped(event);
            }
            focusSearch();
            if (openKey) {
                return true;
            }
        }
        // the char that opened the field is typed into it, except '/'; no leading spaces, at most 40 chars
        if (event.isAllowedChatCharacter() && this.query.length() < 40 && (!this.query.isEmpty() || codepoint != ' ')) {
            setQuery(this.query + event.codepointAsString());
            // a soft hat tick per key
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 2.0F, 0.06F);
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // the map key's char is no longer expected
        this.swallowChar = false;
        if (ModKeys.MAP.matches(event)) {
            this.mapHeld = false;
        }
        return super.keyReleased(event);
    }

    @Override
    public void removed() {
        // This saves the state the map was heading to, not its current animation state.
        lastFull = this.fullTarget;
        if (this.textInput && this.minecraft != null) {
            // Text input focus is released once and the flag cleared, so a second removal does not
            // repeat it.
            this.minecraft.onTextInputFocusChange(this, false);
            this.textInput = false;
        }
        super.removed();
    }

    // draws no background
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    // the journal does not pause the game
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

package me.welbevik.unbound.client.space.far;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.MapLabels;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.FarActionPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarDrive;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * Base screen for the far-travel maps. Subclasses draw the sheet of places;
 * this draws the course panel and handles choosing a place, setting the
 * course, toggling auto-pilot and the emergency pull.
 */
public abstract class FarMapScreen extends Screen {
    /** Widest the course panel gets, in GUI pixels. */
    private static final int PANEL = 300;

    /** How long the map takes to open, and to fade the screen behind it. */
    private static final float OPEN_SECONDS = 0.45F;


    /** A place on the sheet, kept for clicks. */
    private record Spot(String id, float x, float y) {}

    /** The road this map charts. */
    protected final FarRoad road;

    /** When the map opened — things come on staggered, off this. */
    protected final long openedAt = Util.getMillis();
    /** Where the places are drawn this frame, kept for clicks. */
    private final List<Spot> spots = new ArrayList<>();
    /** Labels placed by the sheet. */
    protected final MapLabels labels = new MapLabels();
    /** How wide the panel was laid out. */
    private int panel = PANEL;
    /** Id of the chosen place, or "home". */
    protected String chosen = "home";
    /** When you last chose. */
    private long chosenAt = Util.getMillis();
    /** When pull was first pressed; a second press within three seconds confirms it. */
    private long pullAt = -1L;
    /**
     * Each button rect starts as a bare int[4]. inside() and pointOf() need a fifth element, so a
     * button that has not been drawn takes no clicks and reports no point.
     */
    private int[] courseButton = new int[4];
    private int[] autoButton = new int[4];
    private int[] pullButton = new int[4];

    protected FarMapScreen(FarRoad road, Component title) {
        super(title);
        this.road = road;

        String held = FarCourse.selected();
        // If there is no held destination, or its id no longer resolves, this opens on the first
        // known place of this road. If none is known, it stays "home".
        if (held == null || FarPlaces.byId(held) == null) {
            for (FarPlace place : FarPlaces.of(road)) {
                if (FarCourse.known(place)) { this.chosen = place.id(); break; }
            }
        } else {
            // Else open on the held destination.
            this.chosen = held;
        }
    }

    /** Your ship, when you're at its helm. */
    protected @Nullable ShipEntity ship() {
        Minecraft client = Minecraft.getInstance();
        // Only the pilot counts. A passenger aboard gets null and a view-only map.
        ShipEntity ship = client.player != null
                && client.player.getVehicle() instanceof ShipEntity s
                && s.pilot() == client.player ? s : null;
        return ship;
    }

    private boolean sounded;

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), 0.8F, 0.6F);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // No background: the render pass dims the world behind the map itself.
    }

    /**
     * Draws the map sheet inside the given bounds, registering each place
     * mark through {@link #spot}.
     */
    protected abstract void sheet(GuiGraphicsExtractor graphics, Ui.View view,
            float left, float top, float right, float bottom,
            @Nullable FarPlace here, int tier, float open, float elapsed);

    /** Registers where a place mark sits this frame, for clicks to land on. */
    protected final void spot(String id, float x, float y) {
        spots.add(new Spot(id, x, y));
    }

    /** Whether this place is the chosen one. */
    protected final boolean chosen(String id) {
        return id.equals(chosen);
    }

    /** Whether the cursor is on this mark. */
    protected final boolean hovered(Ui.View view, float x, float y) {
        return Math.hypot(view.mouseX() - x, view.mouseY() - y) < 18.0D;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        float elapsed = (Util.getMillis() - openedAt) / 1000.0F;
        // open eases from 0 to 1 over OPEN_SECONDS and drives every fade on the screen.
        float open = Ui.easeOut(Mth.clamp(elapsed / OPEN_SECONDS, 0.0F, 1.0F));
        graphics.fill(0, 0, width, height, Ui.alpha(0xFF07040E, open));

        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        ShipEntity ship = ship();
        FarPlace here = ship == null ? null : FarCourse.here(ship);
        int tier = ship == null ? 0 : road.tier(ship);

        // The panel width follows the window, within limits.
        panel = Mth.clamp(Math.round(view.width() * 0.36F), 210, PANEL);
        // Marks are rebuilt each frame. Clicks hit-test against the last drawn frame, not any
        // earlier layout.
        spots.clear();
        // The sheet ends 30 pixels short of the panel width and the panel starts 18 short, leaving
        // a 12-pixel gap.
        sheet(graphics, view, 24.0F, 66.0F, view.width() - panel - 30.0F,
                view.height() - 24.0F, here, tier, open, elapsed);

        Ui.layer(graphics);
        Ui.text(graphics, getTitle(), 26, 18, Ui.alpha(Ui.GOLD, open), 2);
        Ui.text(graphics, ship == null
                        ? road.text("map.no_ship")
                        : tier <= 0
                                ? road.text("map.no_drive")
                                : road.text("map.drive", road.text("tier." + tier),
                                FarHud.distance(road, road.reach(tier))),
                26, 42, Ui.alpha(tier > 0 ? 0xFF000000 | road.tint() : Ui.TEXT_DIM, open), 1);
        Ui.line(graphics, 24.0F, 58.0F,
                24.0F + (view.width() - 48) * open, 58.0F, 1.0F,
                Ui.alpha(Ui.GOLD, 0.3F * open));

        panel(graphics, view, ship, here, tier, open, elapsed);
        Ui.textCentered(graphics, Component.literal("Esc"), view.width() - 40, 20,
                Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.end(graphics);
    }

    /** The course panel — the chosen place's account, fuel and supply ledgers, the buttons. */
    private void panel(GuiGraphicsExtractor graphics, Ui.View view, @Nullable ShipEntity ship,
            @Nullable FarPlace here, int tier, float open, float elapsed) {
        int left = view.width() - panel - 18;
        int top = 70;
        int bottom = view.height() - 22;
        graphics.fill(left, top, left + panel, bottom, Ui.alpha(0xFF120A22, 0.8F * open));
        graphics.fill(left, top, left + panel, top + 1,
                Ui.alpha(0xFF000000 | road.tint(), 0.6F * open));
        graphics.fill(left, bottom - 1, left + panel, bottom,
                Ui.alpha(0xFF000000 | road.tint(), 0.3F * open));

        // "home" is never looked up. An id that no longer resolves also leaves selected null and
        // reads as home.
        FarPlace selected = chosen.equals("home") ? null : FarPlaces.byId(chosen);
        int tint = 0xFF000000 | (selected == null ? road.tint() : selected.tint());
        int x = left + 18;
        int w = panel - 36;
        int y = top + 16;
        // The chosen place's account fades in after each choice.
        float reveal = Ui.easeOut(Mth.clamp((Util.getMillis() - chosenAt) / 300.0F, 0.0F, 1.0F));
        float a = open * reveal;
        // Rects reset every frame. A button missing from this frame stops taking clicks, and one
        // that can't be drawn, as with no ship, stays unclickable.
        courseButton = new int[4];
        autoButton = new int[4];
        pullButton = new int[4];

        // The hint shows only when nothing is chosen, the ship is at no place, and no place on
        // this road is known.
        if (selected == null && here == null
                && FarPlaces.of(road).stream().noneMatch(FarCourse::known)) {
            // Nothing known yet: only the hint.
            y += Ui.paragraph(graphics, road.text("map.empty"), x, y, w,
                    Ui.alpha(Ui.TEXT_DIM, open), 1) + 8;
        } else {
            Ui.text(graphics, Component.literal((selected == null
                            ? road.text("home")
                            : selected.name()).getString().toUpperCase(Locale.ROOT)),
                    x, y, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.35F), a), 2);
            y += 26;
            String key = selected == null ? "home" : selected.id();
            Ui.text(graphics, selected == null
                            ? road.text("about.home.kind")
                            : road.text("map.kind", road.text("tier." + selected.tier()),
                            FarHud.distance(road, selected.distance())),
                    x, y, Ui.alpha(Ui.TEXT_DIM, a), 1);
            y += 18;
            y += Ui.paragraph(graphics, road.text("about." + key), x, y, w,
                    Ui.alpha(Ui.TEXT, a), 1) + 8;
            graphics.fill(x, y, x + w, y + 1, Ui.alpha(Ui.SLATE, 0.5F * open));
            y += 8;
        }

        if (ship == null) {
            Ui.paragraph(graphics, road.text("map.view_only"), x, y, w,
                    Ui.alpha(Ui.TEXT_DIM, open), 1);
            // With no ship, no buttons are drawn, so the map is view-only.
            return;
        }
        // Players with infinite materials fly free; every check below passes for them.
        boolean free = minecraft.player != null && minecraft.player.hasInfiniteMaterials();

        // Compared by reference. A ship already at the chosen place gets the "at place" note
        // instead of a ledger.
        if (selected != null && selected != here && tier > 0) {
            FarTarget target = new FarTarget(road, here, selected, FarTarget.Mode.JUMP);
            float cost = FarDrive.fuel(target, tier);
            // While auto-pilot is on, its supply cost is added to the jump's price.
            int supply = FarDrive.supplyCost(target, tier)
                    + (FarCourse.auto() ? road.autoCost() : 0);
            int items = 0;
            for (FarRoad.Cost need : FarDrive.costs(target, tier)) items += need.count();
            int carrying = minecraft.player == null
                    ? 0 : minecraft.player.getInventory().countItem(road.supply().get());
            int owned = 0;
            // Owned is the inventory total over every option item of every cost. It is compared
            // against the summed count, not cost by cost.
            for (FarRoad.Cost need : FarDrive.costs(target, tier)) {
                for (Supplier<Item> option : need.items()) {
                    owned += minecraft.player == null
                            ? 0 : minecraft.player.getInventory().countItem(option.get());
                }
            }
            boolean equipped = selected.tier() <= tier;
            // The 0.001 slack absorbs float rounding, so 2.9999 fuel still covers a cost of 3.0.
            boolean fueled = free || ship.fuel() + 0.001F >= cost;
            // && binds tighter than ||, so this reads as free, or enough supply and enough spool
            // items together.
            boolean spooled = free || carrying >= supply && owned >= items;

            // The ledger, row by row — fuel, supply, spools and the way back.
            // A shortfall reads in red.
            int afford = Ui.TEXT;
            int short_ = Ui.RED;
            y += row(graphics, x, y, w, road.text("map.fuel"),
                    free ? road.text("map.free", Buckets.number(cost))
                            : road.text("map.of", Buckets.number(cost), Buckets.number(ship.fuel())),
                    fueled ? afford : short_, open) + 3;
            y += row(graphics, x, y, w, road.text("map.supply"),
                    free ? road.text("map.free", supply)
                            : road.text("map.of", supply, carrying),
                    free || carrying >= supply ? afford : short_, open) + 3;
            y += row(graphics, x, y, w, road.text("map.spools"),
                    free ? road.text("map.free", items)
                            : road.text("map.of", items, owned),
                    free || owned >= items ? afford : short_, open) + 3;

            // The way back is priced too, against the fuel left after the jump.
            float backCost = FarDrive.fuel(new FarTarget(road, selected, null, FarTarget.Mode.BACK), tier);
            // The return is priced from the fuel left after this jump. With 10 fuel, a jump cost
            // of 6 and a way back of 4: 10 - 6 + 0.001 >= 4, so it can return.
            boolean canReturn = free || ship.fuel() - cost + 0.001F >= backCost;
            y += row(graphics, x, y, w, road.text("map.back"),
                    road.text(canReturn ? "map.back_yes" : "map.back_no", Buckets.of(backCost)),
                    canReturn ? 0xFF000000 | road.tint() : short_, open) + 3;
            if (!canReturn) {
                y += Ui.paragraph(graphics, road.text("map.back_warn"), x, y + 2, w,
                        Ui.alpha(short_, 0.9F * open), 1) + 6;
            }

            // The course button stays disabled once this place is already the held course. Its
            // label then reads as set.
            boolean held = chosen.equals(FarCourse.selected());
            Component label = !equipped
                    ? road.text("map.too_far", road.text("tier." + selected.tier()))
                    : !fueled ? road.text("map.no_fuel")
                    : !spooled ? road.text("map.no_supply")
                    : held ? road.text("map.course_set") : road.text("map.set_course");
            y += 6;
            courseButton = button(graphics, view, x, y, w, 30, label,
                    equipped && fueled && spooled && !held, held ? 0xFF000000 | road.tint() : Ui.GOLD, open, elapsed);
            y += 36;

            autoButton = button(graphics, view, x, y, w, 22,
                    road.text(FarCourse.auto() ? "map.auto_on" : "map.auto_off", road.autoCost()), true,
                    FarCourse.auto() ? Ui.GOLD : Ui.SLATE, open, elapsed);
            y += 28;

            if (held && equipped) {
                boolean warm = FarCourse.visited(selected);
                y += Ui.paragraph(graphics,
                        road.text(FarCourse.auto() ? "map.then_auto" : warm ? "map.then_short" : "map.then",
                                ModKeys.name(ModKeys.SHIP_JUMP)),
                        x, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1) + 4;
            }
        } else if (tier <= 0 && here == null) {
            Ui.paragraph(graphics, road.text("map.need_drive"), x, y, w,
                    Ui.alpha(Ui.TEXT_DIM, open), 1);
        } else if (here != null) {
            Component note = road.text(FarCourse.threadLost() ? "map.at_place_lost" : "map.at_place",
                    ModKeys.name(ModKeys.SHIP_JUMP));
            Ui.paragraph(graphics, note, x, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1);
        }

        // The emergency pull home, offered whenever the ship is at a place.
        if (here != null) {
            int supply = minecraft.player == null ? 0
                    : minecraft.player.getInventory().countItem(road.supply().get());
            // The pull button shows its confirm label only while the first press is still within
            // three seconds.
            boolean sure = pullAt >= 0 && Util.getMillis() - pullAt < 3000L;
            // The pull block is anchored to the panel's bottom, not to the running y.
            int warnY = bottom - 78;
            graphics.fill(x, warnY - 8, x + w, warnY - 7, Ui.alpha(Ui.SLATE, 0.5F * open));
            Ui.paragraph(graphics, road.text(supply >= road.emergencyCost()
                    ? "map.pull_note" : "map.pull_note_hull", road.emergencyCost(), supply),
                    x, warnY, w, Ui.alpha(Ui.TEXT_DIM, open), 1);
            pullButton = button(graphics, view, x, bottom - 40, w, 26,
                    road.text(sure ? "map.pull_sure" : "map.pull"), true, Ui.RED, open, elapsed);
        }
    }

    /** One "label ... value" row; the value takes the given color. */
    private static int row(GuiGraphicsExtractor graphics, int x, int y, int width,
            Component label, Component value, int color, float open) {
        return Ui.pair(graphics, label, value, x, y, width,
                Ui.alpha(Ui.TEXT_DIM, open), Ui.alpha(color, open));
    }

    /** A button — fills and light-sweeps when it can be pressed, dims when it can't. */
    private static int[] button(GuiGraphicsExtractor graphics, Ui.View view, int x, int y,
            int width, int height, Component label, boolean enabled, int color, float open, float elapsed) {
        boolean hovered = enabled && view.mouseX() >= x && view.mouseY() >= y
                && view.mouseX() < x + width && view.mouseY() < y + height;
        graphics.fill(x, y, x + width, y + height,
                enabled ? Ui.alpha(color, (hovered ? 0.34F : 0.20F) * open)
                        : Ui.alpha(Ui.SLATE, 0.14F * open));
        int border = Ui.alpha(enabled ? color : Ui.SLATE, (enabled ? 0.9F : 0.5F) * open);
        graphics.fill(x, y, x + width, y + 1, border);
        graphics.fill(x, y + height - 1, x + width, y + height, border);
        graphics.fill(x, y, x + 1, y + height, border);
        graphics.fill(x + width - 1, y, x + width, y + height, border);
        if (hovered) {
            // The highlight crosses once every 1 / 0.6 ≈ 1.67 seconds. Its offset runs from 0 to
            // width - 24, so the 24-pixel streak stays inside the button.
            int sweep = x + Math.round(elapsed * 0.6F % 1.0F * (width - 24));
            graphics.fill(sweep, y, sweep + 24, y + 1, Ui.alpha(0xFFFFFFFF, 0.9F * open));
        }
        Ui.textCentered(graphics, label, x + width / 2, y + (height - 8) / 2,
                Ui.alpha(enabled ? Ui.mix(color, 0xFFFFFFFF, 0.5F) : Ui.TEXT_DIM, open), 1);
        // The layout is {x, y, width, height, enabled flag}. inside() and pointOf() read this
        // exact order.
        return new int[]{x, y, width, height, enabled ? 1 : 0};
    }

    private static boolean inside(int[] rect, Ui.View view) {
        // Length 5 marks a drawn button and rect[4] == 1 marks it enabled. Both are needed, so a
        // disabled button swallows nothing and the click falls through to super.
        return rect.length > 4 && rect[4] == 1
                && view.mouseX() >= rect[0] && view.mouseY() >= rect[1]
                && view.mouseX() < rect[0] + rect[2] && view.mouseY() < rect[1] + rect[3];
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean hasShiftDown) {
        Ui.View view = Ui.view(event.x(), event.y());
        // Place marks are checked before buttons, and the first mark registered wins where marks
        // overlap. The 18-pixel radius matches hovered(), so whatever lights up is what a click
        // picks.
        for (Spot spot : spots) {
            if (Math.hypot(view.mouseX() - spot.x(), view.mouseY() - spot.y()) < 18.0D) {
                choose(spot.id());
                return true;
            }
        }
        if (inside(courseButton, view)) { setCourse(); return true; }
        if (inside(autoButton, view)) { toggleAuto(); return true; }
        if (inside(pullButton, view)) { pull(); return true; }
        return super.mouseClicked(event, hasShiftDown);
    }

    /** Chooses a place; the panel fades in anew and a click sounds. */
    public void choose(String id) {
        // Choosing the place already chosen does nothing, so the fade-in doesn't restart.
        if (id.equals(chosen)) return;
        chosen = id;
        chosenAt = Util.getMillis();
        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.5F, 0.25F);
    }

    /** Sets the course to the chosen place and closes the map. */
    public void setCourse() {
        FarCourse.select(chosen);
        Ui.play(ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT), 1.2F, 0.6F);
        this.onClose();
    }

    /** Toggles auto-pilot; the click's pitch tells which way. */
    public void toggleAuto() {
        FarCourse.setAuto(!FarCourse.auto());
        Ui.play(SoundEvents.UI_BUTTON_CLICK, FarCourse.auto() ? 1.6F : 1.1F, 0.3F);
    }

    /** Emergency pull. Two clicks within three seconds: the first only asks. */
    public void pull() {
        long now = Util.getMillis();
        // A first press, or one after the three-second window lapses, only arms the pull and
        // sounds a warning.
        if (pullAt < 0 || now - pullAt >= 3000L) {
            pullAt = now;
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_PLING), 0.6F, 0.6F);
            return;
        }
        // Action 6: the emergency pull.
        Services.NETWORK.sendToServer(new FarActionPayload(6, "", 0));
        // The held course is dropped once the pull is sent.
        FarCourse.select(null);
        this.onClose();
    }

    /** The chosen place's id. */
    public String chosen() { return chosen; }

    /**
     * The center of a named button ("course", "auto", "pull") or place mark
     * this frame; {@code null} when it isn't shown.
     */
    public float @Nullable [] pointOf(String what) {
        // Names other than the three buttons fall through to the place marks.
        int[] rect = switch (what) {
            case "course" -> courseButton;
            case "auto" -> autoButton;
            case "pull" -> pullButton;
            default -> null;
        };
        if (rect != null) {
            // This gives the center even for a disabled button. Only a button that was never drawn
            // yields null.
            return rect.length > 4 && rect[2] > 0
                    ? new float[]{rect[0] + rect[2] / 2.0F, rect[1] + rect[3] / 2.0F} : null;
        }
        for (Spot spot : spots) {
            if (spot.id().equals(what)) return new float[]{spot.x(), spot.y()};
        }
        return null;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }
}

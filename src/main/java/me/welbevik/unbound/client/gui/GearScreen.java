/*
 * Shows a detail view for one gear item stack, with a turnable model on the left and a scrolling
 * column of stats, ability, tiers, lore and source on the right. The constructor sorts the stack
 * into weapon, armor or artifact and keeps the matching catalog entry and a tint for its world.
 * Each frame, extractRenderState advances the open or close timing and the idle or flick turn,
 * builds a Layout from the view size, then draws the header, model, view buttons and text column
 * in that order. The input handlers only change shared view state (yaw, pitch, zoom, spin,
 * scrollTarget, onPlayer, walking), and the next frame reads it. Closing starts a timed fade, and
 * only when that fade finishes does back() switch to the parent screen.
 */
package me.welbevik.unbound.client.gui;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Mastery;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearTooltip;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmorStandRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Detail screen for a piece of gear: a turnable model on the left, tinted by the item's world,
 * and a scrolling column on the right with its stats, ability or set tiers, lore and source.
 */
public class GearScreen extends Screen {
    /**
     * Seconds the eased open takes; the fade and slide, timed from openedAt, reach their resting
     * values after this long.
     */
    private static final float OPEN_SECONDS = 0.30F;
    /**
     * Seconds the close takes; once this much time has passed since leftAt, the frame calls back()
     * instead of drawing.
     */
    private static final float LEAVE_SECONDS = 0.20F;
    /**
     * Inner margin between the panel edge and its contents, used on all four sides by layout and
     * by the bottom hints.
     */
    private static final int PAD = 18;

    /**
     * Chooses which catalog field is set and which model and text paths run. Every switch over it
     * covers all three values.
     */
    private enum Kind { WEAPON, ARMOR, ARTIFACT }

    /**
     * World name to ARGB tint for the model backdrop and frame. A world not listed here falls back
     * to Ui.CYAN in the constructor.
     */
    private static final Map<String, Integer> TINTS = Map.ofEntries(Map.entry("moon", -6301441),
            Map.entry("mercury", -10374), Map.entry("venus", -4722614), Map.entry("mars", -26020),
            Map.entry("jupiter", -15222), Map.entry("saturn", -861030), Map.entry("uranus", -8394528),
            Map.entry("neptune", -9462529), Map.entry("facet", -3757825), Map.entry("hive", -19641),
            Map.entry("breath", -3109633), Map.entry("eye", -29489), Map.entry("forge", -12470),
            Map.entry("ash", -7352065), Map.entry("mycelium", -9445200), Map.entry("lament", -3557121));
    /**
     * Screen restored by back() when the close fade ends; it may be null and is passed to
     * setScreen as is.
     */
    private final @Nullable Screen parent;
    /**
     * Copied in the constructor, so later changes to the caller's stack do not change what this
     * screen shows.
     */
    private final ItemStack stack;
    private final Kind kind;
    /**
     * Exactly one of weapon, set and artifact is non-null, matching kind; each is dereferenced
     * only on its own kind's path or behind a null check.
     */
    private final GearCatalog.@Nullable Weapon weapon;
    private final GearCatalog.@Nullable ArmorSet set;
    private final GearCatalog.@Nullable Artifact artifact;
    /**
     * Set only for armor: the slot of the piece this stack is, used for the subtitle and the arrow
     * marker in the pieces list.
     */
    private final @Nullable EquipmentSlot piece;
    private final String world;
    /**
     * Resolved once from world in the constructor.
     */
    private final int tint;

    /**
     * Set by the field initialiser, so the open animation is timed from construction rather than
     * from init().
     */
    private final long openedAt = Util.getMillis();
    /**
     * init() can run more than once for the same screen, so this flag makes the opening sounds
     * play only the first time.
     */
    private boolean sounded;
    private long lastFrame;
    /**
     * -1 means the screen is not closing; onClose stores the time the close fade starts.
     */
    private long leftAt = -1L;

    /** degrees. */
    private float yaw = -28F;
    /**
     * Degrees of tilt. Dragging keeps it within -35..65, but pose() can set any value.
     */
    private float pitch = 12F;
    /**
     * Model size multiplier, kept within 0.7..1.8 by mouseScrolled.
     */
    private float zoom = 1F;
    /**
     * Flick speed in degrees per second, taken from the last drag step and decayed each frame.
     */
    private float spin;
    private boolean dragging;
    /** set once the model has been turned by hand; stops the idle turn. */
    private boolean touched;

    /** false: the armor on a stand. true: the armor on a copy of the player. */
    private boolean onPlayer;
    /** true: the player copy walks in place. */
    private boolean walking;
    /**
     * Created on first use by stand() and kept for the screen's life, so it is dressed only once.
     */
    private @Nullable ArmorStand stand;
    /** a client-only copy of the player wearing the set; it is never added to the world. */
    private @Nullable RemotePlayer figure;

    /**
     * Counts screen ticks; it stands in for the tick count of the shown entities, which are never
     * ticked by a world.
     */
    private int ticks;
    /**
     * scroll is the drawn offset and eases toward scrollTarget each frame; input moves only
     * scrollTarget, and drawText clamps it.
     */
    private float scroll, scrollTarget;
    /**
     * Column height measured at the end of drawText and used on the next frame for clamping and by
     * scrollTo; it is 0 before the first draw.
     */
    private int contentHeight;

    /**
     * Any item that is not a GearWeaponItem, GearArmorItem or ArtifactItem is rejected with
     * IllegalArgumentException, so every later kind switch sees one of the three.
     */
    public GearScreen(@Nullable Screen parent, ItemStack stack) {
        super(stack.getHoverName());
        this.parent = parent;
        this.stack = stack.copy();
        Item item = stack.getItem();
        if (item instanceof GearWeaponItem w) {
            kind = Kind.WEAPON; weapon = w.spec(); set = null; artifact = null; piece = null; world = w.spec().world();
        } else if (item instanceof GearArmorItem a) {
            kind = Kind.ARMOR; weapon = null; set = a.set(); artifact = null; piece = a.piece().slot(); world = a.set().world();
        } else if (item instanceof ArtifactItem t) {
            kind = Kind.ARTIFACT; weapon = null; set = null; artifact = t.spec(); piece = null; world = t.spec().world();
        } else {
            throw new IllegalArgumentException("not gear: " + stack);
        }
        tint = TINTS.getOrDefault(world, Ui.CYAN);
    }

    /**
     * Only plays the opening sounds; the layout is computed fresh on every frame and on every
     * input event instead of here.
     */
    @Override protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.1F, 0.55F);
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.4F, 0.35F);
        }
    }

    /**
     * Prefixes a short key into this screen's translation namespace.
     */
    private static String ui(String key) { return "gui.unbound.gear." + key; }

    @Override public void tick() {
        ticks++;
        // Feeds a walk speed of 0.75 while walking, or 0 otherwise, so the player copy's legs move
        // only in walk mode.
        if (figure != null) figure.walkAnimation.update(walking ? 0.75F : 0F, 0.4F, 1F);
    }

    /**
     * Built from the current view on every frame and in the mouse handlers, so hit tests use the
     * same boxes as drawing. Example with a 1000x600 view: panel 940x540 at (30,30), head bottom
     * 88, top 98, model width round(940*0.37)=348, text column x 418 and width 970-18-10-418=524.
     */
    private Layout layout(Ui.View v) {
        // The panel is at most 940x540, and leaves 20 and 16 pixels of margin on each side when
        // the view is smaller.
        int w = Math.min(v.width() - 40, 940), h = Math.min(v.height() - 32, 540);
        int x = (v.width() - w) / 2, y = (v.height() - h) / 2;
        Box panel = new Box(x, y, w, h);
        Box head = new Box(x + PAD, y + PAD - 4, w - PAD * 2, 44);
        int top = head.bottom() + 10;
        // The model takes the left of the panel, the text column the rest.
        int mw = Math.round(w * 0.37F);
        // Armor leaves 28 extra pixels under the model for its button row. In the 1000x600 example
        // the armor model height is 570-18-16-28-98=410.
        int mh = panel.bottom() - PAD - 16 - (kind == Kind.ARMOR ? 28 : 0) - top;
        Box model = new Box(x + PAD, top, mw, mh);
        List<Box> buttons = new ArrayList<>();
        if (kind == Kind.ARMOR) {
            // View toggles under the model: stand, player, walk.
            int bw = (mw - 12) / 3;
            for (int i = 0; i < 3; i++) buttons.add(new Box(model.x() + i * (bw + 6), model.bottom() + 6, bw, 20));
        }
        // The text column starts 22 pixels right of the model and stops 10 pixels short of the
        // padding, which leaves room for the scrollbar at right+8.
        int colL = model.right() + 22;
        Box text = new Box(colL, top, panel.right() - PAD - 10 - colL, panel.bottom() - PAD - 16 - top);
        return new Layout(panel, head, model, buttons, text);
    }

    /**
     * contains is half-open: a point on the right or bottom edge lies outside, so two boxes that
     * touch never both claim a point.
     */
    private record Box(int x, int y, int w, int h) {
        int right() { return x + w; }
        int bottom() { return y + h; }
        boolean contains(double px, double py) { return px >= x && py >= y && px < x + w && py < y + h; }
    }
    private record Layout(Box panel, Box head, Box model, java.util.List<Box> buttons, Box text) { }

    /**
     * Left empty; the dimmed backdrop is filled in extractRenderState instead, faded with the open
     * and close progress.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // Frame time in seconds, 0 on the first frame and capped at 0.1, so a stall does not jump
        // the turn or the hover easing.
        float dt = lastFrame == 0L ? 0F : Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        float age = (now - openedAt) / 1000F;
        float open = Ui.easeOut(age / OPEN_SECONDS);
        // Close progress from 0 to 1 after onClose; for example, 0.1 s into the close gives
        // 0.1/0.2 = 0.5.
        float leave = leftAt < 0L ? 0F : Mth.clamp((now - leftAt) / 1000F / LEAVE_SECONDS, 0F, 1F);
        // Returns before drawing, so the frame that switches screens draws nothing.
        if (leave >= 1F) { back(); return; }
        // Example: fully open (1) and halfway through the close (0.5) gives a fade of 0.5.
        float fade = open * (1F - leave);

        // Turns 16 degrees per second until the model is first turned by hand; after that only a
        // flick keeps it moving.
        if (!touched && !dragging) yaw += 16F * dt;
        else if (!dragging && Math.abs(spin) > 0.5F) {
            // A flick keeps turning and decays.
            yaw += spin * dt;
            // Decays by e^(-4·dt) each frame; at dt=0.05 spin is multiplied by about 0.82, and the
            // turn stops once |spin| falls to 0.5.
            spin *= (float)Math.exp(-4F * dt);
        }

        Ui.View v = Ui.begin(g, mouseX, mouseY);
        Layout lay = layout(v);
        g.fill(0, 0, v.width(), v.height(), Ui.alpha(0xB8020308, fade));
        // The panel starts 18 pixels low and eases up as it opens, then sinks up to 12 pixels
        // while closing. Every later draw is shifted by this amount, so hit tests that run while
        // drawing must subtract it.
        float slide = (1F - open) * 18F + leave * 12F;
        g.pose().translate(0F, slide);

        Box panel = lay.panel();
        DialogArt.panel(g, v, panel.x(), panel.y(), panel.w(), panel.h(), Ui.CYAN, fade, age);

        drawHeader(g, v, lay, fade);
        // slide is passed on because the model is placed through a pixel box that drawModel
        // offsets by hand.
        drawModel(g, v, lay, fade, age, slide, partialTick);
        drawButtons(g, v, lay, fade, dt, slide);
        drawText(g, v, lay, fade, age);

        // The close hint and the drag hint sit on the panel's bottom edge.
        Ui.textRight(g, Component.translatable(ui("close")), panel.right() - PAD - 10, panel.bottom() - PAD + 4, Ui.alpha(Ui.TEXT_FAINT, fade), 1);
        // Artifacts cannot be turned, so they show a different hint. The hint dims to 60% once the
        // model has been handled.
        Ui.text(g, Component.translatable(ui(kind == Kind.ARTIFACT ? "look" : "drag")), lay.model().x(), panel.bottom() - PAD + 4, Ui.alpha(Ui.TEXT_FAINT, fade * (touched ? 0.6F : 1F)), 1);

        Ui.end(g);
    }

    // -- header: the item, its name in its rarity's colour --------------------------------------

    private void drawHeader(GuiGraphicsExtractor g, Ui.View v, Layout lay, float fade) {
        // The item icon at 32 pixels, with the title and subtitle to its right; the title is drawn
        // at size 2 in the rarity colour.
        Box h = lay.head();
        Ui.item(g, stack, h.x(), h.y() + 2, 32);
        // TextColor holds RGB only, so the alpha byte is set here to make the colour opaque before
        // Ui.alpha applies the fade.
        int rarity = 0xFF000000 | rarityColor();
        Ui.text(g, getTitle(), h.x() + 44, h.y() + 2, Ui.alpha(rarity, fade), 2);
        Ui.text(g, subtitle(), h.x() + 44, h.y() + 24, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        // The rule under the header draws out as the screen opens.
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(g, v)) {
            int rule = h.bottom() + 4;
            // The rule grows from zero to the full inner panel width as the fade rises.
            float reach = (lay.panel().w() - PAD * 2) * Ui.easeOut(fade);
            brush.line(h.x(), rule, h.x() + reach, rule, 1F, Ui.alpha(Ui.CYAN, 0.35F * fade));
            // Marks where the text column starts.
            brush.dab(lay.text().x() - 10, rule, 3F, Ui.alpha(Ui.GOLD, fade));
        }
    }

    /**
     * Takes the colour from the styled hover name; a name with no colour gives white.
     */
    private int rarityColor() {
        TextColor c = stack.getStyledHoverName().getStyle().getColor();
        return c == null ? 0xFFFFFF : c.getValue();
    }

    /**
     * The planet name is the first argument in every kind; armor adds the piece name and artifacts
     * add their slot label.
     */
    private Component subtitle() {
        MutableComponent planet = Component.translatable(GearTooltip.key("world." + world));
        return switch (kind) {
            case WEAPON -> Component.translatable(ui("kind.weapon"), planet);
            case ARMOR -> Component.translatable(ui("kind.armor"), planet, Component.translatable(GearTooltip.key("piece." + pieceName(piece))));
            case ARTIFACT -> Component.translatable(ui("kind.artifact"), planet, GearTooltip.label("slot." + artifact.slot()));
        };
    }

    /**
     * HEAD, LEGS and FEET have their own names; null and every other slot, CHEST included, map to
     * "chestplate".
     */
    private static String pieceName(@Nullable EquipmentSlot slot) {
        if (slot == null) return "chestplate";
        return switch (slot) { case HEAD -> "helmet"; case LEGS -> "leggings"; case FEET -> "boots"; default -> "chestplate"; };
    }

    // -- the model ------------------------------------------------------------------------------

    private void drawModel(GuiGraphicsExtractor g, Ui.View v, Layout lay, float fade, float age, float slide, float partialTick) {
        // Draws in three steps: the tinted backdrop, the model for this kind, then a layer break
        // and the frame on top.
        Box m = lay.model();
        // The backdrop behind the model carries the world's colour.
        DialogArt.portraitBack(g, v, m.x(), m.y(), m.w(), m.h(), tint, fade, age);

        float scale = v.scale();
        // Entity drawing works in pixels, so the GUI box is scaled by the view scale, and slide is
        // added by hand to keep the model with the panel.
        int x1 = Math.round(m.x() * scale), y1 = Math.round((m.y() + slide) * scale);
        int x2 = Math.round(m.right() * scale), y2 = Math.round((m.bottom() + slide) * scale);
        // The half turn about Z comes first, then the pitch and yaw from the view state are
        // applied in degrees converted to radians.
        Quaternionf rot = new Quaternionf().rotateZ((float)Math.PI).rotateX(pitch * Mth.DEG_TO_RAD).rotateY(yaw * Mth.DEG_TO_RAD);

        // The model is skipped until the fade passes 0.35, and it drops out again the same way as
        // the close fade falls.
        if (fade > 0.35F) {
            switch (kind) {
                case WEAPON -> drawWeapon(g, x1, y1, x2, y2, rot);
                case ARMOR -> drawArmor(g, x1, y1, x2, y2, rot, partialTick);
                case ARTIFACT -> drawArtifact(g, m, fade, age);
            }
        }
        // The frame goes down after the model.
        Ui.layer(g);
        DialogArt.portraitFront(g, v, m.x(), m.y(), m.w(), m.h(), tint, fade, age);
    }

    /** weapons render as an item_display, so their transformation is a matrix written here:
     *  the model's offset, the tilt, then the grip point moved to the centre. */
    private static final Vector3f GRIP = new Vector3f(0.3125F, -0.3025F, 0F);
    /**
     * -π/4 radians, a 45-degree turn about Z, applied between the model offset and the grip
     * translation.
     */
    private static final float TILT = -0.7853982F;

    /**
     * Builds an item_display render state by hand and draws it through the GUI entity path.
     */
    private void drawWeapon(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, Quaternionf rot) {
        Minecraft mc = Minecraft.getInstance();
        GearCatalog.View geom = GearCatalog.view(weapon.id());
        // With no catalog geometry the model is sized as 24 units; a size below 8 is raised to 8,
        // so the divisor in the scale never gets close to 0.
        float size = geom == null ? 24F : Math.max(8F, geom.size());

        ItemDisplayEntityRenderState state = new ItemDisplayEntityRenderState();
        state.entityType = EntityTypes.ITEM_DISPLAY;
        // Fills the state's item from the stack with the NONE display context, so no hand or GUI
        // item transform is added on top of the matrix.
        mc.getItemModelResolver().updateForTopItem(state.item, stack, ItemDisplayContext.NONE, mc.level, mc.player, 0);

        Matrix4f display = new Matrix4f();
        // Geometry offsets are in sixteenths of a block, and x and y are negated while z is not.
        if (geom != null) display.translate(-geom.x() / 16F, -geom.y() / 16F, geom.z() / 16F);
        // Applied to the vertices right to left: the grip point moves to the origin, the model
        // tilts 45 degrees, then the geometry offset is added.
        display.rotateZ(TILT).translate(-GRIP.x(), -GRIP.y(), -GRIP.z());
        // Constant interpolators make the transformation the same on every frame; billboarding is
        // FIXED, so the rotation comes only from rot.
        state.renderState = new Display.RenderState(
            Display.GenericInterpolator.constant(new Transformation(display)),
            Display.BillboardConstraints.FIXED, -1, Display.FloatInterpolator.constant(0F), Display.FloatInterpolator.constant(0F), -1);

        // The scale fits the smaller side of the box. Example: a 300x400 pixel box with zoom 1 and
        // size 24 gives 300*0.74/(24/16) = 148.
        g.entity(state, Math.min(x2 - x1, y2 - y1) * 0.74F * zoom / (size / 16F), new Vector3f(), rot, null, x1, y1, x2, y2);
    }

    /** the height the armor figure is scaled against. */
    private static final float FIGURE = 2.3F;
    /** negative ids, so the shown entities cannot clash with the world's own. */
    private static final int SHOWN_STAND = -7301, SHOWN_FIGURE = -7302;

    /**
     * Shows either the stand or the player copy; it draws nothing until a level (and for the copy,
     * a player) exists to build them from.
     */
    private void drawArmor(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, Quaternionf rot, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LivingEntity who = onPlayer ? figure() : stand();
        if (who == null) return;
        // The entity is not in the world, so its tick count comes from the screen's own ticks.
        who.tickCount = ticks;

        // A fresh render state is taken from the entity each frame and then edited, so these edits
        // never touch the entity itself.
        EntityRenderer<? super LivingEntity, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(who);
        EntityRenderState state = renderer.createRenderState(who, partialTick);
        // Clearing the shadow, outline, name tag and score text leaves only the body and its armor
        // in the frame.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        state.nameTag = null;
        if (state instanceof AvatarRenderState avatar) avatar.scoreText = null;
        if (state instanceof LivingEntityRenderState living) {
            // The body faces the camera and the head looks straight ahead.
            living.bodyRot = 180F;
            living.yRot = 0F;
            living.xRot = 0F;
            // Undo the entity's own scale so every figure draws at the same size.
            living.boundingBoxWidth /= living.scale;
            // The boxes are divided before scale is reset to 1, because both divisions need the
            // entity's own scale.
            living.boundingBoxHeight /= living.scale;
            living.scale = 1F;
        }
        // Arms are turned on so the chestplate's sleeves are visible on the stand.
        if (state instanceof ArmorStandRenderState stand) {
            stand.showArms = true;
            stand.wiggle = 100F;
        }

        // Rotating a point 1.05 above the feet and negating it moves that height to the centre, so
        // the figure turns about its middle and not its feet.
        Vector3f offset = rot.transform(new Vector3f(0F, 1.05F, 0F)).negate();
        // Width may count up to 1.6 times, so a narrow box still limits the size. Example: 300x400
        // pixels at zoom 1 gives min(480,400)*0.86 = 344, and then 344/2.3 ≈ 150 as the scale.
        float size = Math.min((x2 - x1) * 1.6F, y2 - y1) * 0.86F * zoom;
        g.entity(state, size / FIGURE, offset, rot, null, x1, y1, x2, y2);
    }

    /**
     * Returns null while there is no level; the stand is built and dressed on the first call that
     * has one.
     */
    private @Nullable ArmorStand stand() {
        Minecraft mc = Minecraft.getInstance();
        if (stand == null && mc.level != null) {
            stand = new ArmorStand(EntityTypes.ARMOR_STAND, mc.level);
            stand.setId(SHOWN_STAND);
            dress(stand);
        }
        return stand;
    }

    private @Nullable RemotePlayer figure() {
        Minecraft mc = Minecraft.getInstance();
        // Needs both a level and the local player, because the copy is built from that player's
        // game profile.
        if (figure == null && mc.level != null && mc.player != null) {
            figure = new RemotePlayer(mc.level, mc.player.getGameProfile());
            figure.setId(SHOWN_FIGURE);
            figure.setSilent(true);
            dress(figure);
        }
        return figure;
    }

    /**
     * Puts a new stack of each catalog piece into its slot; the parameter is used for both the
     * stand and the player copy.
     */
    private void dress(LivingEntity stand) {
        for (GearCatalog.Piece part : set.pieces().values()) {
            // Each piece id is resolved through the item registry under this mod's namespace.
            Item worn = BuiltInRegistries.ITEM.getValue(ModCommon.id(part.id()));
            stand.setItemSlot(part.slot(), new ItemStack(worn));
        }
    }

    /**
     * Artifacts are drawn as a flat 16x16 texture in place of a model, and yaw and pitch have no
     * effect on them.
     */
    private void drawArtifact(GuiGraphicsExtractor g, Box m, float fade, float age) {
        // Integer factor only, so the sheet stays crisp rather than interpolated to mush.
        int d = Math.max(64, Math.round(Math.min(m.w(), m.h()) * 0.6F * zoom / 16F) * 16);
        // Centred in the box, raised 10 pixels, and bobbing up to 4 pixels either way with
        // sin(age*1.6).
        int x = m.x() + (m.w() - d) / 2, y = m.y() + (m.h() - d) / 2 - 10 + Math.round(Mth.sin(age * 1.6F) * 4F);
        Identifier sheet = ModCommon.id("textures/item/gear/" + artifact.id() + ".png");
        // The whole 16x16 texture is stretched to d×d; for example, a 348x410 box at zoom 1 gives
        // round(348*0.6/16)*16 = 208.
        g.blit(RenderPipelines.GUI_TEXTURED, sheet, x, y, 0F, 0F, d, d, 16, 16, 16, 16, Ui.alpha(0xFFFFFFFF, fade));
    }

    /**
     * -1 means no button is hovered. The hover sound plays once each time the hover moves onto a
     * new button.
     */
    private int hoveredButton = -1;
    /** hover progress of each view button, eased toward 0 or 1. */
    private final float[] buttonHover = new float[3];
    /**
     * Hover is tested here rather than in an event handler, so it follows the slid panel and the
     * button's enabled state.
     */
    private void drawButtons(GuiGraphicsExtractor g, Ui.View v, Layout lay, float fade, float dt, float slide) {
        java.util.List<Box> buttons = lay.buttons();
        if (buttons.isEmpty()) return;
        int hover = -1;
        // The mouse y is moved back by slide because the pose translation has shifted the buttons.
        // A disabled button never counts as hovered.
        for (int i = 0; i < buttons.size(); i++) if (buttons.get(i).contains(v.mouseX(), v.mouseY() - slide) && enabled(i)) hover = i;
        if (hover != hoveredButton) {
            hoveredButton = hover;
            if (hover >= 0) Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.8F, 0.18F);
        }
        String[] keys = {"view.stand", "view.player", "view.walk"};
        for (int i = 0; i < buttons.size(); i++) {
            // Eases at 8 per second, so the hover glow takes 0.125 s to go fully on or off.
            buttonHover[i] = Mth.approach(buttonHover[i], i == hoveredButton ? 1F : 0F, dt * 8F);
            // Walk lights up only in player view, because walking stays true when the view
            // switches back to the stand.
            boolean on = i == 0 ? !onPlayer : i == 1 ? onPlayer : walking && onPlayer;
            // A disabled button is drawn dimmed.
            float live = fade * (enabled(i) ? 1F : 0.4F);
            Box b = buttons.get(i);
            // Selected buttons get a fixed cyan wash; the others blend in cyan in proportion to
            // their hover progress.
            int body = on ? Ui.mix(0xE00A0D1C, Ui.CYAN, 0.25F) : Ui.mix(0xC00A0D1C, Ui.CYAN, 0.12F * buttonHover[i]);
            int edge = on ? Ui.CYAN : Ui.mix(0xFF2E3658, Ui.CYAN, 0.3F + buttonHover[i] * 0.5F);
            DialogArt.plate(g, b.x(), b.y(), b.w(), b.h(), Ui.alpha(body, live), Ui.alpha(edge, live));
            Ui.textCentered(g, Component.translatable(ui(keys[i])), b.x() + b.w() / 2, b.y() + 6, Ui.alpha(on ? 0xFFFFFFFF : Ui.TEXT_DIM, live), 1);
        }
    }

    /** walking only applies to the player figure. */
    private boolean enabled(int button) { return button != 2 || onPlayer; }

    // -- the reading column ---------------------------------------------------------------------

    private final class Column {
        /**
         * A downward writing cursor for the text column: each method draws at y and then moves y
         * past what it drew, and the fade is applied to every colour it uses.
         */
        private final GuiGraphicsExtractor g;
        private final Ui.View v;
        private final int x, w;
        private final float fade;
        /**
         * The only mutable state: after the writers have run, it is the first free row below the
         * content.
         */
        int y;

        Column(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, float fade) {
            this.g = g; this.v = v; this.x = x; this.y = y; this.w = w; this.fade = fade;
        }

        /**
         * Adds 8 pixels above and a 16-pixel row for the title; a cyan line runs from 8 pixels
         * past the title to the column's right edge.
         */
        void section(Component title) {
            y += 8;
            Ui.text(g, title, x, y, Ui.alpha(Ui.GOLD, fade), 1);
            int end = x + Ui.width(title, 1) + 8;
            try (ConsoleArt.Brush brush = new ConsoleArt.Brush(g, v)) {
                brush.line(end, y + 4, x + w, y + 4, 1F, Ui.alpha(Ui.CYAN, 0.3F * fade));
                brush.dab(end, y + 4, 2.5F, Ui.alpha(Ui.CYAN, fade));
            }
            y += 16;
        }

        void text(Component text, int argb) { text(text, argb, 0); }
        void text(Component text, int argb, int inset) {
            // Moves y down by the height Ui.paragraph returns, so wrapped text pushes the next
            // line down.
            y += Ui.paragraph(g, text, x + inset, y, w - inset, Ui.alpha(argb, fade), 1);
        }

        /** a line of text with a marker in front of it: a strength, a flaw, a reached tier. */
        void marked(String marker, int markColor, Component text, int textColor) {
            // The marker sits in a 12-pixel gutter and the text is indented by that amount, so
            // wrapped lines stay clear of the marker.
            Ui.text(g, Component.literal(marker), x, y, Ui.alpha(markColor, fade), 1);
            text(text, textColor, 12);
        }

        void gap(int px) { y += px; }

        /** stats as chips on one line; wraps when the line is full. */
        void chips(List<Component> items, int inkArgb) {
            // Each chip is its text width plus 14 pixels, with a 6-pixel gap between chips.
            int cx = x;
            for (Component c : items) {
                int cw = Ui.width(c, 1) + 14;
                // The cx > x test puts the first chip of a row in place even when it is wider than
                // the column, so an oversized chip can never loop.
                if (cx > x && cx + cw > x + w) { cx = x; y += 20; }
                DialogArt.plate(g, cx, y, cw, 16, Ui.alpha(0xE00A0D1C, fade), Ui.alpha(Ui.mix(0xFF2E3658, inkArgb, 0.5F), fade));
                Ui.text(g, c, cx + 7, y + 4, Ui.alpha(inkArgb, fade), 1);
                cx += cw + 6;
            }
            // Leaves 22 pixels below the last row.
            y += 22;
        }

        /**
         * Draws a 10-pixel bar with its label to the right, then moves down 16 pixels.
         */
        void bar(float ratio, Component label, int color) {
            int lw = Ui.width(label, 1);
            // The bar leaves room for the label but is never narrower than 40 pixels.
            int bw = Math.max(40, w - lw - 12);
            DialogArt.plate(g, x, y, bw, 10, Ui.alpha(0xE00A0D1C, fade), Ui.alpha(0xFF2E3658, fade));
            // The fill covers the inner width bw-4, with the ratio clamped to 0..1; for example,
            // bw 200 and ratio 0.5 gives 98 pixels.
            int fill = Math.round((bw - 4) * Mth.clamp(ratio, 0F, 1F));
            if (fill > 0) g.fill(x + 2, y + 3, x + 2 + fill, y + 7, Ui.alpha(color, fade));
            Ui.text(g, label, x + bw + 8, y + 1, Ui.alpha(Ui.TEXT_DIM, fade), 1);
            y += 16;
        }
    }

    /**
     * Writes the text column for this kind, followed by the shared lore and source, inside a clip;
     * it then measures the content and draws a scrollbar when the content is taller than the box.
     */
    private void drawText(GuiGraphicsExtractor g, Ui.View v, Layout lay, float fade, float age) {
        Box tb = lay.text();
        // Uses last frame's contentHeight. Example: 600 of content in a 438-pixel box allows
        // scrolling from 0 to 162.
        scrollTarget = Mth.clamp(scrollTarget, 0, Math.max(0, contentHeight - tb.h()));
        // Moves 30% of the remaining distance each frame.
        scroll = Mth.lerp(0.3F, scroll, scrollTarget);

        // The text starts 0.05 s after the screen and eases in over 0.3 s. It also slides in from
        // 10 pixels to the right of the column.
        float text = Ui.easeOut((age - 0.05F) / 0.30F);
        // The clip is 4 pixels wider on each side and 2 pixels taller at the top than the text
        // box.
        Clip.push(g, tb.x() - 4, tb.y() - 2, tb.right() + 4, tb.bottom());
        int top = Math.round(tb.y() - scroll);
        Column c = new Column(g, v, tb.x() + Math.round((1F - text) * 10F), top, tb.w(), fade * text);

        switch (kind) {
            case WEAPON -> weaponText(c);
            case ARMOR -> armorText(c);
            case ARTIFACT -> artifactText(c);
        }
        // Lore and source follow the kind's own sections for all three kinds.
        lore(c);

        // Content height is the cursor's distance from the scrolled top, plus 6 pixels of bottom
        // margin.
        contentHeight = c.y - top + 6;
        Clip.pop(g);

        if (contentHeight > tb.h()) {
            // The thumb length is the visible share and its position is the scrolled share.
            // Example: 438/600 ≈ 0.73 long, and scroll 100 puts it at 100/600 ≈ 0.17.
            float ratio = (float)tb.h() / contentHeight;
            float offset = scroll / contentHeight;
            try (ConsoleArt.Brush brush = new ConsoleArt.Brush(g, v)) {
                brush.line(tb.right() + 8, tb.y(), tb.right() + 8, tb.bottom(), 1F, Ui.alpha(0xFF2E3658, fade));
                brush.line(tb.right() + 8, tb.y() + offset * tb.h(), tb.right() + 8, tb.y() + (offset + ratio) * tb.h(), 2F, Ui.alpha(Ui.CYAN, fade));
            }
        }
    }

    private static MutableComponent literal(String s) { return Component.literal(s); }

    /**
     * Writes the role line, the stat chips, the ability with its trigger and cooldown, and the
     * mastery progress with every level step.
     */
    private void weaponText(Column c) {
        GearCatalog.Weapon w = weapon;
        c.text(Component.literal(GearTooltip.filled(GearTooltip.key(w.id() + ".role"), Params.EMPTY)), Ui.CYAN);
        c.gap(6);

        List<Component> stats = new ArrayList<>();
        stats.add(Component.translatable(ui("stat.damage"), GearTooltip.number(w.damage())));
        stats.add(Component.translatable(ui("stat.speed"), GearTooltip.number(w.speed())));
        for (GearCatalog.Bonus bonus : w.bonuses()) stats.add(bonus(bonus));
        // The shield stat chip appears only when the weapon disables blocking at all.
        if (w.disableBlocking() > 0F) stats.add(Component.translatable(ui("stat.shield"), GearTooltip.number(w.disableBlocking())));
        stats.add(Component.translatable(ui("stat.durability"), w.durability()));
        c.chips(stats, Ui.TEXT);

        Mastery mastery = Weapons.mastery(stack);
        // The ability parameters and cooldown come from the catalog entry for the stack's current
        // mastery level.
        GearCatalog.Level current = w.level(mastery.level());
        // A use trigger wins. Otherwise a chance below 1 is shown as a percentage (0.25 shows 25),
        // and any other value reads as a plain hit trigger.
        Component trigger = w.ability().onUse() ? GearTooltip.label("trigger.use", Component.keybind("key.use"))
            : w.ability().chance() < 1F ? GearTooltip.label("trigger.hit_chance", GearTooltip.number(w.ability().chance() * 100F))
            : GearTooltip.label("trigger.hit");
        c.section(Component.translatable(ui("ability"), trigger));
        c.text(Component.translatable(GearTooltip.key(w.id() + ".ability")), Ui.GOLD);
        c.gap(2);
        c.text(Component.literal(GearTooltip.filled(GearTooltip.key(w.id() + ".ability.desc"), current.params())), Ui.TEXT);
        c.gap(2);
        // The cooldown is stored in ticks and shown in seconds at 20 ticks per second, so 100
        // ticks shows 5.
        Component cooldown = GearTooltip.label("cooldown", GearTooltip.number(current.cooldown() / 20D));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getCooldowns().isOnCooldown(stack)) {
            // The remaining share times the cooldown length in seconds, rounded up to a tenth; for
            // example, 2.34 s shows 2.4.
            float remaining = mc.player.getCooldowns().getCooldownPercent(stack, 0F) * current.cooldown() / 20F;
            cooldown = cooldown.copy().append(Component.translatable(ui("charging"), GearTooltip.number(Math.ceil(remaining * 10D) / 10D)));
        }
        c.text(cooldown, Ui.TEXT_DIM);

        c.section(Component.translatable(ui("mastery")));
        // At or above the top level only the totals are shown; below it, a progress bar toward the
        // next level.
        if (mastery.level() >= w.maxLevel()) {
            c.text(Component.translatable(ui("mastery.max"), mastery.level(), mastery.xp()), Ui.TEXT);
        } else {
            // Progress runs between the two level thresholds. Example: xp 150 between 100 and 200
            // gives 0.5, and Math.max(1, …) keeps equal thresholds from dividing by zero.
            int done = w.level(mastery.level()).xp(), next = w.level(mastery.level() + 1).xp();
            c.text(Component.translatable(ui("mastery.level"), mastery.level(), w.maxLevel()), Ui.TEXT);
            c.gap(3);
            c.bar((float)(mastery.xp() - done) / Math.max(1, next - done),
                Component.translatable(ui("mastery.xp"), mastery.xp(), next), Ui.CYAN);
        }
        c.gap(2);
        // Steps start at level 2. Reached levels get a gold tick, the next level a cyan arrow, and
        // later levels a faint dot.
        for (int level = 2; level <= w.maxLevel(); level++) {
            Component line = Component.translatable(ui("mastery.step"), level, w.level(level).xp(),
                Component.literal(GearTooltip.filled(GearTooltip.key(w.id() + ".level." + level), Params.EMPTY)));
            if (level <= mastery.level()) c.marked("✔", Ui.GOLD, line, Ui.TEXT);
            else if (level == mastery.level() + 1) c.marked("➤", Ui.CYAN, line, Ui.CYAN);
            else c.marked("·", Ui.TEXT_FAINT, line, Ui.TEXT_FAINT);
            c.gap(2);
        }
        c.text(Component.translatable(ui("mastery.how")), Ui.TEXT_FAINT);
    }

    /**
     * Writes the set count with its strength and flaw, each piece with its bonuses, and every tier
     * marked by whether the worn count reaches it.
     */
    private void armorText(Column c) {
        GearCatalog.ArmorSet s = set;
        int worn = worn();
        // Gold once every piece of the set is worn.
        c.text(Component.translatable(ui("set"), Component.translatable(GearTooltip.key("set." + s.id())), worn, s.pieces().size()),
            worn >= s.pieces().size() ? Ui.GOLD : Ui.TEXT);
        c.gap(4);
        c.marked("+", Ui.CYAN, Component.translatable(ui("strength"), Component.literal(GearTooltip.filled(GearTooltip.key("set." + s.id() + ".role"), Params.EMPTY))), Ui.CYAN);
        c.gap(2);
        c.marked("−", Ui.RED, Component.translatable(ui("flaw"), Component.literal(GearTooltip.filled(GearTooltip.key("set." + s.id() + ".flaw"), Params.EMPTY))), Ui.RED);

        c.section(Component.translatable(ui("pieces")));
        Minecraft mc = Minecraft.getInstance();
        // Listed head to feet in a fixed order; slots the set has no piece for are skipped.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            GearCatalog.Piece part = s.pieces().get(slot);
            if (part == null) continue;
            // Worn means the player's slot holds a gear armor piece with this exact piece id.
            boolean on = mc.player != null && mc.player.getItemBySlot(slot).getItem() instanceof GearArmorItem a && a.piece().id().equals(part.id());
            Item item = BuiltInRegistries.ITEM.getValue(ModCommon.id(part.id()));
            Component line = Component.translatable(ui("piece"), Component.translatable(item.getDescriptionId()), part.defense(), GearTooltip.number(part.toughness()));
            if (on) line = line.copy().append(Component.translatable(ui("piece.worn")));
            // For this screen's own piece the arrow wins over the tick, but gold (worn) wins over
            // cyan for the colour; the piece's text is always white.
            c.marked(slot == piece ? "➤" : on ? "✔" : "·", on ? Ui.GOLD : slot == piece ? Ui.CYAN : Ui.TEXT_FAINT, line,
                slot == piece ? 0xFFFFFFFF : Ui.TEXT);
            // Bonuses are indented under their piece and shown in red when they are flaws.
            for (GearCatalog.Bonus bonus : part.bonuses()) c.text(bonus(bonus), bonus.flaw() ? Ui.RED : Ui.TEXT_DIM, 12);
            c.gap(2);
        }

        c.section(Component.translatable(ui("tiers")));
        for (GearCatalog.Tier tier : s.tiers()) {
            // A tier counts as reached when the number of worn set pieces is at least its count,
            // so lower tiers stay lit once higher ones are.
            boolean reached = worn >= tier.count();
            Component line = Component.literal(GearTooltip.filled(GearTooltip.key("set." + s.id() + ".tier." + tier.count()),
                GearTooltip.params(tier.perks(), tier.bonuses())));
            c.marked("" + tier.count(), reached ? Ui.GOLD : Ui.TEXT_FAINT, line, reached ? Ui.TEXT : Ui.TEXT_DIM);
            c.gap(3);
        }
    }

    /**
     * Writes the effect text, the stat chips when there are any bonuses, and the slot; a red
     * notice follows when no artifact-slot service is present.
     */
    private void artifactText(Column c) {
        GearCatalog.Artifact a = artifact;
        c.section(Component.translatable(ui("effect")));
        // Effect text is filled from the artifact's perks and bonuses, the same way armor tiers
        // are.
        c.text(Component.literal(GearTooltip.filled(GearTooltip.key(a.id() + ".effect"), GearTooltip.params(a.perks(), a.bonuses()))), Ui.TEXT);
        if (!a.bonuses().isEmpty()) {
            c.gap(4);
            List<Component> stats = new ArrayList<>();
            for (GearCatalog.Bonus bonus : a.bonuses()) stats.add(bonus(bonus));
            c.chips(stats, Ui.TEXT);
        }
        c.section(Component.translatable(ui("slot")));
        // The slot line takes the name of the artifact-slot service as its argument.
        c.text(Component.translatable(ui("slot." + a.slot()), Services.ARTIFACTS.name()), Ui.CYAN);
        if (!Services.ARTIFACTS.present()) {
            c.gap(2);
            c.text(Component.literal(GearTooltip.withSlotMod(GearTooltip.key("needs_trinkets"))), Ui.RED);
        }
    }

    /**
     * The lore key is the item's own key when it has a translation, otherwise the set's for armor.
     * If neither exists, no lore section is drawn.
     */
    private void lore(Column c) {
        String own = stack.getItem().getDescriptionId() + ".lore";
        String key = Language.getInstance().has(own) ? own : set != null ? GearTooltip.key("set." + set.id() + ".lore") : own;
        if (Language.getInstance().has(key)) {
            c.section(Component.translatable(ui("lore")));
            // One lore entry can hold several paragraphs split on '|'; each is trimmed, set in
            // italics and followed by a 4-pixel gap.
            for (String raw : Language.getInstance().getOrDefault(key).split("\\|")) {
                c.text(Component.literal(raw.trim()).copy().withStyle(ChatFormatting.ITALIC), Ui.TEXT_DIM);
                c.gap(4);
            }
        }
        // Armor looks up the source under its set; weapons and artifacts use their own id.
        String where = GearTooltip.key((set != null ? "set." + set.id() : id()) + ".source");
        if (Language.getInstance().has(where)) {
            c.section(Component.translatable(ui("source")));
            c.text(Component.translatable(where), Ui.TEXT_DIM);
        }
    }

    /**
     * Armor returns the set id, because lore and source are kept per set.
     */
    private String id() {
        return switch (kind) { case WEAPON -> weapon.id(); case ARMOR -> set.id(); case ARTIFACT -> artifact.id(); };
    }

    /**
     * An attribute missing from the registry falls back to its raw id as the name.
     */
    private static Component bonus(GearCatalog.Bonus bonus) {
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.getValue(Identifier.parse(bonus.attribute()));
        MutableComponent name = attribute == null ? literal(bonus.attribute()) : Component.translatable(attribute.getDescriptionId());
        // Every operation other than add_value is shown as a percentage: an amount of 0.15 reads
        // "+15%".
        boolean percent = !bonus.operation().equals("add_value");
        double shown = percent ? bonus.amount() * 100D : bonus.amount();
        // The sign is written separately and the number as its absolute value, so a negative
        // amount shows a minus sign and never two signs.
        String sign = shown >= 0 ? "+" : "−";
        return literal(sign + GearTooltip.number(Math.abs(shown)) + (percent ? "%" : "") + " ").append(name);
    }

    /**
     * Counts the player's worn head, chest, legs and feet pieces that belong to this set; with no
     * player the count is 0.
     */
    private int worn() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        int have = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (mc.player.getItemBySlot(slot).getItem() instanceof GearArmorItem a && a.set().id().equals(set.id())) have++;
        return have;
    }

    // -- input ---------------------------------------------------------------------------------

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button hits are tested before model drags, and with any mouse button; a press on a
        // disabled button falls through.
        Ui.View v = Ui.view(event.x(), event.y());
        Layout lay = layout(v);
        List<Box> buttons = lay.buttons();
        for (int i = 0; i < buttons.size(); i++) if (buttons.get(i).contains(v.mouseX(), v.mouseY()) && enabled(i)) { press(i); return true; }
        // Only mouse button index 1 over the model starts a drag.
        if (event.button() == 1 && lay.model().contains(v.mouseX(), v.mouseY())) {
            // Marks the model as touched, which stops the idle turn, and clears any flick so it
            // does not carry into the new drag.
            dragging = true; touched = true; spin = 0F;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Buttons 0 and 1 choose the stand or player view; any other index toggles walking.
     */
    private void press(int i) {
        switch (i) {
            case 0 -> onPlayer = false;
            case 1 -> onPlayer = true;
            default -> walking = !walking;
        }
        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.5F, 0.25F);
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging) {
            // Drag distances are divided by the UI scale so the turn rate per on-screen pixel
            // stays the same across scales.
            float scale = Ui.scale();
            // Horizontal drag turns, vertical drag tilts; the last drag speed becomes the flick.
            yaw += (float)dragX / scale * 0.9F;
            // Example: dragY 10 at scale 2 adds 2.5 degrees of tilt.
            pitch = Mth.clamp(pitch + (float)dragY / scale * 0.5F, -35F, 65F);
            // Spin is the last step's yaw change times 30; dragX 10 at scale 2 gives 4.5 degrees
            // of turn and a spin of 135 degrees per second, within ±360.
            spin = Mth.clamp((float)dragX / scale * 0.9F * 30F, -360F, 360F);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        // Only the drag button ends the drag; the flick from the last step then carries on.
        if (dragging && event.button() == 1) { dragging = false; return true; }
        return super.mouseReleased(event);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the model zooms: you are looking at it. Anywhere else it reads the text.
        Ui.View v = Ui.view(mouseX, mouseY);
        // Each notch scales the zoom by 12%, so one notch up from 1 gives 1.12.
        if (layout(v).model().contains(v.mouseX(), v.mouseY())) zoom = Mth.clamp(zoom * (1F + (float)scrollY * 0.12F), 0.7F, 1.8F);
        else scrollTarget -= (float)scrollY * 12F * 3F;
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // The gear key is swallowed here rather than passed on.
        if (ModKeys.GEAR.matches(event)) return true;
        // A/Left and D/Right turn the model, S/Down and W/Up scroll the text.
        switch (event.key()) {
            // Turning by key marks the model as touched, like a drag does.
            case 4, 80 -> turn(-30F);
            case 7, 79 -> turn(30F);
            // Moves the target by 36 pixels, the same as one scroll notch; drawText clamps it.
            case 22, 81 -> scrollTarget += 36F;
            case 26, 82 -> scrollTarget -= 36F;
            default -> { return super.keyPressed(event); }
        }
        return true;
    }
    private void turn(float degrees) { touched = true; yaw += degrees; }

    /**
     * Starts the close fade instead of closing at once. Later calls during the fade are ignored,
     * and the switch to the parent happens in extractRenderState.
     */
    @Override public void onClose() {
        if (leftAt < 0L) {
            leftAt = Util.getMillis();
            Ui.play(SoundEvents.BOOK_PAGE_TURN, 0.8F, 0.4F);
        }
    }

    /**
     * Restores the parent screen.
     */
    private void back() { Minecraft.getInstance().gui.setScreen(parent); }

    /**
     * The screen does not pause the game while it is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // -- direct control ------------------------------------------------------------------------

    /** a one-line summary of the screen's state. */
    public String describe() {
        // Contains the item's registry key, the kind, the view toggles, the rounded angles, the
        // zoom, and scroll over content height.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
            + " kind=" + kind + " onPlayer=" + onPlayer + " walking=" + walking
            + " yaw=" + Math.round(yaw) + " pitch=" + Math.round(pitch)
            + " zoom=" + zoom + " scroll=" + Math.round(scroll) + "/" + contentHeight;
    }

    /** sets the view toggles directly. */
    public void view(boolean onPlayer, boolean walking) { this.onPlayer = onPlayer; this.walking = walking; }

    /** sets the model's angles directly. */
    public void pose(float yaw, float pitch) { touched = true; spin = 0F; this.yaw = yaw; this.pitch = pitch; }

    /**
     * Scales by the whole content height; drawText then clamps the target. Example: 0.5 of 600
     * asks for 300, which becomes 162 in a 438-pixel box.
     */
    public void scrollTo(float fraction) { scrollTarget = Math.max(0, contentHeight) * Mth.clamp(fraction, 0F, 1F); }
}

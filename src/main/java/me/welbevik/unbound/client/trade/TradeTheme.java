package me.welbevik.unbound.client.trade;

import java.lang.ref.WeakReference;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.DialogScreen;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.natives.NativeSpecies;
import me.welbevik.unbound.registry.ModVillagers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.phys.EntityHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Themes the merchant screen when it was opened on a native creature (looked
 * at or last spoken to) or on a villager with one of this mod's professions.
 * Sprites are swapped for the mod's trade sprites, and the emblem becomes the
 * species disc or the profession badge.
 */
public final class TradeTheme {
    public  static final int TITLE       = 0xFFF0C868;
    public  static final int LABEL       = 0xFF8C96C0;
    public  static final int LEVEL_Y     = 16;
    public  static final int BAR_DROP    = 1;
    public  static final int BAR_W       = 72;

    private static final int CENTER = 187, LEFT = 110, RIGHT = 270, GAP = 5;

    /**
     * Held weakly so a closed screen can still be collected. Once it is, themed(o) holds only for
     * null and active() is false.
     */
    private static WeakReference<Screen> themed = new WeakReference<>(null);
    private static @Nullable ResourceKey<VillagerProfession> profession;
    private static @Nullable NativeSpecies species;

    private TradeTheme() {}

    public record LevelRow(int labelX, int barX) {}

    /** Records the trader behind a freshly opened merchant screen, if it is one of ours. */
    public static void opened(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // All three fields are reset before anything else, so a screen opened on an unrelated
        // trader never keeps the previous theme.
        profession = null;
        species = null;
        themed = new WeakReference<>(null);
        // A native creature under the crosshair wins over the one last spoken to. A creature of
        // either kind always takes precedence over a villager.
        NativeCreature creature = mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof NativeCreature nc ? nc : DialogScreen.lastSpeaker();
        if (creature != null) {
            species = creature.species();
            themed = new WeakReference<>(screen);
        } else if (mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof Villager v) {
            // Only professions that have a registry key and pass ModVillagers::ours theme the
            // screen. Any other villager leaves the screen plain.
            v.getVillagerData().profession().unwrapKey().filter(ModVillagers::ours).ifPresent(p -> {
                profession = p;
                themed = new WeakReference<>(screen);
            });
        }
    }

    /** Is this the merchant screen that was themed? */
    public static boolean themed(Object o) {
        // This is an identity check, not equals.
        return themed.get() == o;
    }

    /** Is the themed screen still the one on display? */
    public static boolean active() {
        Screen t = themed.get();
        return t != null && Minecraft.getInstance().gui.screen() == t;
    }

    /** A vanilla sprite mapped to the mod's sprite of the same file name under {@code trade/}. */
    public static Identifier sprite(Identifier sprite) {
        String p = sprite.getPath();
        // Only the last path segment is kept, so "a/b/trade_arrow" becomes "trade/trade_arrow". A
        // path with no slash is used whole.
        return ModCommon.id("trade/" + p.substring(p.lastIndexOf('/') + 1));
    }

    /** The offer button sprite for its hovered, disabled or plain state. */
    public static Identifier offer(Identifier sprite) {
        String p = sprite.getPath();
        // The "highlighted" suffix is tested before "disabled". Any other path gets the plain
        // offer sprite.
        return ModCommon.id(p.endsWith("highlighted")
                ? "trade/offer_hover" : p.endsWith("disabled")
                ? "trade/offer_disabled" : "trade/offer");
    }

    /** {@return the species tint, or the default title colour when there is no species} */
    public static int title() {
        return species != null ? species.tint() : TITLE;
    }

    /** Level labels use the title colour for species, the label colour otherwise. */
    public static int levelColor() {
        return species != null ? TITLE : LABEL;
    }

    /** {@return the localised vanilla level label for this rank} */
    public static Component levelName(int level) {
        return Component.translatable("merchant.level." + level);
    }

    /** Centres the label (plus its bar below the top level), kept between
     *  {@code LEFT} and {@code RIGHT}. */
    public static LevelRow levelRow(Font font, int level) {
        int label = font.width(levelName(level));
        // Level 5 is the top rank and gets no bar. barX is still returned for it.
        boolean bar = level < 5;
        int total = bar ? label + GAP + BAR_W : label;
        // With a label 40 wide: total = 40 + 5 + 72 = 117, so x = min(153, max(110, 129)) = 129
        // and the bar starts at 174. When total exceeds 160, the right bound wins and x falls
        // below LEFT.
        int x = Math.min(RIGHT - total, Math.max(LEFT, CENTER - total / 2));
        return new LevelRow(x, x + label + GAP);
    }

    /** The x of the vanilla progress bar. */
    public static int vanillaBarX() {
        return 136;
    }

    /** A vanilla level bar as its recoloured sprite, for the tinted blit. */
    public static Identifier levelBar(Identifier sprite) {
        String p = sprite.getPath();
        // Only the text after the last underscore is kept, so "x_bar_current" maps to
        // "trade/level_bar_current".
        return ModCommon.id("trade/level_bar_" + p.substring(p.lastIndexOf('_') + 1));
    }

    /** The panel, plus the species rim and disc or the profession emblem. */
    public static void background(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ModCommon.id("trade/panel"), x, y, w, h);
        // A species theme takes precedence over a profession emblem.
        if (species != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ModCommon.id("console/glass_rim"),
                    x - 2, y - 2, w + 4, h + 4, Ui.alpha(species.tint(), 0.55F));
            // A glow behind a small disc in the species tint.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ModCommon.id("console/glow"),
                    x + 241, y + 34, 24, 24, Ui.alpha(species.tint(), 0.8F));
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ModCommon.id("console/disc"),
                    x + 249, y + 42, 8, 8, species.tint());
        } else if (profession != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    ModCommon.id("trade/emblem/" + profession.identifier().getPath()), x + 247, y + 40, 12, 12);
        }
    }
}

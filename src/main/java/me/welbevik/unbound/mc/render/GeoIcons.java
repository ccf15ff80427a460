package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.mc.render.geo.IconMotion;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * Cached GUI icons of the mod's geo items.
 * An icon is baked once into its own target and then blitted instead of rendering the model.
 * <p>
 * One icon is kept per item, components and pixel size.
 */
public final class GeoIcons {

    /**
     * How long an icon waits after it is first asked for before it is baked.
     */
    private static final long SETTLE_MS = 300L;
    /**
     * Maximal number of icons; when reached, all are dropped.
     */
    private static final int LIMIT = 256;

    /**
     * The icons, by item.
     */
    private static final Map<Item, List<Icon>> ICONS = new HashMap<>();
    /**
     * The baked models of {@link GeckoLibCache} the icons were made with, for noticing a reload.
     */
    private static @Nullable Object models;
    /**
     * Counts icons across all items' lists, and is reset when they are cleared.
     */
    private static int count;

    /**
     * Set while an icon is baked, so draws made during baking render the model instead.
     */
    private static boolean baking;

    private GeoIcons() {
    }

    /**
     * Draws the cached icon of a geo item of the mod into the GUI, if there is one.
     * The icon size is the slot size in whole pixels: 16 times the pose scale times the GUI scale.
     *
     * @return whether the icon was drawn
     */
    public static boolean draw(GuiGraphics graphics, @Nullable Level level, ItemStack stack, int x, int y, int slotZ) {
        Item item = stack.getItem();
        // Only the mod's own geo items get icons; gear weapons and armor, and foil stacks, always
        // render their model.
        if (baking || level == null || !(item instanceof GeoItem)
                || item instanceof GearWeaponItem || item instanceof GearArmorItem
                || stack.hasFoil()
                || !BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("unbound")) {
            return false;
        }

        // Compared by identity; a new set of baked models drops every icon.
        if (models != GeckoLibCache.getBakedModels()) {
            // the baked models were reloaded
            models = GeckoLibCache.getBakedModels();

            clear();
        }

        Minecraft minecraft = Minecraft.getInstance();

        // the slot size in pixels under the current pose
        int scale = Math.max(1, Math.round(16.0f * graphics.pose().last().pose().m00() * (float) minecraft.getWindow().getGuiScale()));

        Icon icon = find(stack, scale);
        long now = Util.getMillis();
        if (icon == null) {
            // At the limit all icons are dropped before the new one is added.
            if (count >= LIMIT) {
                clear();
            }

            // Stored with a count of 1; find() matches on item, components and size.
            icon = new Icon(stack.copyWithCount(1), scale, now);

            ICONS.computeIfAbsent(item, key -> new ArrayList<>(1)).add(icon);
            count++;
        }

        // A new icon waits SETTLE_MS before baking, and an animated item is never baked.
        if (icon.moving || now - icon.born < SETTLE_MS) {
            return false;
        }

        IconTarget picture = icon.picture;
        if (picture == null) {
            // Bakes only while the main target is bound; otherwise it waits for a later draw.
            if (GlStateManager.getBoundFramebuffer() != minecraft.getMainRenderTarget().frameBufferId) {
                // bake only while drawing into the main target
                return false;
            }

            if (IconMotion.moves((GeoAnimatable) item, stack)) {
                // an animated item gets no still icon
                icon.moving = true;
                return false;
            }

            baking = true;
            try {
                picture = icon.picture = new IconTarget(icon.like, scale, graphics);
            } finally {
                // Cleared even if baking throws, so later draws are not blocked.
                baking = false;
            }
        }

        // Drawn at z 150 above the slot.
        picture.blit(graphics, x, y, 150 + slotZ);

        return true;
    }

    private static @Nullable Icon find(ItemStack stack, int scale) {
        List<Icon> icons = ICONS.get(stack.getItem());
        if (icons != null) {
            for (Icon icon : icons) {
                // A stack matches only with the same item and components, at the same pixel size.
                if (icon.size == scale && ItemStack.isSameItemSameComponents(icon.like, stack)) {
                    return icon;
                }
            }
        }

        return null;
    }

    private static void clear() {
        for (var icons : ICONS.values()) {
            for (var icon : icons) {
                if (icon.picture != null) {
                    // Pictures are closed before the icons are dropped.
                    icon.picture.close();
                }
            }
        }

        ICONS.clear();
        count = 0;
    }

    /**
     * An icon of one item with its components, at one size.
     */
    private static final class Icon {

        private final ItemStack like;
        private final int size;
        private final long born;

        /**
         * Whether the item animates, so it gets no icon.
         */
        private boolean moving;
        /**
         * The baked picture, once made.
         */
        private @Nullable IconTarget picture;

        private Icon(ItemStack like, int size, long born) {
            this.like = like;
            this.size = size;
            this.born = born;
        }
    }
}

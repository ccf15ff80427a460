/*
 * Declares the mod's key bindings as static constants that share one registered category, and
 * gathers them in ALL. It also has two helpers: name turns a binding's current key into chat text,
 * and forget throws away the hint key's pending presses. Static fields initialize in textual
 * order, so CATEGORY has to come before the bindings that use it.
 */
package me.welbevik.unbound.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** Every key the mod adds, in one table. */
public final class ModKeys {
    // All of the mod's keys share one category.
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            ModCommon.id("main"));

    /**
     * Each binding takes its translation key, its default key code and the shared category.
     */
    public static final KeyMapping HINT =
            new KeyMapping("key.unbound.hint", 11, CATEGORY);
    public static final KeyMapping QUESTS =
            new KeyMapping("key.unbound.quests", 64, CATEGORY);
    public static final KeyMapping GEAR =
            new KeyMapping("key.unbound.gear", 10, CATEGORY);
    public static final KeyMapping MAP =
            new KeyMapping("key.unbound.journal_map", 16, CATEGORY);
    public static final KeyMapping SHIP_JUMP =
            new KeyMapping("key.unbound.ship_jump", 53, CATEGORY);
    public static final KeyMapping SHIP_SCAN =
            new KeyMapping("key.unbound.ship_scan", 54, CATEGORY);
    public static final KeyMapping SHIP_AUTOPILOT =
            new KeyMapping("key.unbound.ship_autopilot", 55, CATEGORY);
    public static final KeyMapping SHIP_ABOARD =
            new KeyMapping("key.unbound.ship_aboard", 51, CATEGORY);
    public static final KeyMapping SHIP_BEAM =
            new KeyMapping("key.unbound.ship_beam", 226, CATEGORY);
    public static final KeyMapping SHIP_JETTISON =
            new KeyMapping("key.unbound.ship_jettison", 52, CATEGORY);
    // Unbound by default.
    public static final KeyMapping SHIP_ZOOM =
            new KeyMapping("key.unbound.ship_zoom", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping SHIP_MARKS =
            new KeyMapping("key.unbound.ship_marks", 67, CATEGORY);
    public static final KeyMapping PACK =
            new KeyMapping("key.unbound.pack", 66, CATEGORY);

    /**
     * Holds all thirteen bindings, but in its own order, which differs from the declaration order.
     */
    public static final List<KeyMapping> ALL = List.of(HINT, QUESTS, GEAR, MAP,
            SHIP_JUMP, SHIP_AUTOPILOT, SHIP_ABOARD, SHIP_SCAN, SHIP_BEAM,
            SHIP_JETTISON, PACK, SHIP_ZOOM, SHIP_MARKS);

    private ModKeys() {}

    /** The insertion tag carried by key names. */
    public static final String KEYCAP = "keycap";

    /** Keybind display; a single symbol character is put in brackets, so a
        bound ; reads as [;]. */
    public static Component name(KeyMapping key) {
        String raw = key.getTranslatedKeyMessage().getString();
        // Only a one-character label that is neither a letter nor a digit gets brackets, so E
        // stays E while ; becomes [;], and multi-character names pass through unchanged.
        boolean cap = raw.length() == 1 && !Character.isLetterOrDigit(raw.charAt(0));
        // The style carries KEYCAP as its insertion text on the whole component.
        return Component.literal(cap ? "[" + raw + "]" : raw)
                .withStyle(style -> style.withInsertion(KEYCAP));
    }

    /** Drains the hint key's queued presses. */
    public static void forget() {
        for (KeyMapping key : java.util.List.of(HINT)) {
            // consumeClick returns true once for each queued press, so the loop ends when none are
            // left and later reads see no stale presses.
            while (key.consumeClick()) {
                // discarded
            }
        }
    }
}

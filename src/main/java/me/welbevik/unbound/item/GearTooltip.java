package me.welbevik.unbound.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Shared helpers for gear tooltips: lang keys, parameter filling and word-wrapped text. */
public final class GearTooltip {
    /** Wrap width handed to TooltipParagraph. */
    static final int LINE = 42;

    private GearTooltip() {
    }

    public static String key(String path) {
        return "gear.unbound." + path;
    }

    public static boolean has(String key) {
        return Language.getInstance().has(key);
    }

    /** Adds the entry word-wrapped with its params filled in; a missing key adds nothing. */
    static void text(String key, Params params, Consumer<Component> tooltip, ChatFormatting... style) {
        // Same as the indented form with an empty indent.
        text(key, params, "", tooltip, style);
    }

    static void text(String key, Params params, String indent, Consumer<Component> tooltip,
            ChatFormatting... style) {
        if (!has(key)) {
            return;
        }
        // Params are filled with the lang file's decimal separator before wrapping at LINE.
        TooltipParagraph.add(params.fill(Language.getInstance().getOrDefault(key), decimal()),
                indent, LINE, tooltip, style);
    }

    /** The filled entry as plain text, or empty when the key is missing. */
    public static String filled(String key, Params params) {
        // Returns "" for a missing key, so callers can't tell a missing entry from an empty one.
        return has(key) ? params.fill(Language.getInstance().getOrDefault(key), decimal()) : "";
    }

    /** The entry with %s replaced by the slot mod's name. */
    public static String withSlotMod(String key) {
        // The replace runs on the filled text. A missing key gives "", so nothing is replaced.
        return filled(key, Params.EMPTY).replace("%s", Services.ARTIFACTS.name());
    }

    /** Adds the entry word-wrapped with %s replaced by the slot mod's name, if the key exists. */
    static void slotModText(String key, Consumer<Component> tooltip, ChatFormatting... style) {
        if (has(key)) {
            TooltipParagraph.add(withSlotMod(key), tooltip, style);
        }
    }

    /** The decimal separator from the lang file; '.' unless that entry is exactly one character. */
    public static char decimal() {
        String mark = Language.getInstance().getOrDefault(key("decimal"));
        // A missing entry comes back as its key, which is longer than one character, so it falls
        // back to '.'.
        return mark.length() == 1 ? mark.charAt(0) : '.';
    }

    public static String number(double value) {
        return Params.format(value, decimal());
    }

    public static Params params(List<GearCatalog.Perk> perks) {
        return params(perks, List.of());
    }

    /** Each perk's params both plain and prefixed with its 1-based index, plus the summed absolute
     * bonus amounts keyed by attribute path. */
    public static Params params(List<GearCatalog.Perk> perks, List<GearCatalog.Bonus> bonuses) {
        Params params = Params.EMPTY;
        for (int i = 0; i < perks.size(); i++) {
            Params values = perks.get(i).params();
            // Each perk's params are added plain and again under "1.", "2." and so on. This way a
            // name shared by several perks stays reachable per perk.
            params = params.with(values).with(values.prefixed((i + 1) + "."));
        }
        Map<String, Double> suffixes = new LinkedHashMap<>();
        for (GearCatalog.Bonus bonus : bonuses) {
            // Strips the namespace, so "minecraft:armor" becomes "armor". Without a colon, indexOf
            // gives -1 and the whole string is kept.
            String attribute = bonus.attribute().substring(bonus.attribute().indexOf(':') + 1);
            // Absolute values are summed, so -2 and 3 on one attribute give 5. LinkedHashMap keeps
            // first-seen order.
            suffixes.merge(attribute, Math.abs(bonus.amount()), Double::sum);
        }
        return params.with(Params.numbers(suffixes));
    }

    public static MutableComponent label(String path, Object... args) {
        return Component.translatable(key(path), args);
    }
}

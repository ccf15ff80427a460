/*
 * Adds translated lore to tooltips. appendLore looks up a key, splits its text at | and hands each
 * piece to TooltipParagraph in dark gray italics. The item itself does this for the key given at
 * construction. wrap is a separate greedy word wrapper that returns plain lines.
 */
package me.welbevik.unbound.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Appends the lore text under its lore key to its tooltip.
 */
public class LoreItem extends Item {

    private final String loreKey;

    public LoreItem(Properties properties, String loreKey) {
        super(properties);
        this.loreKey = loreKey;
    }

    /** Renders the translation of {@code key}, split at {@code |}, as dark-gray italic paragraphs. */
    public static void appendLore(String key, Consumer<Component> builder) {
        // A missing key adds nothing, instead of showing the raw key.
        if (!Language.getInstance().has(key)) return;
        for (String text : Language.getInstance().getOrDefault(key).split("\\|")) {
            TooltipParagraph.add(text, builder, ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
        }
    }

    /** Greedy word wrap to {@code width} chars per line. */
    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Words are split on runs of whitespace. An empty text yields no lines, and an empty
        // leading word leaves the line empty, so no stray space is added.
        for (String word : text.split("\\s+")) {
            // Breaks before a word that would push the line past width, counting the joining
            // space. For example, with width 10 and the line "lava flow" (9 chars), adding "is"
            // would need 12, so "is" starts a new line. A word longer than width still gets its
            // own line, unbroken.
            if (!line.isEmpty() && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        // Flushes the last partial line, which the loop never adds.
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        appendLore(loreKey, builder);
    }
}

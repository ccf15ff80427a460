/*
 * Groups one viewer tab's entries with its id, title, icon and station items; height() gives the
 * tallest entry's height, or 20 with no entries.
 */
package me.welbevik.unbound.compat.viewer;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record Page(String id, Component title, ItemStack icon, List<ItemStack> stations, List<Entry> entries) {

    /** The tallest recipe sets the sheet height. */
    public int height() {
        return this.entries.stream().mapToInt(Entry::height).max().orElse(20);
    }
}

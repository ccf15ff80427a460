/*
 * Options helpers whose shown bodies do nothing: header leaves the list unchanged, and cloudRange
 * returns 0 for any options.
 */
package me.welbevik.unbound.mc.gui;

import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.network.chat.Component;

public final class Options {
    private Options() {
    }

    public static void header(OptionsList list, Component title) {
    }

    public static int cloudRange(net.minecraft.client.Options options) {
        return 0;
    }
}

// Stand-in for REI's me.shedaniel.rei.plugin.client.BuiltinClientPlugin: keeps the information pages registered for entries.
package me.shedaniel.rei.plugin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.network.chat.Component;

public final class BuiltinClientPlugin {
    public record Information(EntryStack<?> entry, Component name, List<Component> lines) {
    }

    private static final BuiltinClientPlugin INSTANCE = new BuiltinClientPlugin();
    private final List<Information> information = new ArrayList<>();

    public static BuiltinClientPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores the page; REI shows it as an information display for the entry.
     */
    public void registerInformation(EntryStack<?> entryStack, Component name, UnaryOperator<List<Component>> textBuilder) {
        information.add(new Information(entryStack, name, List.copyOf(textBuilder.apply(new ArrayList<>()))));
    }
}

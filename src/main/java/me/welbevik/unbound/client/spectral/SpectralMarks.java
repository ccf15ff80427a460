/*
 * Gives map text, badges, colours and world compositions for near bodies. Every accessor first
 * passes through `light`, which drops ids that are unregistered, are not bodies or are far. Until
 * `ClientProgress` holds a source's key, the accessors return "unknown" variants instead of its
 * marks. `composition` checks each source in the world's list the same way, and `drawComposition`
 * lays that result out and returns the next free y.
 */
package me.welbevik.unbound.client.spectral;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.spectral.Spectra;
import me.welbevik.unbound.spectral.Uses;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Map facts about near bodies, shown only once the player has identified their source. */
public final class SpectralMarks {
    private SpectralMarks() {}

    private static MutableComponent text(String key) {
        return Component.translatable("spectrum.unbound.ui." + key);
    }

    private static Spectra.@Nullable Source light(String sourceId) {
        var source = Spectra.source(sourceId);
        // Null here makes every public method treat the id as having nothing to show.
        return source == null || !source.body() || source.far() ? null : source;
    }

    public static Component title() {
        return text("map.title");
    }

    public static @Nullable Component line(String sourceId) {
        var source = light(sourceId);
        if (source == null) return null;
        // Unidentified bodies show a placeholder and never reveal their marks.
        if (!ClientProgress.get().has(source.key())) return text("map.unknown");
        if (source.marks().isEmpty()) return text("map.bare");
        MutableComponent line = Component.empty();
        for (String mark : source.marks()) {
            // Each mark after the first is preceded by " · ", because the empty root only has
            // siblings once a mark has been appended.
            if (!line.getSiblings().isEmpty()) line.append(" · ");
            line.append(Component.translatable("spectrum.unbound.mark." + mark));
        }
        return line;
    }

    public static int badge(String sourceId) {
        var source = light(sourceId);
        // 0 means not a near body, 1 means not yet identified, and 2 means identified.
        return source == null ? 0 : ClientProgress.get().has(source.key()) ? 2 : 1;
    }

    public static int color(String sourceId) {
        var source = light(sourceId);
        if (source == null || !ClientProgress.get().has(source.key())) return Ui.TEXT_FAINT;
        // Checked in order, so a body with both "life" and "acid" marks is gold.
        return source.marks().contains("life") ? Ui.GOLD
                : source.marks().contains("acid") ? 0xFFD0E040
                        : source.marks().isEmpty() ? Ui.TEXT_DIM
                                : Ui.CYAN;
    }

    public static @Nullable Component advice(String sourceId) {
        var source = light(sourceId);
        if (source == null) return null;
        if (!ClientProgress.get().has(source.key())) return text("map.advice.unknown");
        if (source.marks().contains("acid")) return text("map.advice.acid");
        // Identified bodies with "life" and without "acid" get no advice line.
        if (source.marks().contains("life")) return null;
        return text("map.advice.tank");
    }

    public record Composition(List<Spectra.Source> known, int unknown) {}

    /** The sources of a world the player has identified, plus a count of the rest. */
    public static @Nullable Composition composition(String worldId) {
        var source = light(worldId);
        List<String> truth = Uses.world(worldId);
        // Null unless the world is a near body, `Uses` lists its sources and the world itself has
        // been identified.
        if (source == null || truth == null || !ClientProgress.get().has(source.key())) return null;
        List<Spectra.Source> known = new ArrayList<>();
        int unknown = 0;
        for (String sourceId : truth) {
            var shown = Spectra.source(sourceId);
            // Unregistered ids count as unknown alongside unidentified ones. Known sources keep
            // the order of the world's list.
            if (shown == null || !ClientProgress.get().has(shown.key())) unknown++;
            else known.add(shown);
        }
        return new Composition(known, unknown);
    }

    /** Draws the composition block, returning where the next line may begin; returns y
     *  unchanged when there is nothing to show. */
    public static int drawComposition(GuiGraphicsExtractor graphics, String worldId,
            int x, int y, int width, boolean stacked) {
        var facts = composition(worldId);
        if (facts == null) return y;
        Ui.text(graphics, text("world.title"), x, y + 2, Ui.TEXT_DIM, 1);
        if (facts.known().isEmpty()) {
            Ui.textRight(graphics, facts.unknown() > 0
                    ? Component.translatable("spectrum.unbound.ui.world.unknown", facts.unknown())
                    : text("world.empty"), x + width, y + 2, Ui.TEXT_FAINT, 1);
            // With nothing identified, the right side shows only the unknown count, or the "empty"
            // text when the count is 0.
            return y + 17;
        }
        if (!stacked) {
            // Inline icons are right-aligned 16 px apart, so three icons start at x + width − 48.
            int cx = x + width - facts.known().size() * 16;
            for (var s : facts.known()) {
                Ui.item(graphics, icon(s), cx, y - 2, 14);
                cx += 16;
            }
            y += 17;
        } else {
            // Stacked mode puts one icon and name per row, 16 px apart, below a 15 px heading.
            y += 15;
            for (var s : facts.known()) {
                Ui.item(graphics, icon(s), x, y - 2, 14);
                Ui.text(graphics, Component.translatable("spectrum.unbound.source." + s.id()), x + 18, y + 1, Ui.TEXT, 1);
                y += 16;
            }
        }
        if (facts.unknown() > 0) {
            Ui.text(graphics, Component.translatable("spectrum.unbound.ui.world.unknown", facts.unknown()),
                    x, y, Ui.TEXT_FAINT, 1);
            y += 15;
        }
        return y;
    }

    private static ItemStack icon(Spectra.Source source) {
        // Uses the source's first listed item, or an empty stack when it lists none.
        return source.items().isEmpty() ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(source.items().getFirst()));
    }
}

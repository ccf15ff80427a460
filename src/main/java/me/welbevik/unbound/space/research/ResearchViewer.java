/*
 * Builds the Observatory recipe-viewer page and the info lines for research results from the same
 * pass over the research catalog. Both skip any project that is marked absent or has no result
 * item. The page gives each project one entry with its input items, its result, its time, a
 * coloured name line and one line per data requirement. The info pass appends a translated locked
 * message naming the project to its result item's list.
 */
package me.welbevik.unbound.space.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.compat.viewer.Entry;
import me.welbevik.unbound.compat.viewer.Page;
import me.welbevik.unbound.registry.ModOrbital;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Observatory page for recipe viewers, and the info lines for items that research unlocks.
 */
public final class ResearchViewer {

    private ResearchViewer() {
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("research.unbound.screen." + key, args);
    }

    // == The page ==========================================================

    public static Page page() {
        List<Entry> entries = new ArrayList<>();
        ItemStack desk = new ItemStack(ModOrbital.DESK.get());
        ItemStack kit = new ItemStack(ModOrbital.KIT_ITEMS.get("observatory").get());
        for (var p : ResearchCatalog.all()) {
            var result = p.resultItem();
            if (p.absent() || result == null) continue;

            var b = Entry.of();
            for (var c : p.items()) b.input(new ItemStack(c.item(), c.count()));
            // The project's tick count is a long, so it is capped at Integer.MAX_VALUE before the
            // cast to int. OR-ing 0xff000000 sets full alpha on the colour, so a colour given as
            // plain RGB still shows as opaque.
            b.output(new ItemStack(result)).time((int) Math.min(Integer.MAX_VALUE, p.ticks()))
                .line(Component.translatable(p.text("name")).withColor(0xff000000 | p.colour()));
            // One line per data requirement, with its count.
            for (int i = 0; i < p.data().size(); i++) {
                var d = p.data().get(i);
                // Keys follow the requirement's index, for example data.0 and data.1 for a project
                // with two requirements.
                b.line(Component.translatable(p.text("data." + i))
                    .append(" " + d.count()));
            }
            entries.add(b.build());
        }
        return new Page("observatory", Component.translatable("viewer.unbound.page.observatory"),
            kit, List.of(kit, desk), entries);
    }

    // == Info lines ===========================================

    /** Adds to each research result item a line naming the project that unlocks it. */
    public static void infos(Map<Item, List<Component>> infos) {
        for (var p : ResearchCatalog.all()) {
            var body = p.resultItem();
            if (body == null || p.absent()) continue;
            // computeIfAbsent keeps any lines already present for the item, so two projects with
            // the same result add two lines.
            infos.computeIfAbsent(body, i -> new ArrayList<>())
                .add(Component.translatable("research.unbound.msg.locked",
                    Component.translatable(p.text("name"))));
        }
    }
}

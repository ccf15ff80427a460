package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.natives.DialogCondition;
import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.natives.NativeSpecies;
import me.welbevik.unbound.natives.quest.Quest;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.client.Minecraft;
import net.minecraft.core.GlobalPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Facts about a quest for the helper and the log: which world it is for, who asked, where it was
 * picked up, and the quests that come before and after it. Pure reads on {@link QuestBook} and
 * {@link Guide}.
 */
public final class QuestFacts {

    /**
     * Cached icon sprite names by world id, taken from the world's guide node.
     */
    private static final Map<String, String> ICONS = new HashMap<>();

    private QuestFacts() {
    }

    static String ui(String key) {
        return "gui.unbound.quests." + key;
    }

    /**
     * The quest's species, or null when the roster doesn't know it.
     */
    public static @Nullable NativeSpecies species(Quest quest) {
        return NativeRoster.of(quest.species());
    }

    /**
     * The world this quest is for: the world of its species.
     */
    public static @Nullable World world(Quest quest) {
        NativeSpecies species = species(quest);
        return species == null ? null : Worlds.byId(species.world());
    }

    /**
     * The species' tint, or a default tint for a quest with no known species.
     */
    public static int tint(Quest quest) {
        NativeSpecies species = species(quest);
        return species == null ? Ui.CYAN : species.tint();
    }

    /**
     * The species' people name, one place so a species has one name everywhere.
     */
    public static Component people(Quest quest) {
        NativeSpecies species = species(quest);
        return species == null
                ? Component.literal(quest.species())
                : Component.translatable(species.key("people"));
    }

    /**
     * The world's display name, or empty for no world.
     */
    public static Component worldName(@Nullable World world) {
        return world == null ? Component.empty() : Texts.world(world);
    }

    /**
     * The world's settlement name, when there is a translation for it.
     */
    public static @Nullable Component settlement(@Nullable World world) {
        if (world == null) {
            return null;
        }
        String key = "village.unbound." + world.id() + ".name";
        return Language.getInstance().has(key) ? Component.translatable(key) : null;
    }

    /**
     * The world's icon sprite, from its guide node.
     */
    public static String worldIcon(@Nullable World world) {
        if (world == null) {
            return "journal/icon_small/unknown";
        }
        // The result is cached per world id, the "unknown" fallback included, so a guide node that
        // gains an icon later is not picked up.
        return "journal/icon_small/" + ICONS.computeIfAbsent(world.id(), id -> {
            GuideNode node = Guide.node(world.nodeId());
            return node != null && !node.icon().isEmpty() ? node.icon() : "unknown";
        });
    }

    /**
     * A job's name through the species' own job key; {@code "*"} stands for the whole people.
     */
    public static Component job(@Nullable NativeSpecies species, String job) {
        if (species == null) {
            return Component.literal(job);
        }
        return job.equals("*")
                ? Component.translatable(species.key("people"))
                : Component.translatable(species.jobKey(job));
    }

    /**
     * The giver's own name, when the entry carries one.
     */
    public static @Nullable Component giverName(Quest quest, QuestLogPayload.@Nullable Entry entry) {
        NativeSpecies species = species(quest);
        // A negative name index means the entry carries no name.
        return species != null && entry != null && entry.giverName() >= 0
                ? Component.translatable(species.nameKey(entry.giverName()))
                : null;
    }

    /**
     * The line that names who asked: name, job and people when a name is known, otherwise the job.
     */
    public static Component giver(Quest quest, QuestLogPayload.@Nullable Entry entry) {
        NativeSpecies species = species(quest);
        Component name = giverName(quest, entry);
        // A non-empty job on the entry overrides the quest's own giver job.
        String job = entry == null || entry.giverJob().isEmpty() ? quest.giver() : entry.giverJob();
        if (name != null) {
            return Component.translatable(ui("who"), name, job(species, job), people(quest));
        }
        // Without a name, the quest's giver job is used even when the entry names a different job.
        return Component.translatable(ui("hand_in.any"), job(species, quest.giver()), people(quest));
    }

    /**
     * The line that tells the player where this quest is handed in: for an individual quest to the
     * one worker who asked, otherwise to anyone of the species who does that job.
     */
    public static Component handIn(Quest quest, QuestLogPayload.@Nullable Entry entry) {
        NativeSpecies species = species(quest);
        Component name = giverName(quest, entry);
        // A non-null name implies the entry is non-null, which the next line relies on.
        if (quest.individual() && name != null) {
            String job = entry.giverJob().isEmpty() ? quest.giver() : entry.giverJob();
            return Component.translatable(ui("hand_in.personal"),
                    Component.translatable(ui("who"), name, job(species, job), people(quest)));
        }
        return Component.translatable(ui("hand_in.any"), job(species, quest.giver()), people(quest));
    }

    /**
     * Where the quest was picked up, from the spot on the entry: near a station its name with the
     * coordinates, otherwise the world and settlement, with coordinates when there is a spot.
     */
    public static Component where(Quest quest, QuestLogPayload.@Nullable Entry entry) {
        World world = world(quest);
        GlobalPos spot = entry == null ? null : entry.where().orElse(null);
        // Near a station: name the station along with the coordinates.
        if (spot != null) {
            // A spot within the 8.0 radius of a station is named by that station, and the
            // settlement lookup is skipped.
            Station station = Stations.near(spot.dimension(), Vec3.atCenterOf(spot.pos()), 8.0);
            if (station != null) {
                return Component.translatable(ui("place"), station.name(),
                        Component.translatable(ui("coords"), spot.pos().getX(), spot.pos().getZ()));
            }
        }
        // A spot in a known world names that world rather than the species' world.
        if (spot != null && Worlds.of(spot.dimension()) != null) {
            world = Worlds.of(spot.dimension());
        }
        Component settlement = settlement(world);
        Component place = settlement == null
                ? worldName(world)
                : Component.translatable(ui("place"), worldName(world), settlement);
        if (spot == null) {
            return place;
        }
        // Otherwise the place plus the coordinates of the spot.
        Component coords = Component.translatable(ui("coords"), spot.pos().getX(), spot.pos().getZ());
        return Component.translatable(ui("place"), place, coords);
    }

    /**
     * A place name for use inside a sentence: for Russian the first letter is lowercased.
     */
    public static net.minecraft.network.chat.Component inSentence(
        net.minecraft.network.chat.Component place) {
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        String text = place.getString();
        // Only the first character is lowercased. The result is a plain literal of the text as it
        // reads now, so its translation and style are not kept.
        return language.startsWith("ru") && !text.isEmpty()
                ? Component.literal(text.substring(0, 1).toLowerCase(Locale.ROOT) + text.substring(1))
                : place;
    }

    /**
     * The quests this one requires, however the gate is spelled: one quest, several with all,
     * several with any.
     */
    public static List<Quest> before(Quest quest) {
        List<Quest> out = new ArrayList<>();
        collect(quest.requires(), quest.species(), out);
        return out;
    }

    /**
     * A null gate, or any other kind of condition, adds nothing.
     */
    private static void collect(@Nullable DialogCondition when, String species, List<Quest> out) {
        switch (when) {
            case DialogCondition.QuestDone done -> {
                // An id without a slash is taken as belonging to the quest's species: "x" becomes
                // "<species>/x". A quest already in the list is not added twice.
                Quest quest = QuestBook.get(done.id().contains("/") ? done.id() : species + "/" + done.id());
                if (quest != null && !out.contains(quest)) {
                    out.add(quest);
                }
            }
            case DialogCondition.All all -> all.of().forEach(each -> collect(each, species, out));
            // Alternatives are collected exactly like requirements, so every quest an any-gate
            // names counts as coming before.
            case DialogCondition.Any any -> any.of().forEach(each -> collect(each, species, out));
            case null, default -> {
            }
        }
    }

    /**
     * The quests that require this one in turn.
     */
    public static List<Quest> after(Quest quest) {
        // Each call runs before on every quest in the book, so the cost grows with the book's
        // size.
        List<Quest> out = new ArrayList<>();
        for (Quest candidate : QuestBook.all().values()) {
            if (candidate != quest && before(candidate).contains(quest)) {
                out.add(candidate);
            }
        }
        return out;
    }

    /**
     * Which quest in the chain you're on: {@code {number, total}} if it's part of a chain of more than one, else null.
     * Walks back to the first quest of the same species and forward to the last one.
     */
    public static int @Nullable [] chain(Quest quest) {
        // The seen set stops both walks when the requirement graph loops back on itself.
        Set<Quest> seen = new HashSet<>();
        seen.add(quest);

        // Back to the opener.
        int back = 1;
        Quest step = quest;
        while (true) {
            // Only the first same-species predecessor is followed, so a branching chain counts
            // along one path only.
            Quest earlier = sameSpecies(before(step), quest.species());
            if (earlier == null || !seen.add(earlier)) {
                break;
            }
            back++;
            step = earlier;
        }

        // On to whatever follows.
        int length = back;
        step = quest;
        while (true) {
            Quest later = sameSpecies(after(step), quest.species());
            if (later == null || !seen.add(later)) {
                break;
            }
            length++;
            step = later;
        }

        // Example: the second quest of three gives back 2 and length 3, that is {2, 3}. A lone
        // quest gives null.
        return length > 1 ? new int[]{back, length} : null;
    }

    private static @Nullable Quest sameSpecies(List<Quest> candidates, String species) {
        for (Quest candidate : candidates) {
            if (candidate.species().equals(species)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Whether this quest is done, read from the local progress.
     */
    public static boolean done(Quest quest) {
        return ClientProgress.get().has(quest.doneKey());
    }
}

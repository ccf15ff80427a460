package me.welbevik.unbound.client.gui;

import java.util.Locale;

import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyStar;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.sky.Vent;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/** Builds the mod's screen texts from their language keys, so screens never spell out a key
 *  themselves. */
public final class Texts {
    private static final String GUIDE = "guide.unbound.";
    private static final String SKY = "sky.unbound.";

    /** Key names as the player has bound them. */
    public static final Component ATTACK = Component.keybind("key.attack");
    public static final Component SNEAK = Component.keybind("key.sneak");
    public static final Component USE = Component.keybind("key.use");
    public static final Component HINT = Component.keybind("key.unbound.hint");

    private Texts() {}

    /** A guide string, by the path after {@code guide.unbound.} in the language file. */
    public static MutableComponent guide(String path, Object... args) {
        return Component.translatable(GUIDE + path, args);
    }

    /** A sky screen string, by the path after {@code sky.unbound.}. */
    public static MutableComponent sky(String path, Object... args) {
        return Component.translatable(SKY + path, args);
    }

    // ---------------------------------------------------------------- quest nodes

    /** The node's title; a master node without its own title is named after its boss. */
    public static MutableComponent title(String id) {
        // The id's slashes become dots in the key: "master/x" looks up
        // "guide.unbound.node.master.x.title".
        String boss = untold(id, "title");
        return boss != null ? Component.translatable("entity.unbound." + boss)
                : guide("node." + id.replace('/', '.') + ".title");
    }

    /** What the node asks of the player. A master node without its own task line names its
     *  boss and, when known, the boss's world. */
    public static MutableComponent task(GuideNode node) {
        String boss = untold(node.id(), "task");
        if (boss != null) {
            // With no known world, an empty component still fills the second argument of
            // "master.task".
            World world = Guide.masterWorld(node.id());
            return guide("master.task", Component.translatable("entity.unbound." + boss),
                    world == null ? Component.empty() : world(world));
        }
        return guide("node." + node.id().replace('/', '.') + ".task");
    }

    /** The node's text; a master node without its own text shows its boss's lore. */
    public static MutableComponent story(String id) {
        String boss = untold(id, "text");
        return boss != null ? Component.translatable("creature.unbound." + boss + ".lore")
                : guide("node." + id.replace('/', '.') + ".text");
    }

    /** The boss id when a master node has no language entry of the given kind, otherwise
     *  {@code null}. */
    private static @Nullable String untold(String id, String kind) {
        // Only "master/" ids fall back to their boss. The key checked here must match the one
        // guide() builds for the same node, or a written entry would be ignored.
        if (id.startsWith("master/")
                && !Language.getInstance().has("guide.unbound.node." + id.replace('/', '.') + "." + kind)) {
            return Guide.boss(id);
        }
        return null;
    }

    // ----------------------------------------------------------------- sky tables

    public static MutableComponent facts(SkyBody body) {
        return guide("node.body." + body.id() + ".facts");
    }

    public static MutableComponent name(Constellation constellation) {
        return title(constellation.progressId());
    }

    public static MutableComponent name(SkyBody body) {
        return title(body.progressId());
    }

    public static MutableComponent name(Rift rift) {
        return title(rift.progressId());
    }

    public static MutableComponent facts(Rift rift) {
        return guide("node.rift." + rift.id() + ".facts");
    }

    public static MutableComponent name(Vent vent) {
        return title(vent.progressId());
    }

    public static MutableComponent facts(Vent vent) {
        return guide("node.vent." + vent.id() + ".facts");
    }

    /**
     * Star names are keyed by constellation id and the star's own name.
     */
    public static MutableComponent name(Constellation constellation, SkyStar star) {
        return sky("star." + constellation.id() + "." + star.name());
    }

    /** The name of a telescope tier. */
    public static MutableComponent name(TelescopeTier tier) {
        return sky("tier." + tier.id());
    }

    /** The placeholder shown for something not yet known. */
    public static MutableComponent unknown() {
        return guide("unknown");
    }

    // ---------------------------------------------------------------- rocket maps

    /** A string of the rocket screen, by the path after {@code map.unbound.}. */
    public static MutableComponent map(String path, Object... args) {
        return Component.translatable("map.unbound." + path, args);
    }

    public static MutableComponent world(World world) {
        return Component.translatable(world.titleKey());
    }

    public static MutableComponent name(RocketTier tier) {
        return Component.translatable("block.unbound." + tier.id() + ".whole");
    }

    /** A flight distance: kilometres below a million, millions of kilometres from there on. */
    public static MutableComponent distance(long kilometres) {
        // Flights under 1 000 000 km are shown in whole kilometres. From there on the value is
        // rounded to the nearest million, so 1 499 999 shows as 1 and 1 500 000 shows as 2.
        if (kilometres < 1_000_000L) {
            return map("distance.km", grouped(kilometres));
        }
        return map("distance.mkm", grouped(Math.round(kilometres / 1_000_000.0)));
    }

    /** A count with spaces between its thousands ("10 000"). */
    public static String grouped(long value) {
        // Locale.ROOT always groups with commas, which are then turned into spaces: 1234567 gives
        // "1,234,567" and then "1 234 567".
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    /** A number with the given decimal places, using a comma as separator in Russian. */
    public static String decimal(double value, int places) {
        // Locale.ROOT keeps the separator a '.', so the Russian swap below finds it whatever the
        // default locale is.
        String text = String.format(Locale.ROOT, "%." + places + "f", value);
        // Every selected language code starting with "ru" gets the comma.
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru")
                ? text.replace('.', ',') : text;
    }

    /** A number with two decimal places, using a comma as separator in Russian. */
    public static String decimal(float value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru")
                ? text.replace('.', ',') : text;
    }
}

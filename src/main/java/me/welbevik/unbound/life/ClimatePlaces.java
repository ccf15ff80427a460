package me.welbevik.unbound.life;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Per-dimension <b>rules</b> that change the heat of the climate at the
 * player's place and how much of it reaches the player.
 */
public final class ClimatePlaces {

    /** The heat at the player's place and the share of it that reaches the player. */
    public record Local(float heat, float share) {}

    @FunctionalInterface
    public interface Rule {
        /**
         * raw is the heat before any share is applied. Climate still lowers the returned share to
         * the dungeon shelter's share when that is smaller.
         */
        Local at(ServerPlayer player, float raw);
    }

    private static final Map<ResourceKey<Level>, Rule> RULES = new ConcurrentHashMap<>();

    /** Rules addons add on top of a dimension's own, in the order they were added. */
    private static final Map<ResourceKey<Level>, List<Rule>> EXTRAS = new ConcurrentHashMap<>();

    private ClimatePlaces() {}

    public static void add(ResourceKey<Level> dimension, Rule rule) {
        // One rule per dimension; adding again replaces the earlier rule.
        RULES.put(dimension, rule);
    }

    /** Adds an addon's rule, which runs after the dimension's own rule and the extras added before it. */
    public static void addExtra(ResourceKey<Level> dimension, Rule rule) {
        EXTRAS.computeIfAbsent(dimension, key -> new CopyOnWriteArrayList<>()).add(rule);
    }

    @Nullable
    public static Rule rule(ResourceKey<Level> dimension) {
        // Null when the dimension has no rule, in which case Climate keeps the raw heat and a
        // share of 1.
        Rule own = RULES.isEmpty() ? null : RULES.get(dimension);
        List<Rule> extras = EXTRAS.get(dimension);
        if (extras == null) return own;
        return (player, raw) -> {
            Local local = own == null ? new Local(raw, 1.0F) : own.at(player, raw);
            for (Rule extra : extras) {
                // Each rule is handed the heat the one before left, and the lowest share wins, as
                // it does against the dungeon shelter.
                Local next = extra.at(player, local.heat());
                local = new Local(next.heat(), Math.min(local.share(), next.share()));
            }
            return local;
        };
    }
}

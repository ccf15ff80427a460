package me.welbevik.unbound.api.gate;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Правила и условия гейтов миров.
 */
public final class Gates {
    private Gates() {}

    /**
     * Добавляет условие на вход через гейт мира {@code world}.
     */
    public static void addCondition(AddonContext context, ResourceKey<Level> world,
            String id, GateRequirement requirement) {
        // Throws unless called inside this addon's register call with its own context.
        Addons.open(context);
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(requirement, "requirement");
        // The condition id is put in the addon's namespace. An invalid id throws from context.id.
        GateRules.addCondition(world.identifier(), context.id(id), requirement);
    }

    /**
     * Ставит правило гейтам мира {@code world}. Для мира, у которого уже есть собственное правило
     * мода, бросает исключение: там можно только {@link #addCondition}.
     *
     * @param supply не может быть отрицательным
     */
    public static void setRule(AddonContext context, ResourceKey<Level> world,
            int rank, int supply, Map<Identifier, Integer> items) {
        Addons.open(context);
        Objects.requireNonNull(world, "world");
        if (supply < 0) throw new IllegalArgumentException("Negative supply " + supply);
        // A world unknown to Worlds has no own rule, so an addon may set one.
        var unbound = Worlds.of(world);
        if (unbound != null && GateRules.hasOwnRule(unbound)) {
            throw new IllegalArgumentException("Gates of " + world.identifier()
                    + " already have the mod's own rule; use addCondition");
        }
        // Every rule from one addon gets the id namespace:rule. items is copied, so the caller's
        // later changes do not reach the rule. Map.copyOf throws on a null map, key or value.
        GateRules.setRule(world.identifier(), context.id("rule"), rank, supply, Map.copyOf(items));
    }

    /** Условия гейта мира {@code world} со статусом для игрока; пустой список, если мир
     *  не известен моду. */
    public static List<GateRequirement.Status> conditions(ServerPlayer player,
            ResourceKey<Level> world) {
        World unbound = Worlds.of(world);
        if (unbound == null) return List.of();
        // Each condition is rebuilt as the API Status type.
        return GateRules.conditions(player, unbound).stream()
                .map(condition -> new GateRequirement.Status(condition.text(), condition.met()))
                .toList();
    }

    /**
     * Достоин ли игрок гейта мира {@code world}; {@code false}, если мир не известен моду.
     */
    public static boolean worthy(ServerPlayer player, ResourceKey<Level> world) {
        World unbound = Worlds.of(world);
        // An unknown world counts as not worthy.
        return unbound != null && GateRules.worthy(player, unbound);
    }
}

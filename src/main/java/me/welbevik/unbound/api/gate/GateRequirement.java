package me.welbevik.unbound.api.gate;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Одно условие гейта: что нужно и выполнено ли оно сейчас для игрока.
 */
@FunctionalInterface
public interface GateRequirement {
    /**
     * @param text текст условия
     * @param met сейчас выполнено
     */
    record Status(Component text, boolean met) {
        public Status {
            // A Status never holds null text. met is primitive and needs no check.
            Objects.requireNonNull(text, "text");
        }
    }

    /** Состояние условия для игрока и мира {@code world}. */
    Status status(ServerPlayer player, ResourceKey<Level> world);

    static GateRequirement of(Component text, BiPredicate<ServerPlayer, ResourceKey<Level>> met) {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(met, "met");
        // text is shared by every Status. Only met is evaluated anew on each status() call.
        return (player, world) -> new Status(text, met.test(player, world));
    }
}

/*
 * Resolves the salvage rule for the world lazily and caches it in RescueData.rule. A non-empty
 * saved id is parsed, or else the server config file is read, and unknown ids fall back to
 * CONSENT. set() writes both the cached mode and the saved id and marks the data dirty. command()
 * builds `rescue rule` to report the mode, with one child literal per mode to change it.
 */
package me.welbevik.unbound.space.rescue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import me.welbevik.unbound.ModCommon;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** The server's salvage rule. Set with `/rescue rule <mode>` and saved in the world; while none is
 *  saved, it is read from the `salvage` key of `config/unbound-server.json`. */
public final class RescueRule {

    public enum Mode {
        CONSENT,
        FREE,
        OWN;

        /**
         * Lowercased with Locale.ROOT so the saved and typed id does not depend on the default
         * locale.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Exact, case-sensitive match against each id. For example "Free" matches nothing and
         * gives the fallback.
         */
        static Mode of(String id, Mode fallback) {
            for (Mode mode : values()) {
                if (mode.id().equals(id)) {
                    return mode;
                }
            }

            return fallback;
        }
    }

    private RescueRule() { }

    /** The rule for this save, read from the config file while none has been saved. */
    public static Mode mode(MinecraftServer server) {
        RescueData data = RescueData.of(server);
        // Once cached, the rule changes only through set(). Edits to the config file are not seen
        // while this RescueData instance lives.
        if (data.rule == null) {
            // A saved id that matches no mode becomes CONSENT, not the file's value.
            data.rule = data.savedRule.isEmpty() ? file(server) : Mode.of(data.savedRule, Mode.CONSENT);
        }

        return data.rule;
    }

    public static void set(MinecraftServer server, Mode mode) {
        RescueData data = RescueData.of(server);
        data.rule = mode;
        data.savedRule = mode.id();
        data.setDirty();
        ModCommon.LOGGER.debug("Rescue: salvage rule is now {}", mode.id());
    }

    /** The rule preset in the server config, or CONSENT if it is missing or unreadable. */
    private static Mode file(MinecraftServer server) {
        Path path = server.getServerDirectory().resolve("config").resolve("unbound-server.json");
        if (!Files.isRegularFile(path)) {
            return Mode.CONSENT;
        }

        try {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // A top-level value that is not an object throws here; the RuntimeException branch
                // turns that into CONSENT.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                // A `salvage` value that is not a string can throw too, and is caught the same
                // way.
                return json.has("salvage") ? Mode.of(json.get("salvage").getAsString(), Mode.CONSENT) : Mode.CONSENT;
            }
        } catch (IOException | RuntimeException e) {
            ModCommon.LOGGER.warn("Rescue: cannot read {}: {}", path, e.toString());

            return Mode.CONSENT;
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // With no mode given, it only reports the current rule, without broadcasting.
        var node = Commands.literal("rule").executes(ctx -> {
            Mode mode = mode(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(() -> Component.translatable("rescue.unbound.rule", mode.id()), false);

            return 1;
        });

        // Adds one literal child per mode. Choosing one saves it and broadcasts the change.
        for (Mode mode : Mode.values()) {
            node.then(Commands.literal(mode.id()).executes(ctx -> {
                set(ctx.getSource().getServer(), mode);
                ctx.getSource().sendSuccess(() -> Component.translatable("rescue.unbound.rule", mode.id()), true);

                return 1;
            }));
        }

        return Commands.literal("rescue").then(node);
    }
}

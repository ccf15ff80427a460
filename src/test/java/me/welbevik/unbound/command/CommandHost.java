package me.welbevik.unbound.command;

import java.util.List;

import me.welbevik.unbound.example.ModData;
import me.welbevik.unbound.fabric.FabricStart;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/**
 * The dedicated server's console for command tests: a stand-in server with one level and one operator, the mod
 * started as Fabric starts it (FabricStart) and its data pack loaded, and ModCommands registered on the server's dispatcher.
 */
public final class CommandHost {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final ServerPlayer player;

    public CommandHost() {
        this(ModData.own());
    }

    /** The console on the given data packs (their first load makes the registries). */
    public CommandHost(ResourceManager data) {
        FabricStart.start();
        server.setResourceManager(data);
        player = new ServerPlayer(server, level, "Operator");
        player.setPermissionLevel(4);
        ModCommands.register(server.getCommands().getDispatcher());
    }

    /** Runs {@code /unbound <command>} as the operator; the feedback is on the returned source. */
    public Ran run(String command) {
        return run(player.createCommandSourceStack(), command);
    }

    public Ran run(CommandSourceStack source, String command) {
        int result = server.getCommands().performPrefixedCommand(source, "/unbound " + command);
        return new Ran(result, source.getFeedback());
    }

    /** What a command returned and the feedback it sent: translation keys, or the text of literal lines. */
    public record Ran(int result, List<Component> feedback) {
        public String first() {
            return feedback.isEmpty() ? "" : text(feedback.getFirst());
        }

        public static String text(Component line) {
            return line.getContents() instanceof TranslatableContents key ? key.getKey() : line.getString();
        }
    }
}

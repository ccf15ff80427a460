package me.welbevik.unbound.command;

import java.util.List;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressHolder;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.Registrar;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The dedicated server's console for command tests: a stand-in server with one level and one operator, the mod's
 * registries filled as the Fabric entry point fills them, and ModCommands registered on the server's dispatcher.
 */
public final class CommandHost {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final Operator player = new Operator(server, level, "Operator");

    public CommandHost() {
        fillRegistries();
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

    /**
     * The registries ModFabric.onInitialize fills first (fabric.ModFabric is not in the compiled snapshot). Shared
     * static state, so filled once per JVM, and not again when another test's start already did it.
     */
    private static synchronized void fillRegistries() {
        try {
            ModEntities.ROCKET.get();
        } catch (IllegalStateException notYet) {
            ModRegistries.ALL.forEach(CommandHost::register);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Registrar<T> registrar) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());
        registrar.registerAll((id, value) -> Registry.register(registry, id, value));
    }

    /** The host applies mixin.ServerPlayerMixin to every ServerPlayer; the stand-in host applies no mixins. */
    public static final class Operator extends ServerPlayer implements ProgressHolder {
        private Progress progress = new Progress();
        private boolean needsSync = true;
        private @Nullable ObservingSession session;
        private long lastMeteor = Long.MIN_VALUE;

        Operator(MinecraftServer server, ServerLevel level, String name) {
            super(server, level, name);
        }

        @Override
        public Progress unbound$progress() {
            return progress;
        }

        @Override
        public boolean unbound$needsSync() {
            return needsSync;
        }

        @Override
        public void unbound$setNeedsSync(boolean needsSync) {
            this.needsSync = needsSync;
        }

        @Override
        public @Nullable ObservingSession unbound$session() {
            return session;
        }

        @Override
        public void unbound$setSession(@Nullable ObservingSession session) {
            this.session = session;
        }

        @Override
        public long unbound$lastMeteor() {
            return lastMeteor;
        }

        @Override
        public void unbound$setLastMeteor(long tick) {
            this.lastMeteor = tick;
        }
    }
}

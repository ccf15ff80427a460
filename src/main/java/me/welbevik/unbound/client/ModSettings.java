package me.welbevik.unbound.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.sound.OwnSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ParticleStatus;

/**
 * The client settings kept in the mod's own file: the graphics quality, whether
 * the player chose it, and the own-sound toggle. Written as they change and
 * loaded once on first use; a file that cannot be read leaves the defaults.
 */
public final class ModSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean chosen;
    private static boolean loaded;

    private ModSettings() {}

    private static Path file() {
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance, the path resolves against the working directory.
        Path dir = mc == null ? Path.of(".") : mc.gameDirectory.toPath();
        return dir.resolve("config").resolve("unbound-client.json");
    }

    public static void load() {
        // This is set before reading, so a missing or unreadable file is tried once and not again
        // on every tick or chosen() call.
        loaded = true;
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) {
                return;
            }
            if (root.has("graphics")) {
                // An unknown level name falls back to the default. A non-string value throws and
                // lands in the catch below.
                Quality.set(Quality.Level.of(root.get("graphics").getAsString(),
                        Quality.DEFAULT));
            }
            chosen = root.has("graphics_chosen")
                    && root.get("graphics_chosen").getAsBoolean();
            // A missing entry turns own sounds off, whatever they were before.
            OwnSounds.set(root.has("own_sounds_2")
                    && root.get("own_sounds_2").getAsBoolean());
        } catch (IOException | RuntimeException e) {
            // Values applied before the failure stay applied. For example, a good "graphics" entry
            // followed by a malformed "graphics_chosen" keeps the new level.
            ModCommon.LOGGER.warn("Mod settings could not be read from {}: using defaults", file, e);
        }
    }

    public static void save() {
        JsonObject root = new JsonObject();
        root.addProperty("graphics", Quality.level().key());
        root.addProperty("graphics_chosen", chosen);
        root.addProperty("own_sounds_2", OwnSounds.on());
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException | RuntimeException e) {
            ModCommon.LOGGER.warn("Mod settings could not be written to {}", file, e);
        }
    }

    public static boolean chosen() {
        if (!loaded) {
            load();
        }
        return chosen;
    }

    public static void choose(Quality.Level level) {
        // Loading must happen before the change. A later first load would overwrite the new value,
        // and save() would write the file's old values back.
        chosen();
        Quality.set(level);
        chosen = true;
        save();
    }

    public static void ownSounds(boolean on) {
        // Loads first for the same reason as in choose().
        chosen();
        OwnSounds.set(on);
        save();
    }

    /** Resets the graphics quality to the default, as if it was never chosen. */
    public static void forget() {
        // Loads first for the same reason as in choose().
        chosen();
        chosen = false;
        Quality.set(Quality.DEFAULT);
        save();
    }

    /**
     * Once per client tick: loads the settings if needed and passes Minecraft's
     * particle option on to {@link Quality}.
     */
    public static void tick(Minecraft mc) {
        if (!loaded) {
            load();
        }
        float vanilla = switch (mc.options.particles().get()) {
            case ALL -> 1.0F;
            case DECREASED -> 0.5F;
            case MINIMAL -> 0.25F;
        };
        // Calling this every tick is cheap: the version only moves when the option actually
        // changes.
        Quality.vanillaParticles(vanilla);
    }
}

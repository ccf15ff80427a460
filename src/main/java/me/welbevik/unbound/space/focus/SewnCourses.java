/*
 * Keeps one course string per player in saved data attached to the overworld. In memory the
 * courses are keyed by UUID, and on disk they are a string-to-string map under "courses". get, set
 * and clear all load or create the same instance through of. set and clear mark the data dirty
 * only when the stored content really changes, so repeated identical writes cause no extra save.
 */
package me.welbevik.unbound.space.focus;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The course set for each player, keyed by UUID and saved with the overworld.
 */
final class SewnCourses extends SavedData {

    /**
     * Decoding builds an instance from the string map through the parsing constructor, and
     * encoding turns it back with encode.
     */
    private static final Codec<SewnCourses> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("courses")
            .codec()
            .xmap(SewnCourses::new, SewnCourses::encode);
    /**
     * The no-argument constructor supplies an empty instance when no saved data exists yet.
     */
    private static final SavedDataType<SewnCourses> TYPE = new SavedDataType<>(ModCommon.id("sewn_courses"),
            SewnCourses::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<UUID, String> courses = new HashMap<>();

    private SewnCourses() {
    }

    /**
     * Keys that are not valid UUID strings are dropped during the load and vanish at the next
     * save.
     */
    private SewnCourses(Map<String, String> courses) {
        courses.forEach((riderId, place) -> {
            try {
                this.courses.put(UUID.fromString(riderId), place);
            } catch (IllegalArgumentException malformed) {
                // Skip malformed entries rather than fail the load.
            }
        });
    }

    private Map<String, String> encode() {
        Map<String, String> out = new HashMap<>();
        courses.forEach((riderId, place) -> out.put(riderId.toString(), place));
        return out;
    }

    private static SewnCourses of(MinecraftServer server) {
        // The overworld's storage is used whatever dimension the player is in, so every dimension
        // shares one set of courses.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    static @Nullable String get(ServerPlayer player) {
        return of(player.level().getServer()).courses.get(player.getUUID());
    }

    static void set(ServerPlayer player, String place) {
        SewnCourses courses = of(player.level().getServer());
        // put returns the previous course; the data is marked dirty when it differed or was
        // absent, so setting the same course again triggers no save.
        if (!place.equals(courses.courses.put(player.getUUID(), place))) courses.setDirty();
    }

    /** Whether there was a course to drop. */
    static boolean clear(ServerPlayer player) {
        SewnCourses courses = of(player.level().getServer());
        // Clearing a player with no course returns false and leaves the data clean.
        if (courses.courses.remove(player.getUUID()) == null) return false;
        courses.setDirty();
        return true;
    }
}

// Stand-in for Minecraft's net.minecraft.util.GsonHelper: typed reads from JSON objects.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    private static JsonElement require(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null) throw new JsonSyntaxException("Missing " + key);
        return element;
    }

    public static String getAsString(JsonObject json, String key) {
        JsonElement element = require(json, key);
        if (!element.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a string");
        return element.getAsString();
    }

    public static int getAsInt(JsonObject json, String key) {
        JsonElement element = require(json, key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + key + " to be an int");
        }
        return element.getAsInt();
    }

    public static int getAsInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? getAsInt(json, key) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? json.get(key).getAsBoolean() : fallback;
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key, JsonObject fallback) {
        if (!json.has(key)) return fallback;
        JsonElement element = json.get(key);
        if (!element.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be an object");
        return element.getAsJsonObject();
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key) {
        JsonElement element = require(json, key);
        if (!element.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be an array");
        return element.getAsJsonArray();
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key, JsonArray fallback) {
        return json.has(key) ? getAsJsonArray(json, key) : fallback;
    }
}

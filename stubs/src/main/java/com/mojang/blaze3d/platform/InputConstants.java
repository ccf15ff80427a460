// Stand-in for Minecraft's InputConstants: SDL key codes and named keys; a key is held where the client's window holds it down.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLKeycode;

public final class InputConstants {
    public static final int KEY_Q = SDLKeycode.SDLK_Q;
    public static final int KEY_R = SDLKeycode.SDLK_R;
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(SDLKeycode.SDLK_UNKNOWN);

    public static Key getKey(String name) {
        // Any name that no getOrCreate call has made yet gives UNKNOWN; Minecraft instead builds a
        // key from a name carrying a type's prefix and throws for other names.
        return BY_NAME.getOrDefault(name, UNKNOWN);
    }

    public static Key getKey(KeyEvent event) {
        return event.key() == SDLKeycode.SDLK_UNKNOWN
                ? Type.SCANCODE.getOrCreate(event.scancode())
                : Type.KEYBOARD.getOrCreate(event.key());
    }

    public static boolean isKeyDown(int key) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.getWindow() != null && client.getWindow().isKeyDown(key);
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            // Not computeIfAbsent: BY_NAME may start InputConstants' own initialisation, which
            // creates UNKNOWN through this same map.
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(prefix + "." + value, this, value);
                BY_NAME.put(key.name, key);
                keys.putIfAbsent(value, key);
                key = keys.get(value);
            }
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that keeps its key, held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final Category category;
    private int key;
    private boolean down;
    private int clickCount;
    @SuppressWarnings("unused")
    private KeyConflictContext conflictContext;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.defaultKey = key;
        this.key = key;
        this.category = category;
    }

    /** Presses or releases the key; each press queues one click. */
    public void setDown(boolean down) {
        // Minecraft's setDown only sets the held state, and its clicks are queued by the static
        // click path rather than here.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDefault() {
        return key == defaultKey;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN.getValue();
    }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && event.key() == key;
    }

    public String saveString() {
        return boundKey().getName();
    }

    public Component getTranslatedKeyMessage() {
        return boundKey().getDisplayName();
    }

    private InputConstants.Key boundKey() {
        return isUnbound() ? InputConstants.UNKNOWN : InputConstants.Type.KEYBOARD.getOrCreate(key);
    }

    public void setKeyConflictContext(KeyConflictContext context) {
        this.conflictContext = context;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}

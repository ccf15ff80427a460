// Stand-in for Minecraft's net.minecraft.client.Options: the client's key bindings and settings, with their values.
package net.minecraft.client;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"));

    // Keyboard keys are SDL scancodes; the two mouse bindings hold the mouse button numbers.
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 8, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 20, INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 9, INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", 2, GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public boolean hideGui;
    public int renderDistance = 12;
    /**
     * Nothing here changes the camera type, so it stays first person, while Minecraft's options
     * switch it when the player cycles the view.
     */
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> cloudRange = new OptionInstance<>(128);
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatHeightUnfocused = new OptionInstance<>(0.4375);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public Options() {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 30 + i, INVENTORY);
        }
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    /**
     * Returns the setting as is, while Minecraft caps it at the server's view distance when the
     * server has sent one.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> cloudRange() {
        return cloudRange;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }

    public OptionInstance<Double> chatWidth() {
        return chatWidth;
    }

    public OptionInstance<Double> chatLineSpacing() {
        return chatLineSpacing;
    }

    public OptionInstance<Double> chatHeightFocused() {
        return chatHeightFocused;
    }

    public OptionInstance<Double> chatHeightUnfocused() {
        return chatHeightUnfocused;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}

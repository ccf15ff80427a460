// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton holding the player, level, options, screens and managers the start sets.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");

    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    public @Nullable Entity cameraEntity;
    public @Nullable GameRenderer gameRenderer;
    public @Nullable LevelRenderer levelRenderer;
    public @Nullable Window window;
    public @Nullable RenderTarget mainRenderTarget;
    public TextureManager textureManager = new TextureManager();
    public @Nullable ItemModelResolver itemModelResolver = new ItemModelResolver();
    public @Nullable ResourceManager resourceManager;
    public @Nullable ClientPacketListener connection;
    public boolean paused;
    public boolean singleplayerServer;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private @Nullable GuiEventListener textInputFocus;
    private int rightClickDelay;

    /** Creates the client; it becomes the instance getInstance answers. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        instance = this;
    }

    /// One client tick: the use delay runs down, the open screen ticks, the keys are handled while no screen is open,
    /// and unless paused the client level ticks its entities and its clock and animates around the player.
    public void tick() {
        if (rightClickDelay > 0) rightClickDelay--;
        if (gui.screen() != null) gui.screen().tick();
        if (player != null && gui.screen() == null) handleKeybinds();
        if (level != null && !paused) {
            level.tickEntities();
            level.tickTime();
            if (player != null) level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        }
    }

    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        while (options.keyPickItem.consumeClick()) pickBlockOrEntity();
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) startUseItem();
        continueAttack(options.keyAttack.isDown());
    }

    /// A left click: the host attacks what the crosshair is on through the game mode; the stand-in has no server
    /// to send it to, so nothing is attacked.
    private boolean startAttack() {
        return false;
    }

    /// The attack button held (breaking a block over time); nothing to break without a server.
    private void continueAttack(boolean down) {
    }

    /// A right click: uses the item after a short delay; without a server nothing is used.
    private void startUseItem() {
        rightClickDelay = 4;
    }

    /// The pick-block button: no creative inventory to pick into in the stand-in.
    private void pickBlockOrEntity() {
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task on the client thread; the stand-in has only the caller's thread, so it runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public @Nullable Entity getCameraEntity() {
        return cameraEntity;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Left or right Shift held (SDL scancodes 225, 229). */
    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    /** Left or right Control held (SDL scancodes 224, 228), or Command on macOS (227, 231). */
    public boolean hasControlDown() {
        return ON_OSX ? InputConstants.isKeyDown(227) || InputConstants.isKeyDown(231)
                : InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228);
    }

    /** Left or right Alt held (SDL scancodes 226, 230). */
    public boolean hasAltDown() {
        return InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230);
    }

    /** Remembers which listener takes typed text, or clears it when that listener loses focus. */
    public void onTextInputFocusChange(GuiEventListener listener, boolean focused) {
        if (focused) textInputFocus = listener;
        else if (textInputFocus == listener) textInputFocus = null;
    }
}

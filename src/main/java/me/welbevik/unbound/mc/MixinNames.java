/*
 * Collects string constants in one holder that cannot be instantiated: full game class names, bare
 * method names and full JVM method descriptors, plus one int constant.
 */
package me.welbevik.unbound.mc;

public final class MixinNames {
    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private MixinNames(){}

    public static final String HUD = "net.minecraft.client.gui.Gui";
    /**
     * The names from here down to the effects entry are bare method names, with no parameter or
     * return types.
     */
    public static final String RENDER = "render";
    public static final String BACKGROUND = "renderBackground";
    public static final String HUD_OVERLAY_MESSAGE = "renderOverlayMessage";
    public static final String HUD_CROSSHAIR = "renderCrosshair";
    public static final String HUD_HOTBAR = "renderHotbarAndDecorations";
    public static final String HUD_EFFECTS = "renderEffects";

    public static final String LEVEL_LOADING_SCREEN = "net.minecraft.client.gui.screens.ReceivingLevelScreen";

    public static final String PARTICLE_PROVIDERS = "net.minecraft.client.particle.ParticleEngine";

    /**
     * A full descriptor is the method name, then the parameter types in JVM form, then the return
     * type. The trailing II are two ints and V is void.
     */
    public static final String TOOLTIP =
            "renderTooltip(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;II)V";
    public static final String COMPONENT_TOOLTIP =
            "renderComponentTooltip(Lnet/minecraft/client/gui/Font;Ljava/util/List;II)V";

    public static final String PLAYER_TRANSFER =
            "changeDimension(Lnet/minecraft/world/level/portal/DimensionTransition;)Lnet/minecraft/world/entity/Entity;";

    public static final String PICK_BLOCK = "pickBlock";

    public static final int LIGHTNING_STRUCK =
            1;

    public static final String CLEAR_LEVEL = "clearClientLevel";
}

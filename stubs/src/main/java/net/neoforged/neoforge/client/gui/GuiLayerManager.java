// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.GuiLayerManager: the HUD layers the mods placed among the vanilla ones, drawn each frame in that order, each unless a RenderGuiLayerEvent.Pre listener cancels it.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class GuiLayerManager {
    /** The vanilla layers, in the order the HUD draws them. */
    private static final List<Identifier> VANILLA = List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
            VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.SPECTATOR_TOOLTIP, VanillaGuiLayers.OVERLAY_MESSAGE);
    private static final List<RegisterGuiLayersEvent.Placed> LAYERS = new ArrayList<>();

    private GuiLayerManager() {
    }

    /// The layers the mods registered (RegisterGuiLayersEvent).
    public static void add(List<RegisterGuiLayersEvent.Placed> layers) {
        LAYERS.addAll(layers);
    }

    /// The mods' layers of a frame, each right above the vanilla layer it names.
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Identifier vanilla : VANILLA) {
            for (RegisterGuiLayersEvent.Placed layer : LAYERS) {
                if (layer.other().equals(vanilla) && !NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer.id())).isCanceled()) {
                    layer.layer().render(graphics, deltaTracker);
                }
            }
        }
    }
}

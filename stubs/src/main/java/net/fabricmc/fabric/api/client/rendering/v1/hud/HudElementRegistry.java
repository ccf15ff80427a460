// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: keeps the HUD elements attached next to others and draws them in the HUD's frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Attached> ATTACHED = new ArrayList<>();

    public static void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        ATTACHED.add(new Attached(anchor, id, element));
    }

    public static List<Attached> attached() {
        return Collections.unmodifiableList(ATTACHED);
    }

    /// The attached elements of a frame, in the order they were attached (the stand-in's vanilla elements draw nothing).
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Attached attached : ATTACHED) attached.element().render(graphics, deltaTracker);
    }

    // An element drawn right after the one named by anchor.
    public record Attached(Identifier anchor, Identifier id, HudElement element) {
    }
}

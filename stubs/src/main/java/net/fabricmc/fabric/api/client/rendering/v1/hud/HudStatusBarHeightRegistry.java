// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudStatusBarHeightRegistry: keeps the status bars stacked on each side of the HUD.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public final class HudStatusBarHeightRegistry {
    private static final List<Bar> LEFT = new ArrayList<>();
    private static final List<Bar> RIGHT = new ArrayList<>();

    public static void addLeft(Identifier id, HeightProvider provider) {
        LEFT.add(new Bar(id, provider));
    }

    public static void addRight(Identifier id, HeightProvider provider) {
        RIGHT.add(new Bar(id, provider));
    }

    // How high the HUD's rows on id's side and the bars registered before id there reach for the camera player, where
    // id's bar starts.
    public static int getHeight(Identifier id) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.getCameraEntity() instanceof Player camera ? camera : null;
        for (List<Bar> side : List.of(LEFT, RIGHT)) {
            int height = side == LEFT ? minecraft.gui.hud.leftHeight : minecraft.gui.hud.rightHeight;
            for (Bar bar : side) {
                if (bar.id().equals(id)) {
                    return height;
                }
                height += bar.provider().getHeight(player);
            }
        }
        return 0;
    }

    @FunctionalInterface
    public interface HeightProvider {
        int getHeight(@Nullable Player player);
    }

    public record Bar(Identifier id, HeightProvider provider) {
    }
}

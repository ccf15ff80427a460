/*
 * Answers the platform's worn-item questions by checking which of two optional companion mods is
 * loaded and handing off to one bridge class per mod. Whether each mod is loaded is read once,
 * when the class initialises, and stays fixed for the run.
 */
package me.welbevik.unbound.neoforge.platform;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.neoforge.artifact.CuriosBridge;
import me.welbevik.unbound.neoforge.artifact.TrinketsBridge;
import me.welbevik.unbound.platform.Artifacts;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

// The Curios and Trinkets companions as one optional bridge.
// Each is named by its mod id.
public final class NeoForgeArtifacts implements Artifacts {

    public static final String CURIOS = "curios";
    public static final String TRINKETS = "trinkets_updated";

    /**
     * Checked at class load; each bridge is only called when its flag is set.
     */
    private static final boolean HAS_CURIOS = ModList.get().isLoaded(CURIOS);
    private static final boolean HAS_TRINKETS = ModList.get().isLoaded(TRINKETS);

    @Override
    public boolean present() {
        return HAS_CURIOS || HAS_TRINKETS;
    }

    @Override
    public String name() {
        // Equal flags mean both mods are loaded or neither is, so the combined label is also
        // returned when present() is false.
        if (HAS_CURIOS == HAS_TRINKETS) return "Curios / Trinkets";
        return HAS_CURIOS ? "Curios" : "Trinkets";
    }
    @Override
    public List<ItemStack> worn(final LivingEntity entity) {
        if (!HAS_CURIOS && !HAS_TRINKETS) return List.of();

        final List<ItemStack> out = new ArrayList<>();
        // With both mods loaded, both bridges append to the same list, Curios items first.
        if (HAS_CURIOS) CuriosBridge.worn(entity, out);
        if (HAS_TRINKETS) TrinketsBridge.worn(entity, out);
        return out;
    }
}

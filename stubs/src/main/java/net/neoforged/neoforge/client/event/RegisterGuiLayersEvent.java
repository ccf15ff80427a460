// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: keeps the HUD layers listeners place among the others.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Placed> layers = new ArrayList<>();

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        layers.add(new Placed(other, id, layer));
    }

    public List<Placed> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    // A layer drawn right above the layer named by other.
    public record Placed(Identifier other, Identifier id, GuiLayer layer) {
    }
}

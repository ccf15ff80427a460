// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent: named only by code written for an older host (neoforge/GuiIconLight), so it has no members.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}

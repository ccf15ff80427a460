// Stand-in for NeoForge's net.neoforged.neoforge.client.model.SeparateTransformsModel: named only by code written for an older host (neoforge/GuiIconLight), so it has no members.
package net.neoforged.neoforge.client.model;

public class SeparateTransformsModel {
}

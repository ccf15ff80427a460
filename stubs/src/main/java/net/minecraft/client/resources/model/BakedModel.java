// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: named only by code written for an older host, so it has no members.
package net.minecraft.client.resources.model;

public class BakedModel {
}

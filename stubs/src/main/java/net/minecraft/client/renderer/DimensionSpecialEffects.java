// Stand-in for Minecraft's DimensionSpecialEffects: a dimension's sky and cloud settings, held by the client level.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
}

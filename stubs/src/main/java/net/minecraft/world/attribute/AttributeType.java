// Stand-in for Minecraft's net.minecraft.world.attribute.AttributeType: the value kind of an environment attribute.
package net.minecraft.world.attribute;

public record AttributeType<V>(String name) {
}

// Stand-in for Minecraft's net.minecraft.world.attribute.AttributeTypes: the value kinds the mod names.
package net.minecraft.world.attribute;

public final class AttributeTypes {
    public static final AttributeType<BedRule> BED_RULE = new AttributeType<>("bed_rule");
    public static final AttributeType<Boolean> BOOLEAN = new AttributeType<>("boolean");
    public static final AttributeType<Float> FLOAT = new AttributeType<>("float");
    public static final AttributeType<org.joml.Vector3fc> RGB_COLOR = new AttributeType<>("rgb_color");
}

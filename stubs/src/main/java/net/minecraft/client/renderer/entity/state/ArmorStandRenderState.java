// Stand-in for Minecraft's ArmorStandRenderState: the armor stand's own display flags.
package net.minecraft.client.renderer.entity.state;

public class ArmorStandRenderState extends HumanoidRenderState {
    public boolean showArms;
    public float wiggle;
}

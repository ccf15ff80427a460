// Stand-in for Minecraft's ItemDisplayEntityRenderState: the item an item display shows.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ItemDisplayEntityRenderState extends DisplayEntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
}

package me.welbevik.unbound.space.station.own;

import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.world.item.Item;

/**
 * The crew contract item; it adds nothing to a described item.
 */
public class CrewContractItem extends DescribedItem {

	/**
	 * Takes the properties unchanged; all behaviour comes from DescribedItem.
	 */
	public CrewContractItem(final Item.Properties properties) {
		super(properties);
	}

}

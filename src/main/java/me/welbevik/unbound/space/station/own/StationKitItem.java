package me.welbevik.unbound.space.station.own;

import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.world.item.Item;

/**
 * A station kit: the parts of one module, or of the next tier ({@code "tier"}), packed to be used
 * on a station socket. The socket does the installing; the kit only says what it holds.
 */
public class StationKitItem extends DescribedItem {

    private final String module;

    public StationKitItem(final String module, final Item.Properties properties) {
        super(properties);
        this.module = module;
    }

    /** The module part this kit installs, as named in the station layouts, or {@code "tier"}. */
    public String module() {
        return module;
    }
}

/*
 * Lists the visual styles a deck block can take and exposes them as the block-state property named
 * style, serialised through each constant's lowercase id.
 */
package me.welbevik.unbound.block.aboard;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum DeckStyle implements StringRepresentable {
    STATION("station"),
    VOID("void"),
    FORGE("forge"),
    LUNAR("lunar"),
    CROWN("crown"),
    IRIS("iris"),
    MOURN("mourn");

    /**
     * Created once and reused by all four deck blocks, so their states share one property
     * instance.
     */
    public static final EnumProperty<DeckStyle> PROPERTY = EnumProperty.create("style", DeckStyle.class);

    private final String id;

    DeckStyle(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}

// Stand-in for Jade's snownee.jade.api.JadeIds: ids of Jade's own providers.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

public final class JadeIds {
    public static final Identifier UNIVERSAL_ENERGY_STORAGE = Identifier.fromNamespaceAndPath("jade", "energy_storage");
}

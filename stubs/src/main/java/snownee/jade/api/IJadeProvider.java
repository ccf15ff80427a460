// Stand-in for Jade's snownee.jade.api.IJadeProvider: a provider named by id, with its priority and whether it can be turned off.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

public interface IJadeProvider {
    Identifier getUid();

    default int getDefaultPriority() {
        return 0;
    }

    default boolean isRequired() {
        return false;
    }
}

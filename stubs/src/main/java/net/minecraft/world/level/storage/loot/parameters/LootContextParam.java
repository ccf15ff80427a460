// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam: a named, typed loot parameter.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;

public final class LootContextParam<T> {
    private final Identifier name;

    public LootContextParam(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}

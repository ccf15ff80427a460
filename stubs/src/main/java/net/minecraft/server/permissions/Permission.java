// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: a named right that needs an operator level.
package net.minecraft.server.permissions;

import net.minecraft.resources.Identifier;

public record Permission(Identifier id, int level) {
}

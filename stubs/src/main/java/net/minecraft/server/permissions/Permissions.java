// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: the rights the mod checks.
package net.minecraft.server.permissions;

import net.minecraft.resources.Identifier;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(Identifier.withDefaultNamespace("commands/gamemaster"), 2);
}

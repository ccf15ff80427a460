// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: the rights someone holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}

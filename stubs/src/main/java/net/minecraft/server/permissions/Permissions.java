// Stand-in for the host type net.minecraft.server.permissions.Permissions (skeleton; members come from the callers).
package net.minecraft.server.permissions;

public class Permissions {
}

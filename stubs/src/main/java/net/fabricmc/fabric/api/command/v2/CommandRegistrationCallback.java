// Stand-in for the host type net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback (skeleton; members come from the callers).
package net.fabricmc.fabric.api.command.v2;

public class CommandRegistrationCallback {
}

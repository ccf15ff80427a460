// Stand-in for the host type net.minecraft.commands.Commands (skeleton; members come from the callers).
package net.minecraft.commands;

public class Commands {
}

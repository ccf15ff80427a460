// Stand-in for the host type net.minecraft.commands.CommandSourceStack (skeleton; members come from the callers).
package net.minecraft.commands;

public class CommandSourceStack {
}

// Stand-in for the host type net.minecraft.commands.arguments.EntityArgument (skeleton; members come from the callers).
package net.minecraft.commands.arguments;

public class EntityArgument {
}

// Stand-in for the host type com.mojang.brigadier.context.CommandContext (skeleton; members come from the callers).
package com.mojang.brigadier.context;

public class CommandContext<T> {
}

// Stand-in for the host type com.mojang.brigadier.exceptions.CommandSyntaxException (skeleton; members come from the callers).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}

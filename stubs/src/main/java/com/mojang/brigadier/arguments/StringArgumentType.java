// Stand-in for the host type com.mojang.brigadier.arguments.StringArgumentType (skeleton; members come from the callers).
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}

// Stand-in for the host type com.mojang.brigadier.arguments.FloatArgumentType (skeleton; members come from the callers).
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}

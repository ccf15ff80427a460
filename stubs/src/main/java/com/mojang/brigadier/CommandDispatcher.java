// Stand-in for the host type com.mojang.brigadier.CommandDispatcher (skeleton; members come from the callers).
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}

// Stand-in for the host type com.mojang.datafixers.util.Pair (skeleton; members come from the callers).
package com.mojang.datafixers.util;

public class Pair<T, U> {
}

// Stand-in for the host type com.mojang.datafixers.util.Function11 (skeleton; members come from the callers).
package com.mojang.datafixers.util;

public class Function11<T, U, V, W, X, Y, Z> {
}

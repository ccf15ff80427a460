// Stand-in for the host type com.mojang.serialization.MapCodec (skeleton; members come from the callers).
package com.mojang.serialization;

public class MapCodec<T> {
}

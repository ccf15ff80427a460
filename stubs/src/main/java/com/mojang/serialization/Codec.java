// Stand-in for the host type com.mojang.serialization.Codec (skeleton; members come from the callers).
package com.mojang.serialization;

public class Codec<T> {
}

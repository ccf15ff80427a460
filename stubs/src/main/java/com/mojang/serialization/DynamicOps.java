// Stand-in for the host type com.mojang.serialization.DynamicOps (skeleton; members come from the callers).
package com.mojang.serialization;

public class DynamicOps<T> {
}

// Stand-in for the host type com.mojang.datafixers.types.Type (skeleton; members come from the callers).
package com.mojang.datafixers.types;

public class Type<T> {
}

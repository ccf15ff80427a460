// Stand-in for the host type com.mojang.datafixers.util.Either (skeleton; members come from the callers).
package com.mojang.datafixers.util;

public class Either<T, U> {
}

// Stand-in for the host type com.mojang.serialization.DataResult (skeleton; members come from the callers).
package com.mojang.serialization;

public class DataResult<T> {
}

// Stand-in for the host type com.mojang.serialization.codecs.RecordCodecBuilder (skeleton; members come from the callers).
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}

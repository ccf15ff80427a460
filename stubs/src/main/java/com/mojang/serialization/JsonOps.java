// Stand-in for the host type com.mojang.serialization.JsonOps (skeleton; members come from the callers).
package com.mojang.serialization;

public class JsonOps {
}

// Stand-in for the host type com.mojang.datafixers.DSL (skeleton; members come from the callers).
package com.mojang.datafixers;

public class DSL {
}

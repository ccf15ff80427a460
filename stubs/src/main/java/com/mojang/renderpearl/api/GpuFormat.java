// Stand-in for the host type com.mojang.renderpearl.api.GpuFormat (skeleton; members come from the callers).
package com.mojang.renderpearl.api;

public class GpuFormat {
}

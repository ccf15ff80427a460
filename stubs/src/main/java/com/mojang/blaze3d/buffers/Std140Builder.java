// Stand-in for the host type com.mojang.blaze3d.buffers.Std140Builder (skeleton; members come from the callers).
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}

// Stand-in for the host type com.mojang.renderpearl.util.UncheckedAutoCloseable (skeleton; members come from the callers).
package com.mojang.renderpearl.util;

public class UncheckedAutoCloseable {
}

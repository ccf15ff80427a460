// Stand-in for the renderpearl UncheckedAutoCloseable: an AutoCloseable whose close throws nothing checked.
package com.mojang.renderpearl.util;

@FunctionalInterface
public interface UncheckedAutoCloseable extends AutoCloseable {
    @Override
    void close();
}

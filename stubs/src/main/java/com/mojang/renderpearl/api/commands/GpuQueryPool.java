// Stand-in for the renderpearl GpuQueryPool: timestamp queries; with no GPU no value is ever ready.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;
import java.util.Arrays;
import java.util.OptionalLong;

public class GpuQueryPool implements UncheckedAutoCloseable {
    public OptionalLong[] getValues(int from, int count) {
        OptionalLong[] values = new OptionalLong[count];
        Arrays.fill(values, OptionalLong.empty());
        return values;
    }

    @Override
    public void close() {
    }
}

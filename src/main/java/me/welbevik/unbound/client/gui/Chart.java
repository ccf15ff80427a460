package me.welbevik.unbound.client.gui;

import org.jspecify.annotations.Nullable;

/// Looks up where a named entry stands on a chart.
public interface Chart {
    /// The position data for the given id, or null when it is not on the chart.
    float @Nullable [] locate(String starId);
}

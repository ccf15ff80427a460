// Stand-in for the renderpearl DeviceInfo: the name and kind of the graphics device.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String name, Type type) {
    public enum Type {
        DISCRETE,
        INTEGRATED,
        CPU,
        VIRTUAL,
        OTHER
    }
}

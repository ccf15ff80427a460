// Stand-in for the renderpearl DeviceInfo: the name and type of the graphics device.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String name, String type) {
}

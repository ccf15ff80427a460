// Stand-in for the host type com.mojang.renderpearl.api.device.DeviceInfo (skeleton; members come from the callers).
package com.mojang.renderpearl.api.device;

public class DeviceInfo {
}

// Stand-in for the host type org.anti_ad.mc.ipn.api.IPNIgnore (skeleton; members come from the callers).
package org.anti_ad.mc.ipn.api;

public @interface IPNIgnore {
}

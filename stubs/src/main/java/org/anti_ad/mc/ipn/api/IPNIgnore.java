// Stand-in for Inventory Profiles' org.anti_ad.mc.ipn.api.IPNIgnore: marks a screen Inventory Profiles leaves alone.
package org.anti_ad.mc.ipn.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IPNIgnore {
}

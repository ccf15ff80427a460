// Stand-in for Mouse Tweaks' yalter.mousetweaks.api.MouseTweaksIgnore: marks a screen Mouse Tweaks leaves alone.
package yalter.mousetweaks.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MouseTweaksIgnore {
}

// Stand-in for the host type yalter.mousetweaks.api.MouseTweaksIgnore (skeleton; members come from the callers).
package yalter.mousetweaks.api;

public @interface MouseTweaksIgnore {
}

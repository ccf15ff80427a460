/*
 * Lets a player store and read the Return used for overlook exits.
 */
package me.welbevik.unbound.space.epilogue;

import org.jspecify.annotations.Nullable;

public interface OverlookHolder {
  Overlook.@Nullable Return unbound$overlookReturn();

  void unbound$setOverlookReturn(Overlook.@Nullable Return value);
}

// Stand-in for the host type dev.architectury.event.CompoundEventResult (skeleton; members come from the callers).
package dev.architectury.event;

public class CompoundEventResult {
}

// Stand-in for the host type me.shedaniel.rei.api.common.entry.EntryStack (skeleton; members come from the callers).
package me.shedaniel.rei.api.common.entry;

public class EntryStack<T> {
}

// Stand-in for Trinkets' slot reference: which trinket slot (group, name, index) a stack sits in and whether it is cosmetic.
package eu.pb4.trinkets.api;

public record SlotReference(String group, String name, int index, boolean cosmetic) {
}

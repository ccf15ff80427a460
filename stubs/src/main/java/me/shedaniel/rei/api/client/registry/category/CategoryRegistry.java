// Stand-in for the host type me.shedaniel.rei.api.client.registry.category.CategoryRegistry (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.registry.category;

public class CategoryRegistry {
}

// Stand-in for the host type me.shedaniel.rei.api.common.category.CategoryIdentifier (skeleton; members come from the callers).
package me.shedaniel.rei.api.common.category;

public class CategoryIdentifier<T> {
}

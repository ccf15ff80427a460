// Stand-in for JEI's mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter: tells apart stacks of one item by their data.
package mezz.jei.api.ingredients.subtypes;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ISubtypeInterpreter<T> {
    @Nullable Object getSubtypeData(T ingredient, UidContext context);
}

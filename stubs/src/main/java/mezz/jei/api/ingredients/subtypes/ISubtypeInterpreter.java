// Stand-in for the host type mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter (skeleton; members come from the callers).
package mezz.jei.api.ingredients.subtypes;

public class ISubtypeInterpreter<T> {
}

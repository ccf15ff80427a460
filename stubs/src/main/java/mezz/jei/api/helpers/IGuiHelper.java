// Stand-in for the host type mezz.jei.api.helpers.IGuiHelper (skeleton; members come from the callers).
package mezz.jei.api.helpers;

public class IGuiHelper {
}

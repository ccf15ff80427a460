// Stand-in for the host type mezz.jei.api.constants.VanillaTypes (skeleton; members come from the callers).
package mezz.jei.api.constants;

public class VanillaTypes {
}

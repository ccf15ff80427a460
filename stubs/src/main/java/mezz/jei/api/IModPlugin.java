// Stand-in for the host type mezz.jei.api.IModPlugin (skeleton; members come from the callers).
package mezz.jei.api;

public interface IModPlugin {
}

// Stand-in for the host type snownee.jade.api.IBlockComponentProvider (skeleton; members come from the callers).
package snownee.jade.api;

public class IBlockComponentProvider {
}

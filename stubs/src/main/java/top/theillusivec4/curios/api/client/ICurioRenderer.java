// Stand-in for the host type top.theillusivec4.curios.api.client.ICurioRenderer (skeleton; members come from the callers).
package top.theillusivec4.curios.api.client;

public interface ICurioRenderer {
}

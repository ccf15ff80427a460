// Stand-in for Curios' top.theillusivec4.curios.api.client.ICuriosScreen: marks Curios' own screens.
package top.theillusivec4.curios.api.client;

public interface ICuriosScreen {
}

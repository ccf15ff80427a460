// Stand-in for older GeckoLib's software.bernie.geckolib.constant.dataticket.DataTicket: a named, typed key for animation data.
package software.bernie.geckolib.constant.dataticket;

public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }
}

// Stand-in for the host type software.bernie.geckolib.constant.dataticket.DataTicket (skeleton; members come from the callers).
package software.bernie.geckolib.constant.dataticket;

public class DataTicket<T> {
}

// Stand-in for the host type com.geckolib.constant.dataticket.DataTicket (skeleton; members come from the callers).
package com.geckolib.constant.dataticket;

public class DataTicket<T> {
}

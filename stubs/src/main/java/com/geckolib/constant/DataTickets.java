// Stand-in for the host type com.geckolib.constant.DataTickets (skeleton; members come from the callers).
package com.geckolib.constant;

public class DataTickets {
}

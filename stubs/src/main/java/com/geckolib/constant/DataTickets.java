// Stand-in for GeckoLib's com.geckolib.constant.DataTickets: the built-in render-state tickets.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    public static final DataTicket<Integer> RENDER_COLOR = DataTicket.create("render_color", Integer.class);
}

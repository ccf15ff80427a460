// Stand-in for REI's me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry: keeps the transfer handlers in registration order.
package me.shedaniel.rei.api.client.registry.transfer;

import java.util.ArrayList;
import java.util.List;

public class TransferHandlerRegistry {
    private final List<TransferHandler> handlers = new ArrayList<>();

    public void register(TransferHandler handler) {
        handlers.add(handler);
    }
}

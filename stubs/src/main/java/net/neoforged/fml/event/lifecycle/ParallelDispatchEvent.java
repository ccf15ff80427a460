// Stand-in for FML's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent: a lifecycle event that keeps work to run on the main thread afterwards.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    // What the loader runs, in order, once every listener has seen the event.
    public List<Runnable> getEnqueuedWork() {
        return Collections.unmodifiableList(work);
    }
}

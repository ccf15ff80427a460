// Stand-in for NeoForge's net.neoforged.neoforge.transfer.resource.Resource: something a handler holds, without an amount; may be empty.
package net.neoforged.neoforge.transfer.resource;

public interface Resource {
    boolean isEmpty();
}

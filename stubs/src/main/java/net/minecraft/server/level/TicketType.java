// Stand-in for Minecraft's net.minecraft.server.level.TicketType: why a chunk is kept loaded, and for how long.
package net.minecraft.server.level;

public record TicketType(long timeout) {
    public static final TicketType ENDER_PEARL = new TicketType(40L);
}

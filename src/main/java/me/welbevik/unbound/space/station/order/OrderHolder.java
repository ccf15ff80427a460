package me.welbevik.unbound.space.station.order;

/// Holds a player's order ledger.
public interface OrderHolder {
	/**
	 * The ledger kept by this holder.
	 */
	OrderLog unbound$orders();
}

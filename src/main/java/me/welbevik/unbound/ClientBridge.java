/*
 * Gives common code one set of client hooks that it can always call. Every method has a default
 * that does nothing or returns a neutral value. A void method ignores its call, and a getter
 * returns EMPTY, ZERO, an empty list, null, a fresh Progress or its own input. ModCommon holds
 * NONE until initClient replaces it with ClientHooks, and callers reach the current one through
 * ModCommon.client().
 */
package me.welbevik.unbound;

import org.jspecify.annotations.Nullable;

/// The seam between the common logic and the client. [#NONE] does nothing; the
/// client entry swaps in the real hooks through [ModCommon#initClient].
public interface ClientBridge {
	/**
	 * Overrides nothing, so every call on it gets the defaults below.
	 */
	ClientBridge NONE = new ClientBridge() { };

	default void openJournal() { }

	default void meteorTick(me.welbevik.unbound.entity.MeteorEntity meteor) { }

	default void rocketTick(me.welbevik.unbound.entity.RocketEntity rocket) { }

	/// The pilot's key input. [Input#EMPTY] unless the client overrides it.
	default net.minecraft.world.entity.player.Input pilotInput(net.minecraft.world.entity.player.Player player) {
		return net.minecraft.world.entity.player.Input.EMPTY;
	}

	default void shipTick(me.welbevik.unbound.space.ShipEntity ship) { }

	default net.minecraft.world.phys.Vec3 shipFrame(me.welbevik.unbound.space.ShipEntity ship) {
		return net.minecraft.world.phys.Vec3.ZERO;
	}

	/**
	 * Gives back relative as it came and ignores intoFrame, so without a client no offset is
	 * pulled toward the frame.
	 */
	default net.minecraft.world.phys.Vec3 shipPull(me.welbevik.unbound.space.ShipEntity ship, net.minecraft.world.phys.Vec3 relative, double intoFrame) {
		return relative;
	}

	/**
	 * Returns the same list it was given, not a copy.
	 */
	default java.util.List<net.minecraft.world.phys.Vec3> shipLights(me.welbevik.unbound.space.ShipEntity ship, java.util.List<net.minecraft.world.phys.Vec3> plant) {
		return plant;
	}

	default void shipyardTick(me.welbevik.unbound.space.yard.ShipyardBlockEntity yard) { }

	default void deviceTick(me.welbevik.unbound.machine.DeviceBlockEntity device) { }

	default void refineryTick(me.welbevik.unbound.block.machine.RefineryBlockEntity refinery) { }

	default void droneTick(net.minecraft.world.entity.Entity orb) { }

	default java.util.List<me.welbevik.unbound.network.BeltFieldsPayload.Patch> beltFields() {
		// List.of() is immutable, so callers must not add to the result.
		return java.util.List.of();
	}

	default void shipImpact(me.welbevik.unbound.space.ShipEntity ship, float force) { }

	default net.minecraft.world.entity.player.@Nullable Player localPlayer() {
		// Without a client there is no local player, so callers must handle null.
		return null;
	}

	default void notice(me.welbevik.unbound.notice.Notice.Kind kind, net.minecraft.network.chat.Component subject, float power, boolean pinned) { }

	default me.welbevik.unbound.progress.Progress progress() {
		// A new Progress on each call, so nothing written to one result shows up in the next.
		return new me.welbevik.unbound.progress.Progress();
	}

	default void sampleHint(net.minecraft.world.item.ItemStack sample, java.util.function.Consumer<net.minecraft.network.chat.Component> into) { }

	default void gearHint(net.minecraft.world.item.ItemStack stack, java.util.function.Consumer<net.minecraft.network.chat.Component> into) { }
}

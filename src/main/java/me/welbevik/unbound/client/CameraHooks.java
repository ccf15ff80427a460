package me.welbevik.unbound.client;

import me.welbevik.unbound.client.event.InnerPlanetsClient;
import me.welbevik.unbound.client.flight.FlightCamera;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.moment.MomentCamera;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.space.ShipCamera;
import me.welbevik.unbound.client.space.SpaceZoom;
import me.welbevik.unbound.client.space.cockpit.CockpitModel;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.emitter.EmitterCamera;
import me.welbevik.unbound.client.weather.RiftsFx;
import me.welbevik.unbound.mc.client.Cam;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The bodies behind the camera hooks, kept out of the mixin classes themselves.
 *
 * <p>Everything here that touches the camera goes through {@link Rig}.
 */
public final class CameraHooks {
	private CameraHooks() {}

	/** Lets the active observation, if any, update itself for this frame. */
	public static void frame(float partialTick) {
		Observation observation = Observation.current();
		if (observation != null) observation.frame(partialTick);
	}

	/**
	 * Everything the mod drives on the camera once it has been aligned with its entity.
	 *
	 * <p>A flight or ship shot takes the camera over completely; the rest stack on top of each other in order.
	 */
	public static void aligned(Camera camera, float partialTick) {
		// The cast only succeeds on a camera that implements Rig; any other Camera throws
		// ClassCastException here.
		Rig rig = (Rig) camera;

		// A flight shot returns early, so no ship, emitter, tremor, shake or moment work runs
		// while it is active.
		FlightCamera.Shot flight = FlightCamera.shot(partialTick);
		if (flight != null) {
			rig.unbound$turn(flight.yaw(), flight.pitch());
			rig.unbound$place(flight.position());
			rig.unbound$detach(true);
			return;
		}

		// Checked only when there is no flight shot, and it also returns early.
		ShipCamera.Shot ship = ShipCamera.shot(partialTick);
		if (ship != null) {
			rig.unbound$turn(ship.yaw(), ship.pitch());
			rig.unbound$place(ship.position());
			rig.unbound$detach(true);
			return;
		}

		// The emitter is handed the camera's current pose. It does not return, so tremors and
		// moments still stack on top of it.
		EmitterCamera.Shot compound = EmitterCamera.shot(partialTick, Cam.pos(camera), Cam.yRot(camera), Cam.xRot(camera));
		if (compound != null) {
			rig.unbound$turn(compound.yaw(), compound.pitch());
			rig.unbound$place(compound.position());
			rig.unbound$detach(true);
		}

		// Offsets are added to the rotation as it stands now, including any emitter turn. Index 0
		// is yaw and index 1 is pitch.
		float[] quake = InnerPlanetsClient.tremor(partialTick);
		if (quake != null) rig.unbound$turn(Cam.yRot(camera) + quake[0], Cam.xRot(camera) + quake[1]);

		Vec2 storm = RiftsFx.shake(partialTick);
		if (storm != null) rig.unbound$turn(Cam.yRot(camera) + storm.x, Cam.xRot(camera) + storm.y);

		// A moment sets an absolute yaw and pitch, so it replaces the tremor and storm offsets
		// applied above. Only the scene shake below still adds to it.
		MomentCamera.Shot moment = MomentCamera.shot(camera, partialTick);
		if (moment != null) {
			rig.unbound$turn(moment.yaw(), moment.pitch());
			rig.unbound$place(moment.position());
			rig.unbound$detach(moment.outside());
		}

		Vec2 scene = MomentScene.shake(partialTick);
		if (scene != null) rig.unbound$turn(Cam.yRot(camera) + scene.x, Cam.xRot(camera) + scene.y);
	}

	/** The small tail effects, stacked on top of wherever the camera has settled. */
	public static void settled(Camera camera) {
		Rig rig = (Rig) camera;

		// This hook has no partial tick, so 0 is passed.
		Vec2 shake = FlightFx.shake(0f);
		if (shake != null) rig.unbound$turn(Cam.yRot(camera) + shake.x, Cam.xRot(camera) + shake.y);

		float drop = FlightFx.cameraDrop();
		CockpitModel cockpit = CockpitView.current();
		// Inside a cockpit the drop is scaled by cell * 14, capped at 1. A cell of 0.05 keeps 0.7
		// of the drop, a cell of 1/14 or more keeps all of it, and a cell of 0 cancels it.
		if (cockpit != null) drop *= Math.min(1f, cockpit.cell * 14f);
		if (drop != 0f) rig.unbound$place(Cam.pos(camera).add(0.0, -drop, 0.0));

		float roll = FlightFx.roll(0f);
		if (roll != 0f) rig.unbound$roll(roll);
	}

	/** The field of view after the observation, flight and space zoom have had their say. */
	public static float fov(float fov) {
		Observation observation = Observation.current();
		if (observation != null) fov = observation.fieldOfView(fov);
		// The observation adjusts the value first, then flight, and the space zoom has the last
		// word.
		return SpaceZoom.fov(FlightFx.fieldOfView(fov));
	}

	/**
	 * The camera as the mixin exposes it.
	 */
	public interface Rig {
		void unbound$turn(float yRot, float xRot);

		void unbound$place(Vec3 position);

		void unbound$detach(boolean thirdPerson);

		/** Tilt the horizon. */
		void unbound$roll(float degrees);
	}
}

package me.welbevik.unbound.space.far;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry of the gesture figures: vertices are laid out as angular offsets
 * in the plane perpendicular to the heading of the target.
 */
public final class FarFigure {

	/** Angular tolerance, in degrees, of the server's vertex check. */
	public static final float SERVER_GRIP = 11.0f;

	private FarFigure() {}

	/** Whether the figure is drawn in full: always for the way home, otherwise until the destination is visited. */
	public static boolean full(FarTarget target, boolean played) {
		// A null destination means the way home.
		return target.to() == null || !played;
	}

	/** The figure's offsets, from the road. */
	public static float[][] offsets(FarTarget target, boolean full) {
		return target.road().figure(target.to() != null ? target.to() : null, full);
	}

	/** The figure's vertices as directions around the target's heading. */
	public static List<Vec3> vertices(FarTarget target, boolean full) {
		return vertices(FarPlaces.heading(target), offsets(target, full));
	}

	/**
	 * Each offset pair is {horizontal, vertical} in degrees. The output has one vertex per pair,
	 * in the same order.
	 */
	public static List<Vec3> vertices(Vec3 forward, float[][] offsets) {
		Vec3[] basis = basis(forward);
		List<Vec3> out = new ArrayList<>(offsets.length);
		for (float[] o : offsets) out.add(at(forward, basis, o[0], o[1]));
		return out;
	}

	/** Right and up vectors perpendicular to {@code forward}. */
	public static Vec3[] basis(Vec3 forward) {
		// This is forward crossed with world up. If forward is nearly vertical that product
		// vanishes, so the z axis is used instead.
		Vec3 right = forward.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1.0e-4) right = forward.cross(new Vec3(0, 0, 1));
		right = right.normalize();
		// up is perpendicular to both right and forward, so the basis is orthonormal for a unit
		// forward.
		Vec3 up = right.cross(forward).normalize();
		return new Vec3[] {right, up};
	}

	/** The direction offset from {@code forward} by the given horizontal and vertical angles, in degrees. */
	public static Vec3 at(Vec3 forward, Vec3[] basis, float horizontal, float vertical) {
		// The tangent places the offset on a plane one unit along forward. With forward unit and
		// vertical 0, horizontal 45 gives forward + right, exactly 45 degrees off. An offset of
		// ±90 has no finite tangent.
		double h = Math.tan(Math.toRadians(horizontal));
		double v = Math.tan(Math.toRadians(vertical));
		return forward.add(basis[0].scale(h)).add(basis[1].scale(v)).normalize();
	}

	/** The angle between the view and a vertex, in degrees. */
	public static double between(Vec3 aim, Vec3 vertex) {
		double c = aim.normalize().dot(vertex.normalize());
		// The clamp keeps acos from returning NaN when rounding pushes the dot product just past
		// ±1.
		return Math.toDegrees(Math.acos(Math.clamp(c, -1.0, 1.0)));
	}

	/**
	 * The angular deviation of the aim from the great-circle arc between the
	 * vertices; beyond the arc's ends, the angle to the nearer vertex.
	 */
	public static double off(Vec3 aim, Vec3 start, Vec3 end) {
		Vec3 normal = start.cross(end);
		// Parallel or opposite ends span no plane, so the angle to start is used.
		if (normal.lengthSqr() < 1.0e-9) return between(aim, start);
		normal = normal.normalize();
		double off = Math.toDegrees(Math.asin(Math.clamp(aim.normalize().dot(normal), -1.0, 1.0)));
		// the aim projected onto the arc's plane: does it fall beyond either end of the arc
		Vec3 inPlane = aim.subtract(normal.scale(aim.dot(normal)));
		// An aim along the normal has no projection on the plane; the nearer vertex is used.
		if (inPlane.lengthSqr() < 1.0e-9) return Math.min(between(aim, start), between(aim, end));
		double arc = between(start, end);
		// The 0.5 degree slack keeps aims right at an end counted as on the arc.
		if (between(inPlane, start) > arc + 0.5 || between(inPlane, end) > arc + 0.5) {
			return Math.min(between(aim, start), between(aim, end));
		}
		return Math.abs(off);
	}

	/** The ship's nose direction from its yaw and pitch. */
	public static Vec3 nose(float yaw, float pitch) {
		// directionFromRotation takes pitch first.
		return Vec3.directionFromRotation(pitch, yaw);
	}
}

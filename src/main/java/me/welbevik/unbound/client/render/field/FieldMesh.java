/*
 * Builds a triangle mesh of the unit sphere by splitting each of the 20 icosahedron faces into a
 * frequency-n triangular grid, pushing every grid point out to unit length and merging points from
 * neighbouring faces that round to the same key. The constructor packs vertex positions into
 * centers and triangle index triples into faces. For each vertex it also packs the normalized
 * centroids of the triangles touching it into corners, sorted by angle around the vertex. of
 * builds one mesh per clamped frequency on first request and reuses it afterwards, and
 * frequencyFor derives a frequency from a size and a layer count.
 */
package me.welbevik.unbound.client.render.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Geodesic polyhedron: the icosahedron with every face subdivided into a triangular
 * frequency-n grid, projected onto the unit sphere. Each grid vertex is one cell (its
 * position). For each cell we also precompute the normalized centroids of its
 * neighbouring triangles, in angular order around the cell, padded to six corners.
 *
 * Memoized per frequency. All buffers are packed floats/ints.
 */
public final class FieldMesh {

	/**
	 * Frequency bounds enforced by of; BUILT has MOST + 1 slots so every clamped frequency indexes
	 * it directly.
	 */
	public static final int MOST = 12;
	public static final int LEAST = 3;

	public final int frequency;
	public final int cells;
	/**
	 * Three floats per cell; a cell's index is its position in this array divided by three.
	 */
	public final float[] centers;
	/**
	 * Eighteen floats per cell: six xyz corners, so corner i of cell v starts at v * 18 + i * 3.
	 */
	public final float[] corners;
	/**
	 * Each face contributes n * n triangles, so for frequency 3 this is 20 * 9 = 180.
	 */
	public final int triangles;

	/**
	 * Three cell indices per triangle, in the same order as the triangle list.
	 */
	public final int[] faces;

	private static final FieldMesh[] BUILT = new FieldMesh[MOST + 1];

	private FieldMesh(int frequency) {
		this.frequency = frequency;
		final int n = frequency;

		final float phi = (1f + Mth.sqrt(5f)) / 2f;
		final float[][] ico = {
				{-1, phi, 0}, {1, phi, 0}, {-1, -phi, 0}, {1, -phi, 0},
				{0, -1, phi}, {0, 1, phi}, {0, -1, -phi}, {0, 1, -phi},
				{phi, 0, -1}, {phi, 0, 1}, {-phi, 0, -1}, {-phi, 0, 1},
		};
		final int[][] face = {
				{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
				{1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
				{3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
				{4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1},
		};

		List<float[]> verts = new ArrayList<>();
		Map<Long, Integer> vertByKey = new HashMap<>();
		List<int[]> tris = new ArrayList<>();

		for (int[] f : face) {
			float[] a = ico[f[0]];
			float[] b = ico[f[1]];
			float[] c = ico[f[2]];

			// grid[i][j] holds the merged cell index for point a + (b - a) * i / n + (c - a) * j /
			// n; only entries with i + j <= n are filled.
			int[][] grid = new int[n + 1][n + 1];
			for (int i = 0; i <= n; i++) {
				for (int j = 0; i + j <= n; j++) {

					float x = a[0] + (b[0] - a[0]) * i / n + (c[0] - a[0]) * j / n;
					float y = a[1] + (b[1] - a[1]) * i / n + (c[1] - a[1]) * j / n;
					float z = a[2] + (b[2] - a[2]) * i / n + (c[2] - a[2]) * j / n;

					float len = Mth.sqrt(x * x + y * y + z * z);
					x /= len;
					y /= len;
					z /= len;

					// Quantized position key so vertices shared between faces are merged
					long key = ((Math.round(x * 20000.0) & 0x1FFFFFL) << 42)
							| ((Math.round(y * 20000.0) & 0x1FFFFFL) << 21)
							| (Math.round(z * 20000.0) & 0x1FFFFFL);
					// Scaled coordinates stay within about ±20000, which fits in each masked
					// 21-bit field, so the three fields never overlap.
					Integer idx = vertByKey.get(key);
					if (idx == null) {
						idx = verts.size();
						vertByKey.put(key, idx);
						verts.add(new float[] {x, y, z});
					}
					grid[i][j] = idx;
				}
			}
			for (int i = 0; i < n; i++) {
				for (int j = 0; i + j < n; j++) {
					tris.add(new int[] {grid[i][j], grid[i + 1][j], grid[i][j + 1]});
					// The inverted triangle needs grid[i + 1][j + 1], which exists only while i +
					// j + 2 <= n.
					if (i + j < n - 1) {
						tris.add(new int[] {grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1]});
					}
				}
			}
		}

		this.cells = verts.size();
		this.triangles = tris.size();

		this.centers = new float[cells * 3];
		for (int v = 0; v < cells; v++) {
			System.arraycopy(verts.get(v), 0, centers, v * 3, 3);
		}
		this.faces = new int[triangles * 3];
		// Incident triangle indices per cell; every cell has five or six, which the size-6 angle
		// and ord buffers below depend on.
		List<List<Integer>> triAround = new ArrayList<>(cells);
		for (int i = 0; i < cells; i++) {
			triAround.add(new ArrayList<>(6));
		}
		for (int t = 0; t < triangles; t++) {
			int[] tri = tris.get(t);
			System.arraycopy(tri, 0, faces, t * 3, 3);
			for (int v : tri) {
				triAround.get(v).add(t);
			}
		}
		this.corners = new float[cells * 18];

		float[] angle = new float[6];
		float[][] ord = new float[6][];
		for (int v = 0; v < cells; v++) {
			float cx = centers[v * 3], cy = centers[v * 3 + 1], cz = centers[v * 3 + 2];

			// The helper axis is world Y unless the cell lies near a pole, where it switches to X
			// so the cross product below does not collapse to near zero.
			float hx = Math.abs(cy) < 0.9f ? 0 : 1;
			float hy = Math.abs(cy) < 0.9f ? 1 : 0;
			// t is the helper axis crossed with the cell position, a unit tangent at the cell.
			float tx = hy * cz, ty = -hx * cz, tz = hx * cy - hy * cx;
			float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
			tx /= tl;
			ty /= tl;
			tz /= tl;

			// b = c × t completes the tangent frame, so projecting onto t and b gives 2D
			// coordinates around the cell.
			float bx = cy * tz - cz * ty, by = cz * tx - cx * tz, bz = cx * ty - cy * tx;

			List<Integer> around = triAround.get(v);
			int m = around.size();
			for (int j = 0; j < m; j++) {
				int[] tri = tris.get(around.get(j));

				float ox = 0, oy = 0, oz = 0;
				for (int vertex : tri) {
					ox += centers[vertex * 3];
					oy += centers[vertex * 3 + 1];
					oz += centers[vertex * 3 + 2];
				}
				float ol = Mth.sqrt(ox * ox + oy * oy + oz * oz);
				ord[j] = new float[] {ox / ol, oy / ol, oz / ol};

				float ex = ord[j][0] - cx, ey = ord[j][1] - cy, ez = ord[j][2] - cz;
				// The angle lies in (-π, π] and orders centroids around the cell.
				angle[j] = (float) Math.atan2(ex * bx + ey * by + ez * bz, ex * tx + ey * ty + ez * tz);
			}

			// An insertion sort by angle, moving each centroid together with its angle.
			for (int i = 1; i < m; i++) {
				float ka = angle[i];
				float[] kv = ord[i];
				int k = i - 1;
				while (k >= 0 && angle[k] > ka) {
					angle[k + 1] = angle[k];
					ord[k + 1] = ord[k];
					k--;
				}
				angle[k + 1] = ka;
				ord[k + 1] = kv;
			}

			for (int i = 0; i < 6; i++) {
				// Pad every cell to exactly 6 corners; cells with fewer neighbouring triangles
				// get the normalized midpoint of their last and first corners.
				float[] cv = i < m ? ord[i] : normal(ord[m - 1][0] + ord[0][0], ord[m - 1][1] + ord[0][1], ord[m - 1][2] + ord[0][2]);
				corners[v * 18 + i * 3] = cv[0];
				corners[v * 18 + i * 3 + 1] = cv[1];
				corners[v * 18 + i * 3 + 2] = cv[2];
			}
		}
	}

	private static float[] normal(float x, float y, float z) {
		float l = Mth.sqrt(x * x + y * y + z * z);
		return new float[] {x / l, y / l, z / l};
	}

	/**
	 * Out-of-range requests map to the nearest bound, so of(20) returns the frequency-12 mesh.
	 */
	public static FieldMesh of(int frequency) {
		int f = Mth.clamp(frequency, LEAST, MOST);
		FieldMesh m = BUILT[f];
		if (m == null) {
			m = new FieldMesh(f);
			BUILT[f] = m;
		}
		return m;
	}

	/**
	 * For example, size 5 gives round(5 * 1.1 / 1.35) = round(4.07) = 4, and with 3 layers the
	 * upper bound min(12, 3) caps the result at 3.
	 */
	public static int frequencyFor(float size, int layers) {
		int f = Math.round(size * 1.1f / 1.35f);
		return Mth.clamp(f, LEAST, Math.min(MOST, layers));
	}
}

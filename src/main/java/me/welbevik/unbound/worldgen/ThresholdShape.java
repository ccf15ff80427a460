package me.welbevik.unbound.worldgen;

/** The threshold shrine: a disc platform with a central well, an inlaid pattern, braziers, a plaque and a ring gate behind it, with a skirt tapering below. */
public final class ThresholdShape {
  /**
   * Material codes returned by material. 0 means nothing is placed.
   */
  public static final int PLATFORM = 18, INLAY = 19, RING = 20, BRAZIER = 21, PLAQUE = 22, PEDESTAL = 23;

  private static final double DISC = 16.0;
  private static final double WELL = 3.2;
  private static final int HORN = 13;
  private static final double GATE_INNER = 4.5, GATE_OUTER = 6.0, GATE_UP = 6.5;
  private static final int GATE_BACK = 9;
  private static final int PLAQUE_FRONT = 8;

  private final int cx, cy, cz;

  public ThresholdShape(final double centerX, final double centerY, final double centerZ) {
    // Floored so that a center at -0.5 lands on block -1, not 0.
    this.cx = (int) Math.floor(centerX);
    this.cy = (int) Math.floor(centerY);
    this.cz = (int) Math.floor(centerZ);
  }

  public int x() {
    return this.cx;
  }

  public int y() {
    return this.cy;
  }

  public int z() {
    return this.cz;
  }

  /** The plaque's block. */
  public int[] plaque() {
    // The same block material gives the plaque: dz = GATE_BACK - 1 = 8, two above the center.
    return new int[] {this.cx, this.cy + 2, this.cz + PLAQUE_FRONT};
  }

  /** Whether a box could reach the shrine at all — the cheap reject before it is built block by block. */
  public boolean touches(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
    // This must enclose every block material can fill, or parts of the shrine are skipped.
    return maxX >= this.cx - DISC - 1.0
        && minX <= this.cx + DISC + 1.0
        && maxZ >= this.cz - DISC - 1.0
        && minZ <= this.cz + DISC + 1.0
        && maxY >= this.cy - HORN - 3
        && minY <= this.cy + GATE_UP + GATE_OUTER + 2.0;
  }

  /** The material at a block, or 0 where nothing goes. */
  public int material(final int x, final int y, final int z) {
    final int dx = x - this.cx;
    final int dy = y - this.cy;
    final int dz = z - this.cz;
    final double horizontal = Math.sqrt(dx * dx + dz * dz);
    if (horizontal > DISC + 1 || dy < -DISC || dy > HORN + 0.5) {
      return 0;
    }

    if (dx == 0 && dz == GATE_BACK - 1) {
      if (dy == 2) {
        return PLAQUE;
      }
      if (dy == 1) {
        return PEDESTAL;
      }
    }
    // Braziers on pedestals stand at the four corners (±8, ±8), about 11.3 out and inside the
    // disc.
    if (Math.abs(dx) == GATE_BACK - 1 && Math.abs(dz) == GATE_BACK - 1) {
      if (dy == 2) {
        return BRAZIER;
      }
      if (dy == 1) {
        return PEDESTAL;
      }
    }

    // The gate ring is two blocks thick, at dz = -9 and -10. It is a circle in x and y about the
    // point 6.5 above the center.
    if (dy >= 1 && (dz == -GATE_BACK || dz == -GATE_BACK - 1)) {
      final double distance = Math.sqrt(dx * dx + (dy - GATE_UP) * (dy - GATE_UP));
      if (distance >= GATE_INNER && distance <= GATE_OUTER) {
        // The ring leaves a gap between 18 and 84 degrees.
        final double angle = Math.toDegrees(Math.atan2(dy - GATE_UP, dx));
        if (!(angle > 18.0 && angle < 84.0)) {
          return RING;
        }
      }
    }

    if (dy > 1) {
      return 0;  // Above the platform only the gate stands.
    }
    if (horizontal < WELL) {
      return 0;  // The well stays open.
    }

    // The top of the platform holds only a ring around the well, from 3.2 to under 4.3 out.
    if (dy == 1) {
      return horizontal < WELL + 1.1 ? INLAY : 0;
    }
    // Three layers, dy -2 to 0, reaching out to 16. The top layer is inlaid around the well, along
    // rings at 7 and 13, and along the diagonals between them.
    if (dy >= -2) {
      return horizontal > DISC ? 0 : dy == 0 && (horizontal < WELL + 1.1
          || Math.abs(horizontal - 7.0) < 0.6
          || Math.abs(horizontal - 13.0) < 0.6
          || (Math.abs(dx) == Math.abs(dz) && horizontal > 7.0 && horizontal < 13.0)) ? INLAY : PLATFORM;
    }
    // The skirt below the platform tapers with depth.
    final double flare = (-2 - dy) / (double) HORN;
    final double reach = Math.max(DISC * Math.pow(Math.max(0.0, 1.0 - flare), 0.8), WELL + 1.5 - flare * 1.5);
    return horizontal <= reach && flare <= 1.0 ? PLATFORM : 0;
  }
}

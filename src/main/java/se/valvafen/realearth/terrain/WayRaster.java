package se.valvafen.realearth.terrain;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;

/**
 * Draws the OSM linear features (roads, railways and bridges) into a chunk's raster cells and
 * grades the ground along them.
 */
final class WayRaster {

  /** How far, in meters, the ground may be moved to meet a road grade that did not lift it. */
  private static final double MAX_LEVELLING_METERS = 3;
  /** Height of a deck above the ground, in blocks, from which it stays a bridge over dry land. */
  private static final double DECK_MIN_BLOCKS = 3;
  /** Half-width of a railway bed, in meters. */
  private static final double RAIL_BED_HALF_METERS = 1.75;

  private WayRaster() {}

  /**
   * Paints the given roads and rail lines into the chunk's {@code way} raster, grading the ground
   * along each to its deck (see {@link Bridges}) or to the ramp anchors at its ends, and records
   * free-standing decks in {@code deckMeters}.
   */
  static void apply(TerrainField field, ChunkTerrain t, Map<Long, ProcessedTile> tiles,
      double[] sx, double[] sy, boolean[] onGlobe,
      List<OsmWater.Way> ways, Bridges.Network bridges,
      int chunkX, int chunkZ,
      boolean roads, boolean rails) {
    final int n = 18;
    final int centre = ChunkTerrain.index(8, 8);

    // Bounding box of the chunk's samples, used to cull ways that cannot reach it.
    double bx0 = Double.MAX_VALUE, bx1 = -Double.MAX_VALUE, by0 = Double.MAX_VALUE, by1 = -Double.MAX_VALUE;
    // The samples form an 18 by 18 grid, one ring wider than the chunk's 16 by 16 columns, so n *
    // n is 324 entries in each sample array.
    for (int k = 0; k < n * n; k++) {
      if (!onGlobe[k]) continue;
      bx0 = Math.min(bx0, sx[k]); bx1 = Math.max(bx1, sx[k]);
      by0 = Math.min(by0, sy[k]); by1 = Math.max(by1, sy[k]);
    }
    // With no sample on the globe the box stays inverted (bx0 > bx1) and nothing is drawn; a box
    // wider than 1000 tile units is also skipped rather than tested against every way.
    if (bx0 > bx1 || bx1 - bx0 > 1000) return;

    double latitude = t.latitude[centre];
    double sampleMeters = Mercator.sampleSpacingMeters(latitude);
    double blocksPerMeter = field.projection().blocksPerMeter(latitude);

    int cells = n * n;
    // The ground height the winning way of each cell asks for.
    double[] targetMeters = new double[cells];
    // Whether that grade was lifted onto a deck or a ramp rather than read off the ground.
    boolean[] gradeLifted = new boolean[cells];
    Arrays.fill(targetMeters, Double.NaN);
    // The height of a bridge deck standing free over the cell.
    double[] deckAltitudeMeters = new double[cells];
    Arrays.fill(deckAltitudeMeters, Double.NaN);
    double[] positionAlong = new double[5];

    for (OsmWater.Way way : ways) {
      boolean isRail = way.kind() == Ways.RAIL || way.kind() == Ways.TRAM;
      if (isRail ? !rails : !roads) continue;
      double drawnHalf = isRail
          ? Math.max(RAIL_BED_HALF_METERS, 1.5 / blocksPerMeter)
          : Math.max(way.widthMeters() * 0.5, 0.55 / blocksPerMeter);
      // The cull margin is in tile units: a 6 m road at 2 m sample spacing gives 3 / 2 + 1 = 2.5
      // units around the box.
      double searchRadius = drawnHalf / sampleMeters + 1;
      if (way.maxX() < bx0 - searchRadius || way.minX() > bx1 + searchRadius
          || way.maxY() < by0 - searchRadius || way.minY() > by1 + searchRadius) continue;
      // Railways are painted as track.
      byte kind = isRail ? Ways.RAIL_BED : way.kind();
      Bridges.Run run = way.bridge() ? bridges.runOf.get(way) : null;
      // Ramp anchors at the way's ends, if a bridge lands there.
      double[] pts = way.points();
      // Only ground ways look up ramp anchors; a bridge takes its height from its run instead.
      double rampStart = way.bridge() ? Double.NaN : bridges.anchors.getOrDefault(Bridges.node(pts[0], pts[1]), Double.NaN);
      double rampEnd = way.bridge() ? Double.NaN : bridges.anchors.getOrDefault(Bridges.node(pts[pts.length - 2], pts[pts.length - 1]), Double.NaN);
      for (int k = 0; k < cells; k++) {
        if (!onGlobe[k]) continue;
        // A bridge competes with other decks; a ground way with other ground ways, unless a deck stands there.
        if (way.bridge() ? kind < t.deckWay[k] : (kind < t.way[k] && Double.isNaN(deckAltitudeMeters[k]))) continue;
        nearest(way.points(), sx[k], sy[k], positionAlong);
        double distanceMeters = positionAlong[0] * sampleMeters;
        if (distanceMeters > drawnHalf) continue;
        double gradeMeters = TerrainField.splineHeight(tiles, positionAlong[1], positionAlong[2]);
        boolean lifted = false;
        if (way.bridge()) {
          // Both run lookups are NaN when the way has no run, which leaves the ground grade in
          // place.
          double deck = run == null ? Double.NaN : run.heightOnWay(way, positionAlong[3], positionAlong[4]);
          double runFraction = run == null ? Double.NaN : run.positionOnWay(way, positionAlong[3], positionAlong[4]);
          // The ends of a run over dry land are left to the approaches.
          if (!Double.isNaN(runFraction) && (runFraction <= 1.0e-6 || runFraction >= run.length() - 1.0e-6)
              && Float.isNaN(t.waterMeters[k])) continue;
          if (!Double.isNaN(deck)) {
            // Over water, or high enough above the ground, the deck stands free; otherwise the ground is raised to it.
            if (!Float.isNaN(t.waterMeters[k])
                || (deck - t.groundMeters[k]) * blocksPerMeter >= DECK_MIN_BLOCKS) {
              if (kind >= t.deckWay[k]) {
                deckAltitudeMeters[k] = deck;
                t.deckWay[k] = kind;
              }
              // A free-standing deck never claims the ground way, so the road beneath keeps its
              // own cell.
              continue;
            }
            gradeMeters = deck;
            lifted = true;
          }
        } else if (!Double.isNaN(rampStart) || !Double.isNaN(rampEnd)) {
          // A ramp falls away from each anchored end at 0.3 m per meter.
          double fromStartMeters = positionAlong[3] * sampleMeters;
          // positionAlong[4] is the whole line's length, so this is the distance left to the far
          // end.
          double fromEndMeters = (positionAlong[4] - positionAlong[3]) * sampleMeters;
          // Each ramp falls 0.3 m per meter from its anchor: an anchor at 12 m still asks for 9 m
          // after 10 m along, and the higher of the two ramps wins.
          double anchorMeters = Math.max(
              Double.isNaN(rampStart) ? Double.NEGATIVE_INFINITY : rampStart - Bridges.GRADIENT * fromStartMeters,
              Double.isNaN(rampEnd) ? Double.NEGATIVE_INFINITY : rampEnd - Bridges.GRADIENT * fromEndMeters);
          if (anchorMeters > gradeMeters) {
            gradeMeters = anchorMeters;
            lifted = true;
          }
        }
        // The higher-priority way wins the cell; between equals, the higher grade.
        if (kind > t.way[k] || (kind == t.way[k] && !(gradeMeters <= targetMeters[k]))) {
          t.way[k] = kind;
          targetMeters[k] = gradeMeters;
          gradeLifted[k] = lifted;
        }
      }
      if (isRail) {
        double[] trackPosition = new double[5];
        // The track callback repeats the cell grading so rails follow the same deck and ramp
        // heights as the ground beneath them.
        RailTracks.trace(field, t, way, chunkX, chunkZ, deckAltitudeMeters, false, (px, py) -> {
          nearest(way.points(), px, py, trackPosition);
          double alt = TerrainField.splineHeight(tiles, trackPosition[1], trackPosition[2]);
          if (way.bridge()) {
            double runAlt = run == null ? Double.NaN : run.heightOnWay(way, trackPosition[3], trackPosition[4]);
            return Double.isNaN(runAlt) ? alt : runAlt;
          }
          double fromStartMeters = trackPosition[3] * sampleMeters;
          double fromEndMeters = (trackPosition[4] - trackPosition[3]) * sampleMeters;
          double anchorMeters = Math.max(
              Double.isNaN(rampStart) ? Double.NEGATIVE_INFINITY : rampStart - Bridges.GRADIENT * fromStartMeters,
              Double.isNaN(rampEnd) ? Double.NEGATIVE_INFINITY : rampEnd - Bridges.GRADIENT * fromEndMeters);
          return Math.max(alt, anchorMeters);
        });
      }
    }
    // Run only after every rail way has been traced, so track ends can be joined across ways.
    if (rails) RailTracks.joinEnds(t);

    for (int k = 0; k < cells; k++) {
      // A deck over dry land that sits close above the ground grade is merged into the ground instead.
      if (!Double.isNaN(deckAltitudeMeters[k]) && t.way[k] != 0 && !Double.isNaN(targetMeters[k])
          && Float.isNaN(t.waterMeters[k])
          && (deckAltitudeMeters[k] - targetMeters[k]) * blocksPerMeter < DECK_MIN_BLOCKS) {
        targetMeters[k] = Math.max(deckAltitudeMeters[k], targetMeters[k]);
        gradeLifted[k] = true;
        t.way[k] = (byte) Math.max(t.way[k], t.deckWay[k]);
        t.deckWay[k] = 0;
        deckAltitudeMeters[k] = Double.NaN;
      }
      if (!Double.isNaN(deckAltitudeMeters[k])) t.deckMeters[k] = (float) deckAltitudeMeters[k];
      if (t.way[k] != 0) {
        if (!Float.isNaN(t.waterMeters[k]) && !Double.isNaN(deckAltitudeMeters[k])) {
          // Water under a deck stays water.
          t.way[k] = 0;
        } else if (!Float.isNaN(t.waterMeters[k])) {
          // A ground way across water becomes a causeway at least a block above the surface.
          double causeway = Math.max(Double.isNaN(targetMeters[k]) ? t.waterMeters[k] : targetMeters[k],
              t.waterMeters[k] + 1.0 / blocksPerMeter);
          t.groundMeters[k] = (float) causeway;
          t.waterMeters[k] = Float.NaN;
          t.lake[k] = false;
        } else if (!Double.isNaN(targetMeters[k]) && (gradeLifted[k] && targetMeters[k] >= t.groundMeters[k]
            || Math.abs(targetMeters[k] - t.groundMeters[k]) <= MAX_LEVELLING_METERS)) {
          t.groundMeters[k] = (float) targetMeters[k];
        }
      }
    }
  }

  /** Nearest point on a polyline to {@code (x, y)}, written as {@code [distance, px, py, at, length]}
   *  — where along the line, and the whole line's length, in the same tile units as the points. */
  private static void nearest(double[] p, double x, double y, double[] out) {
    double bestDistance = Double.MAX_VALUE, length = 0;
    // Points are interleaved x, y pairs; a line with fewer than two points leaves the distance at
    // Double.MAX_VALUE and out[1] to out[3] unchanged.
    for (int i = 0; i + 3 < p.length; i += 2) {
      double ax = p[i], ay = p[i + 1], dx = p[i + 2] - ax, dy = p[i + 3] - ay;
      double segmentLength = Math.sqrt(dx * dx + dy * dy);
      // u is the projection of the point onto the segment, clamped to its ends; a zero-length
      // segment uses its start.
      double u = segmentLength > 0
          ? Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / (segmentLength * segmentLength)))
          : 0;
      double qx = ax + u * dx, qy = ay + u * dy;
      double distance = Math.hypot(x - qx, y - qy);
      // On ties the earlier segment is kept, since only a strictly smaller distance replaces the
      // best.
      if (distance < bestDistance) { bestDistance = distance; out[1] = qx; out[2] = qy; out[3] = length + u * segmentLength; }
      length += segmentLength;
    }
    out[0] = bestDistance;
    out[4] = length;
  }
}

/*
 * Marks the cells of a square byte grid that are covered by polygons or thick lines given in world
 * samples. Both methods put cell c of a grid anchored at ox, oy at world coordinate ox + (c + 0.5)
 * / perSample - 0.5, so perSample is cells per sample. Both only raise a cell to value and never
 * lower it, so several shapes can be drawn into one mask in any order.
 */
package se.valvafen.realearth.osm;

import java.util.Arrays;
import java.util.List;

/**
 * Scan conversion of world polygons and strokes onto a byte grid.
 */
public final class Rasterizer {

    private Rasterizer() { }

    /**
     * Fill a ring set (outer rings and holes under the even-odd rule) into
     * a square grid, raising each covered cell to at least {@code value}.
     */
    public static void fill(List<double[]> rings, double ox, double oy, int size,
                            double perSample, byte[] mask, byte value) {
        // Crossing buffer, doubled whenever a row has more crossings than it holds.
        double[] xs = new double[64];
        for (int row = 0; row < size; row++) {
            // Each row is sampled once, at the height of its cell centres.
            double y = oy + (row + 0.5) / perSample - 0.5;
            int n = 0;
            for (double[] ring : rings) {
                int points = ring.length / 2;
                for (int i = 0; i < points; i++) {
                    double x0 = ring[2 * i], y0 = ring[2 * i + 1];
                    double x1 = ring[2 * ((i + 1) % points)];
                    double y1 = ring[2 * ((i + 1) % points) + 1];
                    // Half-open test: an edge counts only if exactly one end is at or below y.
                    // Horizontal edges never count, and a vertex on the scanline where the outline
                    // passes through is not counted twice.
                    if ((y0 <= y) != (y1 <= y)) {
                        if (n == xs.length) xs = Arrays.copyOf(xs, n * 2);
                        xs[n++] = x0 + (y - y0) / (y1 - y0) * (x1 - x0);
                    }
                }
            }
            if (n < 2) continue;
            // Crossings from all rings are sorted together and paired in order, which is the
            // even-odd rule, so the spans inside holes are left unfilled.
            Arrays.sort(xs, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                // Keeps only the cells whose centres lie on or between the two crossings. With ox
                // 0 and perSample 1, a span from 2.2 to 5.9 fills cells 3 to 5.
                int c0 = (int) Math.ceil((xs[k] - ox + 0.5) * perSample - 0.5);
                int c1 = (int) Math.floor((xs[k + 1] - ox + 0.5) * perSample - 0.5);
                c0 = Math.max(c0, 0);
                c1 = Math.min(c1, size - 1);
                for (int c = c0; c <= c1; c++) {
                    int idx = row * size + c;
                    if (mask[idx] < value) mask[idx] = value;
                }
            }
        }
    }

    /**
     * Stroke a polyline of world-sample points into the grid, marking cells
     * within {@code radius} samples of it (at least half a cell, so a line
     * never vanishes).
     */
    public static void stroke(double[] line, double radius, double ox, double oy,
                              int size, double perSample, byte[] mask, byte value) {
        // Example: with 4 cells per sample, a radius of 0.05 is raised to 0.125 samples, which is
        // half a cell.
        double r = Math.max(radius, 0.5 / perSample);
        // Each consecutive pair of points is one segment, so a line of fewer than two points draws
        // nothing.
        for (int i = 0; i + 3 < line.length; i += 2) {
            double ax = line[i], ay = line[i + 1];
            double bx = line[i + 2], by = line[i + 3];
            // Cell bounds of the segment's box grown by r, clamped to the grid; cells outside it
            // cannot lie within r.
            int c0 = Math.max(0, (int) Math.floor((Math.min(ax, bx) - r - ox + 0.5) * perSample - 0.5));
            int c1 = Math.min(size - 1, (int) Math.ceil((Math.max(ax, bx) + r - ox + 0.5) * perSample - 0.5));
            int r0 = Math.max(0, (int) Math.floor((Math.min(ay, by) - r - oy + 0.5) * perSample - 0.5));
            int r1 = Math.min(size - 1, (int) Math.ceil((Math.max(ay, by) + r - oy + 0.5) * perSample - 0.5));
            double dx = bx - ax, dy = by - ay;
            double len2 = dx * dx + dy * dy;
            for (int row = r0; row <= r1; row++) {
                double py = oy + (row + 0.5) / perSample - 0.5;
                for (int c = c0; c <= c1; c++) {
                    double px = ox + (c + 0.5) / perSample - 0.5;
                    // Projecting the cell centre onto the segment, clamped to its ends, gives the
                    // nearest point. A zero-length segment uses its start point, so ends and joins
                    // come out round.
                    double t = len2 == 0 ? 0
                            : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
                    double ex = ax + t * dx - px, ey = ay + t * dy - py;
                    if (ex * ex + ey * ey <= r * r) {
                        int idx = row * size + c;
                        if (mask[idx] < value) mask[idx] = value;
                    }
                }
            }
        }
    }
}

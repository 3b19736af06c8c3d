package se.valvafen.realearth.terrain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;

/**
 * Bridged ways are chained into runs, and each run gets one deck profile that stands high enough to clear the
 * water and the ways beneath it. Runs that meet share heights at their nodes, and run ends raised above the
 * ground become anchors that descend along the non-bridge ways meeting them.
 */
final class Bridges {
	/** The steepest rise of a ramp, rise over run. */
	static final double GRADIENT = 0.30;
	/** The crest rounds itself over this much length. */
	private static final double CREST_BLOCKS = 3.0;
	/** Clearance of a deck over the water surface. */
	private static final double WATER_CLEARANCE_BLOCKS = 3.0;
	/** Clearance of a deck over the ground under a way passing beneath it. */
	private static final double WAY_CLEARANCE_BLOCKS = 4.0;
	/** How far a deck may rise to get clear. */
	private static final double MAX_LIFT_BLOCKS = 12.0;
	/** The share of the length at each end where ground and ways beneath are not cleared. */
	private static final double ABUTMENT_FRACTION = 0.15;
	/** Upper bound on that share at each end, in blocks. */
	private static final double MAX_ABUTMENT_BLOCKS = 8.0;
	/** The sampling step of a profile, in blocks. */
	private static final double STEP_BLOCKS = 1.0;
	/** Node keys snap to this grid, in projected units. */
	private static final double NODE = 1.0 / 32;

	/** Profiles keyed by run geometry: a run profiled from several tiles keeps one form. */
	private static final Map<String, double[][]> PROFILES = new ConcurrentHashMap<>();

	private Bridges() {}

	/**
	 * A chain of connected bridged ways of one family, walked end to end, carrying <b>one deck profile</b>.
	 */
	static final class Run {
		/** Vertices in projected space, end to end. */
		final double[] points;
		/** Cumulative arc length in projected units: {@link #arc}{@code [0] == 0}. */
		final double[] arc;
		final boolean rail;
		/** Which member way lies at which arc position, and whether it is walked against its own direction. */
		final Map<OsmWater.Way, double[]> members = new IdentityHashMap<>();

		/** The deck profile: arc positions and heights in meters, set when the run is profiled. */
		double[] profileArc;
		double[] profileMeters;

		final double minX, minY, maxX, maxY;

		Run(double[] points, boolean rail) {
			this.points = points;
			this.rail = rail;
			int n = points.length / 2;
			arc = new double[n];
			double minXt = Double.MAX_VALUE, minYt = Double.MAX_VALUE, maxXt = -Double.MAX_VALUE, maxYt = -Double.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					arc[i] = arc[i - 1] + Math.hypot(points[2 * i] - points[2 * i - 2],
															points[2 * i + 1] - points[2 * i - 1]);
				}
				minXt = Math.min(minXt, points[2 * i]);
				maxXt = Math.max(maxXt, points[2 * i]);
				minYt = Math.min(minYt, points[2 * i + 1]);
				maxYt = Math.max(maxYt, points[2 * i + 1]);
			}
			minX = minXt;
			minY = minYt;
			maxX = maxXt;
			maxY = maxYt;
		}

		double length() {
			return arc[arc.length - 1];
		}

		/** Point at arc length s (projected units). */
		void pointAt(double s, double[] out) {
			int i = 1;
			while (i < arc.length - 1 && arc[i] < s) {
				i++;
			}
			double span = arc[i] - arc[i - 1];
			// t is clamped to [0,1] so arc lengths beyond the ends give the end points. A
			// zero-length segment gives its start point.
			double t = span > 0 ? Math.max(0, Math.min(1, (s - arc[i - 1]) / span)) : 0;
			out[0] = points[2 * i - 2] + (points[2 * i] - points[2 * i - 2]) * t;
			out[1] = points[2 * i - 1] + (points[2 * i + 1] - points[2 * i - 1]) * t;
		}

		/** This run's deck meters at arc length s. */
		double heightAt(double s) {
			if (profileArc == null) {
				return Double.NaN;
			}
			if (s <= 0) {
				return profileMeters[0];
			}
			int last = profileArc.length - 1;
			if (s >= profileArc[last]) {
				return profileMeters[last];
			}

			// Profiles are near-uniform in arc: guess the sample, adjust by at most a step or two.
			int i = (int) Math.min(last - 1, Math.max(0, s / profileArc[last] * last));
			while (i > 0 && profileArc[i] > s) {
				i--;
			}
			while (i < last - 1 && profileArc[i + 1] < s) {
				i++;
			}
			// The 1e-12 floor keeps two equal arc samples from dividing by zero.
			double t = (s - profileArc[i]) / Math.max(1e-12, profileArc[i + 1] - profileArc[i]);
			return profileMeters[i] + (profileMeters[i + 1] - profileMeters[i]) * t;
		}

		/**
		 * The run's arc position of a point {@code along} a member way, measured from the way's own start;
		 * a way walked against its own direction is counted back from {@code wayLength}. NaN for non-members.
		 */
		double positionOnWay(OsmWater.Way way, double along, double wayLength) {
			double[] m = members.get(way);
			// m[1] holds 1 for a member walked reversed and 0 otherwise. m[0] holds the arc
			// position of the member's first walked point.
			return m == null ? Double.NaN : m[0] + (m[1] != 0 ? wayLength - along : along);
		}

		/** This run's height where a member way meets it. */
		double heightOnWay(OsmWater.Way way, double along, double wayLength) {
			double s = positionOnWay(way, along, wayLength);
			return Double.isNaN(s) ? Double.NaN : heightAt(s);
		}

		private String key() {
			// A run built by another tile with the same ends, member count and length reuses the
			// stored profile. Any run with equal values here shares it.
			return points[0] + "," + points[1] + "," + points[points.length - 2] + "," + points[points.length - 1]
					+ "," + members.size() + "," + length();
		}
	}

	/** What the network decided: the run of each bridged way and the anchor heights at nodes. */
	static final class Network {
		/** Every bridged way that is part of a run, mapped to its run. */
		final Map<OsmWater.Way, Run> runOf = new IdentityHashMap<>();
		/** Node keys → joined height. */
		final Map<Long, Double> anchors = new HashMap<>();
	}

	/** A stable key per node snapped to the {@link #NODE} grid. */
	static long node(double x, double y) {
		// Packs the rounded x grid index into the high 32 bits and the low 32 bits of the y index,
		// so two points within half a grid cell of each other share a key. Example: x = 10.0 gives
		// index 320, so its high word is 320.
		return Math.round(x / NODE) << 32 ^ Math.round(y / NODE) & 0xFFFFFFFFL;
	}

	private static boolean railFamily(byte kind) {
		return kind == Ways.RAIL || kind == Ways.TRAM;
	}

	/** Chains every bridged way into runs in a deterministic order, each step taking the straightest continuation. */
	static List<Run> runs(List<OsmWater.Way> ways) {
		List<OsmWater.Way> bridges = new ArrayList<>();
		for (OsmWater.Way w : ways) {
			if (w.bridge() && w.points().length >= 4) {
				bridges.add(w);
			}
		}
		bridges.sort(Comparator.comparingDouble(OsmWater.Way::minX).thenComparingDouble(OsmWater.Way::minY)
				.thenComparingDouble(OsmWater.Way::maxX).thenComparingDouble(OsmWater.Way::maxY)
				.thenComparingInt(w -> w.points().length));

		Map<Long, List<OsmWater.Way>> ends = new HashMap<>();
		for (OsmWater.Way w : bridges) {
			double[] p = w.points();
			ends.computeIfAbsent(node(p[0], p[1]), k -> new ArrayList<>()).add(w);
			ends.computeIfAbsent(node(p[p.length - 2], p[p.length - 1]), k -> new ArrayList<>()).add(w);
		}

		Map<OsmWater.Way, Boolean> used = new IdentityHashMap<>();
		List<Run> runs = new ArrayList<>();
		for (OsmWater.Way first : bridges) {
			if (used.containsKey(first)) {
				continue;
			}
			used.put(first, true);
			boolean rail = railFamily(first.kind());
			// The chain holds (way, reversed) pairs: side 0 extends it past its last piece, side 1 before its
			// first. Rail and non-rail ways never join one chain.
			ArrayDeque<Object[]> chain = new ArrayDeque<>();
			chain.add(new Object[] {first, false});
			for (int side = 0; side < 2; side++) {
				while (true) {
					Object[] end = side == 0 ? chain.peekLast() : chain.peekFirst();
					OsmWater.Way w = (OsmWater.Way) end[0];
					boolean rev = (boolean) end[1];
					double[] p = w.points();
					// The open end of a piece is its start when extending forward past a reversed
					// piece, or when extending backward before a forward one.
					boolean atStart = (side == 0) == rev;
					int a = atStart ? 0 : p.length - 2;
					int b = atStart ? 2 : p.length - 4;
					double dx = p[a] - p[b], dy = p[a + 1] - p[b + 1];
					OsmWater.Way next = null;
					boolean nextRev = false;
					double best = -2;
					for (OsmWater.Way c : ends.getOrDefault(node(p[a], p[a + 1]), List.of())) {
						// A way already in any run, or of the other family, is never chained
						// again, so each bridged way belongs to exactly one run.
						if (used.containsKey(c) || railFamily(c.kind()) != rail) {
							continue;
						}
						double[] q = c.points();
						boolean fromStart = node(q[0], q[1]) == node(p[a], p[a + 1]);
						int i0 = fromStart ? 0 : q.length - 2;
						int i1 = fromStart ? 2 : q.length - 4;
						double ex = q[i1] - q[i0], ey = q[i1 + 1] - q[i0 + 1];
						// This is the cosine between the outward direction of the current end and
						// the direction into the candidate. It is 1 for straight ahead and -1 for
						// doubling back. The starting best of -2 lets any candidate win.
						double straight = (dx * ex + dy * ey) / Math.max(1e-12, Math.hypot(dx, dy) * Math.hypot(ex, ey));
						if (straight > best) {
							best = straight;
							next = c;
							// Appending after the chain walks the candidate from the joint
							// outward, so it is reversed when it meets at its own end. Prepending
							// walks it toward the joint, so the reading flips.
							nextRev = side == 0 ? !fromStart : fromStart;
						}
					}
					if (next == null) {
						break;
					}
					used.put(next, true);
					if (side == 0) {
						chain.addLast(new Object[] {next, nextRev});
					} else {
						chain.addFirst(new Object[] {next, nextRev});
					}
				}
			}

			// Assemble the member polylines end to end in chain direction, sharing each joint once.
			List<double[]> pts = new ArrayList<>();
			List<double[]> offsets = new ArrayList<>();
			for (Object[] piece : chain) {
				double[] p = ((OsmWater.Way) piece[0]).points();
				boolean rev = (boolean) piece[1];
				offsets.add(new double[] {pts.size()});
				for (int i = 0; i < p.length / 2; i++) {
					int j = rev ? p.length / 2 - 1 - i : i;
					if (i == 0 && !pts.isEmpty()) {
						continue;
					}
					pts.add(new double[] {p[2 * j], p[2 * j + 1]});
				}
			}
			double[] flat = new double[pts.size() * 2];
			for (int i = 0; i < pts.size(); i++) {
				flat[2 * i] = pts.get(i)[0];
				flat[2 * i + 1] = pts.get(i)[1];
			}
			Run run = new Run(flat, rail);
			int index = 0;
			for (Object[] piece : chain) {
				int start = (int) offsets.get(index++)[0];
				// A piece after the first starts one point before its recorded offset, because its
				// first point was dropped as the shared joint. Its arc start is therefore that
				// joint's arc.
				double startAlong = run.arc[Math.max(0, start == 0 ? 0 : start - 1)];
				run.members.put((OsmWater.Way) piece[0], new double[] {startAlong, (boolean) piece[1] ? 1 : 0});
			}
			runs.add(run);
		}
		return runs;
	}

	/**
	 * Profiles the runs accepted by {@code near}, then walks the raised run ends down the non-bridge ways
	 * meeting them as anchor heights.
	 */
	static Network network(TerrainField field, Map<Long, ProcessedTile> tiles, List<OsmWater.Way> ways, List<Run> runs,
						   Predicate<Run> near) {
		Network net = new Network();
		List<Run> wanted = new ArrayList<>();
		for (Run r : runs) {
			if (near.test(r)) {
				wanted.add(r);
			}
		}
		// Length descending, then by bounding box, so the order is fully deterministic.
		wanted.sort(Comparator.comparingDouble(Run::length).reversed()
				.thenComparingDouble(r -> r.minX).thenComparingDouble(r -> r.minY));

		Map<Long, List<Run>> through = new HashMap<>();
		for (Run r : wanted) {
			for (int i = 0; i < r.points.length / 2; i++) {
				List<Run> here = through.computeIfAbsent(node(r.points[2 * i], r.points[2 * i + 1]),
						k -> new ArrayList<>());
				if (!here.contains(r)) {
					here.add(r);
				}
			}
		}

		Map<Long, double[]> onDecks = new HashMap<>();
		List<Run> pending = new ArrayList<>(wanted);
		while (!pending.isEmpty()) {
			// A run ending on the inside of another pending run waits for that deck; if every run waits,
			// the first one goes.
			Run next = null;
			for (Run r : pending) {
				if (!waits(r, pending, through)) {
					next = r;
					break;
				}
			}
			if (next == null) {
				// When every pending run waits on another, as in a cycle, taking the first in sort
				// order keeps the result deterministic.
				next = pending.get(0);
			}
			pending.remove(next);
			Run r = next;
			profile(field, tiles, ways, r, onDecks);
			for (int i = 0; i < r.points.length / 2; i++) {
				// The first run profiled through a node keeps that node's height. Longer runs come
				// first, so later runs meeting the node adopt the longer run's deck.
				onDecks.putIfAbsent(node(r.points[2 * i], r.points[2 * i + 1]), new double[] {r.heightAt(r.arc[i])});
			}
			r.members.keySet().forEach(w -> net.runOf.put(w, r));
		}

		// Run ends standing above the ground anchor the non-bridge ways meeting them; each anchor descends
		// along those ways at the gradient, staying within the rail or non-rail family.
		Map<Long, List<OsmWater.Way>> ends = new HashMap<>();
		for (OsmWater.Way w : ways) {
			if (w.bridge() || w.points().length < 4) {
				continue;
			}
			double[] p = w.points();
			ends.computeIfAbsent(node(p[0], p[1]), k -> new ArrayList<>()).add(w);
			ends.computeIfAbsent(node(p[p.length - 2], p[p.length - 1]), k -> new ArrayList<>()).add(w);
		}
		ArrayDeque<long[]> queue = new ArrayDeque<>();
		Map<Long, Boolean> railNode = new HashMap<>();
		for (Run r : wanted) {
			for (int end = 0; end < 2; end++) {
				double x = end == 0 ? r.points[0] : r.points[r.points.length - 2];
				double y = end == 0 ? r.points[1] : r.points[r.points.length - 1];
				double h = r.heightAt(end == 0 ? 0 : r.length());
				double g = TerrainField.splineHeight(tiles, x, y);
				if (Double.isNaN(h) || Double.isNaN(g)
						|| h <= g + 0.25 / field.projection().blocksPerMeter(Mercator.latitudeOfSampleY(y))) {
					continue;
				}
				long key = node(x, y);
				// A node reached by several run ends keeps the highest anchor.
				if (h > net.anchors.getOrDefault(key, Double.NEGATIVE_INFINITY)) {
					net.anchors.put(key, h);
					railNode.put(key, r.rail);
					queue.add(new long[] {key});
				}
			}
		}
		// Bounded number of steps; the walk also ends where the descending height meets the ground.
		for (int guard = 0; !queue.isEmpty() && guard < 4096; guard++) {
			long key = queue.poll()[0];
			double h = net.anchors.get(key);
			boolean rail = railNode.get(key);
			for (OsmWater.Way w : ends.getOrDefault(key, List.of())) {
				if (railFamily(w.kind()) != rail) {
					continue;
				}
				double[] p = w.points();
				boolean fromStart = node(p[0], p[1]) == key;
				double fx = fromStart ? p[p.length - 2] : p[0], fy = fromStart ? p[p.length - 1] : p[1];
				// The way's length in meters, for the gradient.
				double meters = 0;
				for (int i = 0; i + 3 < p.length; i += 2) {
					meters += Math.hypot(p[i + 2] - p[i], p[i + 3] - p[i + 1]);
				}
				meters *= Mercator.sampleSpacingMeters(Mercator.latitudeOfSampleY(fy));
				// Each way drops by GRADIENT per meter of its length from the anchored end. A 20 m
				// way drops 6 m.
				double far = h - Bridges.GRADIENT * meters;
				double g = TerrainField.splineHeight(tiles, fx, fy);
				long farKey = node(fx, fy);
				if (!Double.isNaN(g) && far > g
						&& far > net.anchors.getOrDefault(farKey, Double.NEGATIVE_INFINITY)
						// A node that already has a deck does not take an anchor.
						&& !onDecks.containsKey(farKey)) {
					net.anchors.put(farKey, far);
					railNode.put(farKey, rail);
					queue.add(new long[] {farKey});
				}
			}
		}
		return net;
	}

	/** True while an end of the run lies on a node of another pending run that is not one of that run's ends. */
	private static boolean waits(Run r, List<Run> pending, Map<Long, List<Run>> through) {
		for (int end = 0; end < 2; end++) {
			long key = end == 0 ? node(r.points[0], r.points[1])
					: node(r.points[r.points.length - 2], r.points[r.points.length - 1]);
			for (Run o : through.getOrDefault(key, List.of())) {
				if (o != r && pending.contains(o) && key != node(o.points[0], o.points[1])
						&& key != node(o.points[o.points.length - 2], o.points[o.points.length - 1])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The lift left at {@code distance} from a sample that needs {@code anchor}: a rounded crest over
	 * {@code crestDistance}, then a straight fall at {@code gradient}.
	 */
	static double crestLift(double anchor, double distance, double crestDistance, double gradient) {
		// Within the crest the drop is parabolic, gradient·d²/(2c), and past it the drop is
		// linear, gradient·(d − c/2). The two forms meet at d = c with equal value and slope.
		// Example: gradient 0.3, c = 3 and d = 5 give a drop of 0.3·3.5 = 1.05.
		double drop = distance <= crestDistance
				? gradient * distance * distance / (2 * crestDistance)
				: gradient * (distance - crestDistance * 0.5);
		return anchor - drop;
	}

	/**
	 * Builds the run's arc-proportional meters profile: a straight line between the ends, lifted to clear water
	 * along the whole length and ground and ways beneath away from the abutments.
	 */
	private static void profile(TerrainField field, Map<Long, ProcessedTile> tiles, List<OsmWater.Way> ways,
								Run r, Map<Long, double[]> onDecks) {
		String key = r.key();
		double[][] cached = PROFILES.get(key);
		if (cached != null) {
			r.profileArc = cached[0];
			r.profileMeters = cached[1];
			return;
		}

		double lat = Mercator.latitudeOfSampleY((r.minY + r.maxY) / 2);
		double spacing = Mercator.sampleSpacingMeters(lat);
		double perMeter = field.projection().blocksPerMeter(lat);
		double blocks = r.length() * spacing * perMeter;
		// There is about one sample per block, with at least two samples at the ends. A run 10.4
		// blocks long gets 12 samples.
		int n = Math.max(2, (int) Math.ceil(blocks / STEP_BLOCKS) + 1);

		// Ends already on a deck take its height, the others the ground.
		double[] at = new double[2];
		double[] startOnDeck = onDecks.get(node(r.points[0], r.points[1]));
		double[] endOnDeck = onDecks.get(node(r.points[r.points.length - 2], r.points[r.points.length - 1]));
		double entry = startOnDeck != null ? startOnDeck[0]
				: TerrainField.splineHeight(tiles, r.points[0], r.points[1]);
		double exit = endOnDeck != null ? endOnDeck[0]
				: TerrainField.splineHeight(tiles, r.points[r.points.length - 2], r.points[r.points.length - 1]);
		// If only one end has a height, both ends take it, giving a level line. If neither does,
		// the run stays unprofiled and heightAt returns NaN.
		if (Double.isNaN(entry) || Double.isNaN(exit)) {
			double either = Double.isNaN(entry) ? exit : entry;
			if (Double.isNaN(either)) {
				return;
			}
			entry = Double.isNaN(entry) ? either : entry;
			exit = Double.isNaN(exit) ? either : exit;
		}

		double[] arcAt = new double[n];
		double[] line = new double[n];
		double[] need = new double[n];
		// The abutment is 15% of the length, at most 8 blocks converted to projected units.
		// Example: a 40-block run gets 6 blocks, and a 100-block run gets 8.
		double abutment = Math.min(ABUTMENT_FRACTION * r.length(), MAX_ABUTMENT_BLOCKS / perMeter / spacing);
		double waterClear = WATER_CLEARANCE_BLOCKS / perMeter;
		double wayClear = WAY_CLEARANCE_BLOCKS / perMeter;
		double maxLift = MAX_LIFT_BLOCKS / perMeter;
		for (int i = 0; i < n; i++) {
			double s = r.length() * i / (n - 1);
			arcAt[i] = s;
			line[i] = entry + (exit - entry) * i / (n - 1);
			// End samples get no lift, so the ends keep their entry and exit heights unless a
			// crest spreading from inside raises them.
			if (i == 0 || i == n - 1) {
				continue;
			}
			r.pointAt(s, at);
			double rise = 0;
			double water = TerrainField.waterSurface(tiles, at[0], at[1]);
			if (!Double.isNaN(water)) {
				rise = Math.max(rise, water + waterClear - line[i]);
			}
			// Ground and ways beneath are cleared only outside the abutments. Water is cleared
			// along the whole length.
			if (s >= abutment && s <= r.length() - abutment) {
				double ground = TerrainField.splineHeight(tiles, at[0], at[1]);
				if (!Double.isNaN(ground)) {
					rise = Math.max(rise, ground - line[i]);
					double beneath = wayBeneath(tiles, ways, at[0], at[1], spacing);
					if (!Double.isNaN(beneath)) {
						rise = Math.max(rise, Math.max(ground, beneath) + wayClear - line[i]);
					}
				}
			}
			// Need is capped at MAX_LIFT_BLOCKS, so a deck may still meet ground or water it
			// cannot clear within that lift.
			need[i] = Math.min(maxLift, Math.max(0, rise));
		}

		// Each sample is lifted to the highest need around it, falling off with distance.
		double crest = CREST_BLOCKS / perMeter;
		double[] meters = new double[n];
		for (int i = 0; i < n; i++) {
			double lift = 0;
			for (int j = 0; j < n; j++) {
				// Skipping needs no higher than the lift already found saves the crestLift call. A
				// lower need can never give a larger lift at any distance.
				if (need[j] > lift) {
					lift = Math.max(lift,
							crestLift(need[j], Math.abs(arcAt[i] - arcAt[j]) * spacing, crest, GRADIENT));
				}
			}
			meters[i] = line[i] + lift;

			// An end resting on an existing deck keeps the profile within the gradient of that end's height.
			double fromStart = arcAt[i] * spacing, fromEnd = (r.length() - arcAt[i]) * spacing;
			if (startOnDeck != null) {
				// The height is clamped to entry ± GRADIENT·distance. This holds even against a
				// lift for water, so a joined run never breaks slope at its shared node.
				meters[i] = Math.max(entry - GRADIENT * fromStart, Math.min(entry + GRADIENT * fromStart, meters[i]));
			}
			if (endOnDeck != null) {
				meters[i] = Math.max(exit - GRADIENT * fromEnd, Math.min(exit + GRADIENT * fromEnd, meters[i]));
			}
		}

		r.profileArc = arcAt;
		r.profileMeters = meters;
		// Clearing the whole cache past 8192 entries bounds memory. Later runs are then
		// recomputed.
		if (PROFILES.size() > 8192) {
			PROFILES.clear();
		}
		PROFILES.put(key, new double[][] {arcAt, meters});
	}

	/** The highest ground under any non-bridge way passing within its half width of (x, y), or NaN. */
	private static double wayBeneath(Map<Long, ProcessedTile> tiles, List<OsmWater.Way> ways, double x, double y,
									 double spacing) {
		double highest = Double.NaN;
		for (OsmWater.Way w : ways) {
			if (w.bridge()) {
				continue;
			}
			// Half the way's width is widened by half a meter and converted to projected units for
			// the bounding box and segment distance tests.
			double half = (w.widthMeters() / 2 + 0.5) / spacing;
			if (x < w.minX() - half || x > w.maxX() + half || y < w.minY() - half || y > w.maxY() + half) {
				continue;
			}
			double[] p = w.points();
			for (int i = 0; i + 3 < p.length; i += 2) {
				double dx = p[i + 2] - p[i], dy = p[i + 3] - p[i + 1];
				double len2 = dx * dx + dy * dy;
				// u is the clamped projection onto the segment, so the nearest point is on the
				// segment itself. A zero-length segment uses its start.
				double u = len2 > 0 ? Math.max(0, Math.min(1, ((x - p[i]) * dx + (y - p[i + 1]) * dy) / len2)) : 0;
				if (Math.hypot(x - p[i] - u * dx, y - p[i + 1] - u * dy) > half) {
					continue;
				}
				double h = TerrainField.splineHeight(tiles, p[i] + u * dx, p[i + 1] + u * dy);
				if (!Double.isNaN(h) && !(h <= highest)) {
					highest = h;
				}
			}
		}
		return highest;
	}
}

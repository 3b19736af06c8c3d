package se.valvafen.realearth.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.api.RealEarthApi;
import se.valvafen.realearth.api.RealEarthEvents;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Tells each player what place they are standing in.
 *
 * <p>Place names come from the map's place tiles. Walking into a new town shows its name as a
 * title, a new district inside it goes to the action bar, and entering a town updates the town
 * milestone and fires the town-entered event.
 */
public final class Places {
  private Places() {}

  /** How often, in ticks, players' places are looked up. */
  private static final int EVERY = 20;

  /** Zoom of the place tiles that towns are read from. */
  static final int TOWN_ZOOM = 10;

  /**
   * What a position is called: the town and, when the position falls inside one, the district.
   * {@code null} components mean the map has nothing there.
   *
   * @param town the town the position is in
   * @param district the district inside that town
   * @param capital whether the town is a capital
   */
  public record Here(String town, String district, boolean capital) {
    /** A place that is not a capital. */
    Here(String town, String district) {
      this(town, district, false);
    }
  }

  /** Player ↔ last place named, so a place is announced only when it changes, and so a player
  can be seen leaving the Earth level. */
  private static final Map<UUID, Here> LAST = new HashMap<>();

  /** How far, in metres, a suburb and a quarter or neighbourhood reach. */
  private static final double SUBURB_REACH = 2_000, NEIGHBOURHOOD_REACH = 800;

  public static void tick(MinecraftServer server) {
    // Places are looked up once every 20 ticks rather than every tick, so a player's place can lag
    // their position by up to that long.
    if (server.getTickCount() % EVERY != 0) return;
    boolean titles = RealEarth.config().placeTitles;
    TerrainField field = RealEarth.terrain();
    ServerLevel earth = RealEarth.earthLevel(server);
    if (field == null || earth == null) return;
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (player.level() != earth) {
        // Off Earth: forget them, so coming back re-posts their place, and send them no place.
        if (LAST.remove(player.getUUID()) != null) HereLink.send(player, null, null);
        continue;
      }
      Here here = at(field, player.getX(), player.getZ());
      HereLink.send(player, field, here);

      // A null result leaves LAST untouched, so the previous place survives the loading gap and is
      // not announced again once the tiles arrive.
      if (here == null) continue; // tiles still loading — retry, but do not forget who is here
      Here last = LAST.put(player.getUUID(), here);
      // LAST is updated before this check, so an unchanged place skips the milestone, the event
      // and every title.
      if (Objects.equals(last, here)) continue;

      if (here.town() != null) {
        // Milestones run whenever the place record changes while in a town, including a new
        // district in the same town, not only when the town changes.
        Milestones.town(player, here);
        if (last == null || !here.town().equals(last.town())) {
          // The API event is independent of RealEarthConfig.placeTitles: third-party mods get the
          // crossing whether or not our title is on screen.
          RealEarthEvents.TOWN_ENTERED.invoker().onTownEntered(
              player, RealEarthApi.place(here), RealEarthApi.place(last));
        }
      }

      if (!titles) continue;
      // A fresh town is posted big across the screen; a district inside an already announced
      // town only goes to the action bar.
      if (here.town() != null && (last == null || !here.town().equals(last.town()))) {
        // Fade in 10 ticks, stay 60, fade out 20; the timing is sent before the text so it applies
        // to this title.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        // The subtitle goes before the title because the client shows the title on receiving the
        // title packet, picking up whatever subtitle it holds; an empty subtitle clears one left
        // from an earlier town.
        player.connection.send(new ClientboundSetSubtitleTextPacket(
            Component.literal(here.district() == null ? "" : here.district())
                .withStyle(ChatFormatting.GRAY)));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(here.town())));
      } else if (here.district() != null
          && (last == null || !here.district().equals(last.district()))) {
        // When the district stands in as the town, here.town() holds the district name, so this
        // branch shows it without a town suffix.
        String line = here.town() == null ? here.district() : here.district() + ", " + here.town();
        player.connection.send(new ClientboundSetActionBarTextPacket(
            Component.literal(line).withStyle(ChatFormatting.GRAY)));
      }
    }
  }

  /** Forgets every player's last place, the place links and the map waypoints. */
  public static void clear() {
    LAST.clear();
    HereLink.clear();
    MapWaypoints.clear();
  }

  /**
   * The place named at a block position by the map's loaded tiles, or {@code null} while they are
   * still downloading. The place whose distance is the smallest fraction of its own reach wins.
   */
  public static Here at(TerrainField field, double blockX, double blockZ) {
    double lat = field.projection().latitudeAt(blockZ);
    double lon = field.projection().longitudeAt(blockX, lat);
    // Off the map or beyond the Mercator limits: nothing to name.
    if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 85) return new Here(null, null);
    double sx = Mercator.sampleX(lon), sy = Mercator.sampleY(lat);
    double m = Mercator.sampleSpacingMeters(lat);
    OsmWater map = field.map();
    if (map == null) return new Here(null, null);

    // The tiles around this spot, for the town layer and for the district layer.
    List<OsmWater.Place> towns = around(map, TOWN_ZOOM, sx, sy);
    List<OsmWater.Place> districts =
        around(map, 14, sx, sy);
    // Both layers must be complete; naming from part of the tiles could pick a farther place and
    // then switch once the rest arrive.
    if (towns == null || districts == null) return null;

    String town = null;
    boolean capital = false;
    double towness = Double.MAX_VALUE;
    for (OsmWater.Place place : towns) {
      double reach = switch (place.cls()) {
        case "city" -> 12_000;
        case "town" -> 5_000;
        case "village" -> 2_000;
        default -> 0;
      };
      // Sample units are scaled to metres by the spacing at this latitude, so the reaches are
      // ground distances everywhere.
      double dist = Math.hypot(place.x() - sx, place.y() - sy) * m;
      // Ranking by dist / reach lets a city 6 km away (0.5 of 12 km) beat a village 1.5 km away
      // (0.75 of 2 km). Classes with reach 0 never match because dist < 0 is impossible.
      if (dist < reach && dist / reach < towness) {
        towness = dist / reach;
        town = place.name();
        capital = place.capital() == 2;
      }
    }
    String district = null;
    double best = Double.MAX_VALUE;
    for (OsmWater.Place place : districts) {
      double reach = switch (place.cls()) {
        case "suburb" -> SUBURB_REACH;
        case "quarter", "neighbourhood" -> NEIGHBOURHOOD_REACH;
        // Villages and hamlets only count as districts when no town was found.
        case "village", "hamlet" -> town == null ? 1_500 : 0;
        default -> 0;
      };
      double dist = Math.hypot(place.x() - sx, place.y() - sy) * m;
      // A district sharing the town's name is skipped, so the same name is never shown as both
      // town and district.
      if (dist < reach && dist / reach < best && !place.name().equals(town)) {
        best = dist / reach;
        district = place.name();
      }
    }
    // No town but a district: the district stands in as the town.
    if (town == null && district != null) return new Here(district, null);
    return new Here(town, district, capital);
  }

  /**
   * Every place of a zoom in the 3×3 tiles around a sample position, provided all the tiles have
   * arrived; {@code null} until then.
   */
  static List<OsmWater.Place> around(OsmWater map, int zoom, double sx, double sy) {
    // One tile at this zoom covers 256 samples times 2^(15 - zoom); at zoom 10 that is 256 × 32 =
    // 8192 samples.
    double per = 256.0 * (1 << (15 - zoom));
    int tx = (int) Math.floor(sx / per), ty = (int) Math.floor(sy / per);
    List<OsmWater.Place> out = new ArrayList<>();
    boolean ready = true;
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        // All nine tiles are requested even after one is found pending, so every download starts
        // in the same tick.
        var future = map.places(zoom, tx + dx, ty + dy);
        if (!future.isDone()) ready = false;
        else out.addAll(future.getNow(List.of()));
      }
    }
    return ready ? out : null;
  }

}

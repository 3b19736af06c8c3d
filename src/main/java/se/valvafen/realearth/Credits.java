/*
 * Builds the attribution text players see for the mod's data sources. greeting() wraps the SHORT
 * constant in one gray chat line, and full() turns each SOURCES record into a styled line. Each
 * line has a gold label, white credit text and an aqua underlined [link]. Clicking the link opens
 * that source's page. The URL strings are parsed with URI.create only when full() runs, so a
 * malformed entry would throw then rather than at class load.
 */
package se.valvafen.realearth;

import java.net.URI;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/** Attribution for every data source this mod pulls from, shown on entering Earth, and fully via /earth credits. */
public final class Credits {
    /** The short attribution line. */
    public static final String SHORT = "Map data © OpenStreetMap contributors (ODbL) · Terrain Tiles (USGS and others) "
            + "· © ESA WorldCover 2021 (CC BY 4.0) · Köppen-Geiger, Beck et al. 2023 (CC BY 4.0)";

    /**
     * One credited source: the data it covers, the credit wording, and the page its [link] opens;
     * only full() reads these.
     */
    private record Source(String what, String credit, String url) {}

    /** The sources, one line each in /earth credits. */
    private static final List<Source> SOURCES = List.of(
            new Source("Water, roads, railways, bridges",
                    "© OpenStreetMap contributors, ODbL 1.0. Tiles by OpenFreeMap, © OpenMapTiles.",
                    "https://www.openstreetmap.org/copyright"),
            new Source("Roof shapes, colours and building parts",
                    "Overture Maps Foundation, buildings theme (from OpenStreetMap and others), ODbL 1.0. © OpenStreetMap contributors.",
                    "https://docs.overturemaps.org/attribution/"),
            new Source("Elevation",
                    "Terrain Tiles on AWS (Mapzen): USGS 3DEP, SRTM and GMTED2010; NOAA ETOPO1; Copernicus EU-DEM; "
                            + "Geoscience Australia; Kartverket; Environment Agency (UK); LINZ; INEGI; Natural Resources "
                            + "Canada; DGM Österreich; ArcticDEM.",
                    "https://registry.opendata.aws/terrain-tiles/"),
            new Source("Land cover",
                    "© ESA WorldCover project 2021 / Contains modified Copernicus Sentinel data (2021) processed by ESA "
                            + "WorldCover consortium. CC BY 4.0.",
                    "https://esa-worldcover.org"),
            new Source("Climate",
                    "Beck, H. E., et al. (2023), High-resolution (1 km) Köppen-Geiger maps for 1901–2099, Scientific "
                            + "Data 10, 724. CC BY 4.0; bundled re-tiled, classes unchanged.",
                    "https://doi.org/10.1038/s41597-023-02549-6"));

    /**
     * Never instantiated; every member is static.
     */
    private Credits() {}

    /** The one-line notice shown to players when they join or enter the Earth dimension. */
    public static Component greeting() {
        // SHORT ends without a period, so one is added here before the pointer to the full list.
        return Component.literal("[Real Earth] " + SHORT + ". /earth credits for details.")
                .withStyle(ChatFormatting.GRAY);
    }

    /** The full credit list for /earth credits, one styled line per source. */
    public static List<Component> full() {
        // The explicit <Component> witness makes map yield Component rather than the
        // MutableComponent that withStyle returns, so toList() is a List<Component>; lines keep
        // the order of SOURCES.
        return SOURCES.stream().<Component>map(s -> Component.literal(s.what + ": ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(s.credit + " ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("[link]").withStyle(st -> st
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(s.url))))))
                .toList();
    }
}

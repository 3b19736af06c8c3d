// The README's start: runs the local data server, points the mod's data settings at it, then starts the stand-in
// dedicated server (or, with --client, the stand-in client) in the same process.
package localdata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Usage: {@code Start [--port N] [--client] [server or client options]}. Only the five data URL
 * settings of config/realearth.json are written; every other setting is left as it is.
 */
public final class Start {
    private Start() {
    }

    /** Sets the five data URL settings of a config file to the local data server on a port, keeping the rest. */
    public static void pointAt(Path config, int port) throws IOException {
        String base = "http://localhost:" + port;
        JsonObject settings = Files.exists(config) ? JsonParser.parseString(Files.readString(config)).getAsJsonObject() : new JsonObject();
        settings.addProperty("tileUrl", base + "/elevation-tiles/terrarium/{z}/{x}/{y}.png");
        settings.addProperty("mapTileJson", base + "/planet");
        settings.addProperty("landCoverUrl", base + "/worldcover/ESA_WorldCover_10m_2021_v200_{tile}_Map.tif");
        settings.addProperty("buildingDetailUrl", base + "/overture/{release}/buildings.pmtiles");
        settings.addProperty("buildingDetailCatalog", base + "/stac/catalog.json");
        Files.createDirectories(config.getParent());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.writeString(config, gson.toJson(settings));
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        boolean client = false;
        int used = 0;
        while (used < args.length && args[used].startsWith("--") && !args[used].equals("--world")) {
            if (args[used].equals("--port")) port = Integer.parseInt(args[++used]);
            else if (args[used].equals("--client")) client = true;
            else break;
            used++;
        }
        HttpServer data = DataServer.start(port, null);
        pointAt(FabricLoader.getInstance().getConfigDir().resolve("realearth.json"), data.getAddress().getPort());
        String[] rest = Arrays.copyOfRange(args, used, args.length);
        if (client) {
            Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) rest);
        } else {
            net.minecraft.server.Main.main(rest);
        }
    }
}

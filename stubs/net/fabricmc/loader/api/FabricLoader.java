// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only the members this project calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Version;

/**
 * The loader: the game and config folders, the mods on the class path (read from each
 * fabric.mod.json), their entrypoints, and mods said to be present by the
 * {@code realearth.host.mods} property (a comma list of ids, for the stand-ins of other mods).
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, JsonObject> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.put(mod.get("id").getAsString(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game folder: the working directory, or {@code realearth.host.gameDir}. */
    public Path getGameDir() {
        return Path.of(System.getProperty("realearth.host.gameDir", ".")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id) || extraMods().contains(id);
    }

    private static Set<String> extraMods() {
        String list = System.getProperty("realearth.host.mods", "");
        return list.isBlank() ? Set.of() : Set.of(list.split(","));
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = mods.get(id);
        // An id named only in realearth.host.mods counts as loaded but has no container here; the
        // real loader has a container for every loaded mod.
        if (mod == null) return Optional.empty();
        String version = mod.get("version").getAsString();
        ModMetadata metadata = new ModMetadata() {
            @Override
            public Version getVersion() {
                return () -> version;
            }
        };
        return Optional.of(() -> metadata);
    }

    /** Makes the entrypoints of a kind that the mods list, in order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    // Only a class with a no-argument constructor works here; the real loader also
                    // takes Class::member references.
                    out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Could not create entrypoint " + name, ex);
                }
            }
        }
        return Collections.unmodifiableList(out);
    }
}

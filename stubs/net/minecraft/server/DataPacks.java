// Stand-in for Minecraft's data pack resource manager: reads data/<namespace>/<kind>/<path>.json from every data pack on the class path.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** The data packs on the class path: the mod's own and the host's few vanilla entries. */
public final class DataPacks {
    private DataPacks() {
    }

    /** One JSON file of a kind, or null when no pack has it. */
    public static JsonElement read(Identifier id, String kind) {
        String path = "data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json";
        // The first match on the class path wins, with no pack order; Minecraft's resource manager
        // takes the file from the top pack of its ordered list.
        URL url = DataPacks.class.getClassLoader().getResource(path);
        if (url == null) return null;
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + path, e);
        }
    }

    /** The ids of every file of a kind, in every namespace of every pack. */
    public static Set<String> list(String kind) {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> roots = DataPacks.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI root = roots.nextElement().toURI();
                if ("jar".equals(root.getScheme())) {
                    try (FileSystem jar = FileSystems.newFileSystem(root, Map.of())) {
                        collect(jar.provider().getPath(root), kind, ids);
                    }
                } else {
                    collect(Path.of(root), kind, ids);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not list data/" + kind, e);
        }
        return ids;
    }

    private static void collect(Path data, String kind, Set<String> ids) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve(kind);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(f -> f.toString().endsWith(".json")).forEach(f -> {
                        String rel = dir.relativize(f).toString().replace('\\', '/');
                        ids.add(ns.getFileName().toString().replace("/", "") + ":" + rel.substring(0, rel.length() - 5));
                    });
                }
            }
        }
    }
}

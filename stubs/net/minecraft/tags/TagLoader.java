// Stand-in for Minecraft's tag loading (net.minecraft.tags.TagLoader): reads tag JSON from the data packs on the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Resolves a tag to the ids it holds, from {@code data/<namespace>/tags/<registry>/<path>.json} in
 * every data pack on the class path, following {@code #tag} references.
 */
public final class TagLoader {
    private static final Map<TagKey<?>, Set<Identifier>> TAGS = new ConcurrentHashMap<>();

    private TagLoader() {
    }

    public static boolean contains(TagKey<?> tag, Identifier id) {
        return members(tag).contains(id);
    }

    public static Set<Identifier> members(TagKey<?> tag) {
        Set<Identifier> known = TAGS.get(tag);
        if (known != null) return known;
        Set<Identifier> out = new HashSet<>();
        load(tag, out, new HashSet<>());
        TAGS.put(tag, Set.copyOf(out));
        return TAGS.get(tag);
    }

    private static void load(TagKey<?> tag, Set<Identifier> out, Set<Identifier> seen) {
        if (!seen.add(tag.location())) return;
        // Registry paths such as worldgen/biome keep their folders; minecraft:block is "block".
        String folder = tag.registry().identifier().getPath();
        String path = "data/" + tag.location().getNamespace() + "/tags/" + folder + "/" + tag.location().getPath() + ".json";
        try {
            Enumeration<URL> files = TagLoader.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    // Every file's values are merged and "replace" is ignored; Minecraft's loader
                    // drops lower packs' entries when a file sets it.
                    for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (entry.startsWith("#")) {
                            load(new TagKey<>(tag.registry(), Identifier.parse(entry.substring(1))), out, seen);
                        } else {
                            out.add(Identifier.parse(entry));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read tag " + tag, e);
        }
    }
}

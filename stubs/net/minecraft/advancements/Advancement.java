// Stand-in for Minecraft's net.minecraft.advancements.Advancement: only the members this project calls.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** An advancement: its parent, the title it shows, and the criteria that complete it. */
public record Advancement(Optional<Identifier> parent, String title, Set<String> criteria) {
    /** Reads the vanilla advancement JSON; a title given as a translation key is kept as the key. */
    public static Advancement parse(JsonElement json) {
        JsonObject a = json.getAsJsonObject();
        Optional<Identifier> parent = a.has("parent") ? Optional.of(Identifier.parse(a.get("parent").getAsString())) : Optional.empty();
        String title = "";
        if (a.has("display")) {
            JsonElement t = a.getAsJsonObject("display").get("title");
            title = t.isJsonPrimitive() ? t.getAsString()
                    : t.getAsJsonObject().has("text") ? t.getAsJsonObject().get("text").getAsString()
                    : t.getAsJsonObject().get("translate").getAsString();
        }
        return new Advancement(parent, title, Set.copyOf(a.getAsJsonObject("criteria").keySet()));
    }
}

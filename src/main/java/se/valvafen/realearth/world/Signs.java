package se.valvafen.realearth.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

import se.valvafen.realearth.mixin.SignBlockEntityAccessor;

/**
 * Writes place names onto signs: up to four lines of fifteen characters.
 */
final class Signs {
  private Signs() {}

  /** Per-line character budget. */
  private static final int LINE = 15;

  /**
   * Writes a name onto both sides of a sign and waxes it. No-op when the block entity is not a
   * sign or the name is blank.
   */
  static void write(BlockEntity entity, String name) {
    if (!(entity instanceof SignBlockEntity sign) || name == null || name.isBlank()) return;
    List<String> lines = wrap(name.strip());
    // Starts on the second line when it fits in two lines, on the first when it needs more.
    int first = lines.size() >= 3 ? 0 : 1;
    SignText text = new SignText();
    // wrap returns at most four lines, and first + i < 4 keeps the rows within the sign's four.
    for (int i = 0; i < lines.size() && first + i < 4; i++) {
      text = text.setMessage(first + i, Component.literal(lines.get(i)));
    }
    var access = (SignBlockEntityAccessor) sign;
    access.realearth$setFrontText(text);
    access.realearth$setBackText(text);
    // Waxing keeps players from editing the written name.
    access.realearth$setWaxed(true);
  }

  /**
   * Breaks a name into the sign's lines at spaces, cutting a word that is too long for one line
   * and ending it with a full stop.
   */
  static List<String> wrap(String name) {
    List<String> lines = new ArrayList<>();
    StringBuilder line = new StringBuilder();
    // Leading whitespace is removed by strip() in write, so the split yields no empty first word
    // there; called directly with leading spaces, an empty word is still kept out of the output by
    // the length checks.
    for (String word : name.split("\\s+")) {
      // A 20-letter word becomes its first 14 letters plus a full stop, exactly 15 characters.
      if (word.length() > LINE) word = word.substring(0, LINE - 1) + ".";
      // The extra 1 counts the joining space; a word that would push the line past 15 closes it
      // and starts a new one.
      if (line.length() > 0 && line.length() + 1 + word.length() > LINE) {
        lines.add(line.toString());
        line.setLength(0);
      }
      if (line.length() > 0) line.append(' ');
      line.append(word);
    }
    if (line.length() > 0) lines.add(line.toString());
    // A sign has four lines; the rest is dropped.
    return lines.size() > 4 ? lines.subList(0, 4) : lines;
  }

}

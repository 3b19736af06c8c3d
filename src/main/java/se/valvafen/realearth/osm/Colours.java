/*
 * Turns a colour string into a packed 0xRRGGBB int, or NONE (-1) when it cannot be read. parse
 * cleans the text, then either expands and reads a hex form or looks the name up in a fixed table.
 * The building-material constants are plain colours in the same packing, and callers can use them
 * directly.
 */
package se.valvafen.realearth.osm;

import java.util.Locale;
import java.util.Map;

/** The colour an OSM tag names: CSS/HTML names, `#rgb` and `#rrggbb`. */
public final class Colours {
	/** No colour. */
	public static final int NONE = -1;

	// One colour per building material.
	public static final int BRICK = 0xBD8161, PLASTER = 0xDADBDB, WOOD = 0xD48741,
		CONCRETE = 0xD3C2B0, METAL = 0xB7B1A6, STONE = 0xB4A995,
		MUD = 0x9D8B75, GLASS = 0x5A81A0, CEMENT_BLOCK = 0x6A7880,
		TIMBER_FRAMING = 0xB3B0A9;

	/**
	 * Keys are lowercase with no spaces or underscores, so they match the text parse builds. Both
	 * gray and grey spellings are listed. Map.ofEntries builds an unmodifiable map and rejects
	 * duplicate keys when the class loads.
	 */
	private static final Map<String, Integer> NAMES = Map.ofEntries(
		Map.entry("white", 0xFFFFFF), Map.entry("snow", 0xFFFAFA), Map.entry("ivory", 0xFFFFF0),
		Map.entry("whitesmoke", 0xF5F5F5), Map.entry("linen", 0xFAF0E6),
		Map.entry("antiquewhite", 0xFAEBD7), Map.entry("cream", 0xFFFDD0), Map.entry("beige", 0xF5F5DC),
		Map.entry("cornsilk", 0xFFF8DC), Map.entry("lemonchiffon", 0xFFFACD),
		Map.entry("lightyellow", 0xFFFFE0), Map.entry("yellow", 0xFFFF00), Map.entry("gold", 0xFFD700),
		Map.entry("khaki", 0xF0E68C), Map.entry("darkkhaki", 0xBDB76B), Map.entry("palegoldenrod", 0xEEE8AA),
		Map.entry("goldenrod", 0xDAA520), Map.entry("darkgoldenrod", 0xB8860B),
		Map.entry("wheat", 0xF5DEB3), Map.entry("navajowhite", 0xFFDEAD), Map.entry("moccasin", 0xFFE4B5),
		Map.entry("bisque", 0xFFE4C4), Map.entry("papayawhip", 0xFFEFD5), Map.entry("blanchedalmond", 0xFFEBCD),
		Map.entry("burlywood", 0xDEB887), Map.entry("tan", 0xD2B48C), Map.entry("sandybrown", 0xF4A460),
		Map.entry("peru", 0xCD853F), Map.entry("chocolate", 0xD2691E), Map.entry("sienna", 0xA0522D),
		Map.entry("saddlebrown", 0x8B4513), Map.entry("brown", 0xA52A2A), Map.entry("maroon", 0x800000),
		Map.entry("darkred", 0x8B0000), Map.entry("firebrick", 0xB22222), Map.entry("red", 0xFF0000),
		Map.entry("crimson", 0xDC143C), Map.entry("indianred", 0xCD5C5C), Map.entry("rosybrown", 0xBC8F8F),
		Map.entry("salmon", 0xFA8072), Map.entry("darksalmon", 0xE9967A), Map.entry("lightsalmon", 0xFFA07A),
		Map.entry("coral", 0xFF7F50), Map.entry("tomato", 0xFF6347), Map.entry("orangered", 0xFF4500),
		Map.entry("orange", 0xFFA500), Map.entry("darkorange", 0xFF8C00), Map.entry("pink", 0xFFC0CB),
		Map.entry("lightpink", 0xFFB6C1), Map.entry("hotpink", 0xFF69B4), Map.entry("purple", 0x800080),
		Map.entry("violet", 0xEE82EE), Map.entry("lavender", 0xE6E6FA), Map.entry("blue", 0x0000FF),
		Map.entry("navy", 0x000080), Map.entry("darkblue", 0x00008B), Map.entry("lightblue", 0xADD8E6),
		Map.entry("skyblue", 0x87CEEB), Map.entry("steelblue", 0x4682B4),
		Map.entry("lightsteelblue", 0xB0C4DE), Map.entry("cadetblue", 0x5F9EA0),
		Map.entry("teal", 0x008080), Map.entry("turquoise", 0x40E0D0), Map.entry("cyan", 0x00FFFF),
		Map.entry("green", 0x008000), Map.entry("darkgreen", 0x006400), Map.entry("lightgreen", 0x90EE90),
		Map.entry("olive", 0x808000), Map.entry("olivedrab", 0x6B8E23), Map.entry("darkolivegreen", 0x556B2F),
		Map.entry("seagreen", 0x2E8B57), Map.entry("lime", 0x00FF00), Map.entry("black", 0x000000),
		Map.entry("dimgray", 0x696969), Map.entry("dimgrey", 0x696969), Map.entry("gray", 0x808080),
		Map.entry("grey", 0x808080), Map.entry("darkgray", 0xA9A9A9), Map.entry("darkgrey", 0xA9A9A9),
		Map.entry("silver", 0xC0C0C0), Map.entry("lightgray", 0xD3D3D3), Map.entry("lightgrey", 0xD3D3D3),
		Map.entry("gainsboro", 0xDCDCDC), Map.entry("slategray", 0x708090),
		Map.entry("slategrey", 0x708090), Map.entry("darkslategray", 0x2F4F4F),
		Map.entry("darkslategrey", 0x2F4F4F));

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private Colours() {
	}

	/** Parses a colour name or hex colour, or {@link #NONE} when it names nothing. */
	public static int parse(String colour) {
		if (colour == null) return Colours.NONE;
		// Trims outer whitespace, lowercases with the root locale so results do not depend on the
		// user's locale, and drops inner spaces and underscores; for example " Dark_Slate Grey "
		// becomes "darkslategrey" and finds its table entry.
		String c = colour.strip().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
		if (c.startsWith("#")) {
			String hex = c.substring(1);
			// Short form doubles each digit, so "#f80" becomes "ff8800" and then 0xFF8800.
			if (hex.length() == 3) {
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
					+ hex.charAt(2) + hex.charAt(2);
			}
			// Any length other than 6 after expansion gives NONE, for example "#abcd" or the
			// 8-digit form with alpha.
			if (hex.length() != 6) return Colours.NONE;
			try {
				// Six hex digits read in radix 16 land in the low 24 bits as red, green and blue
				// bytes.
				return Integer.parseInt(hex, 16);
			} catch (NumberFormatException e) {
				// Non-hex characters such as "#zzzzzz" give NONE rather than throwing.
				return Colours.NONE;
			}
		}
		// Unknown names such as "bluish" fall back to NONE.
		return NAMES.getOrDefault(c, Colours.NONE);
	}
}

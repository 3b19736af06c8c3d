package se.valvafen.realearth.osm;

/** Road and rail kinds read from map classes, with their widths on the ground. */
public final class Ways {
    private Ways() {
    }

    /**
     * isPaved relies on SERVICE to MOTORWAY being consecutive values. Reordering them changes
     * which kinds count as paved.
     */
    public static final byte NONE = 0, PATH = 1, TRACK = 2, SERVICE = 3, MINOR = 4, MAJOR = 5,
            MOTORWAY = 6, RAIL_BED = 7, RAIL = 8, TRAM = 9;

    /** Rail and rail bed, not tram. */
    public static boolean isRail(byte kind) {
        return kind == RAIL || kind == RAIL_BED;
    }

    /** Real carriageways rather than paths or tracks. */
    public static boolean isPaved(byte kind) {
        return kind >= SERVICE && kind <= MOTORWAY;
    }

    public static byte kind(String cls, String subclass) {
        if (cls == null) return NONE;
        return switch (cls) {
            case "motorway" -> MOTORWAY;
            case "trunk", "primary", "secondary" -> MAJOR;
            case "tertiary", "minor", "busway" -> MINOR;
            case "service", "raceway" -> SERVICE;
            case "track" -> TRACK;
            case "path" -> PATH;
            case "rail" -> RAIL;
            // Only the tram and light rail subclasses of transit count. Other transit, unknown
            // classes and null give NONE.
            case "transit" -> "tram".equals(subclass) || "light_rail".equals(subclass) ? TRAM : NONE;
            default -> NONE;
        };
    }

    /** Carriageway width in metres for the kind. */
    public static double widthMeters(byte kind, String cls) {
        return switch (kind) {
            case MOTORWAY -> 10;
            // cls splits a kind: secondary is narrower than trunk and primary, and tertiary is
            // wider than minor and busway.
            case MAJOR -> "secondary".equals(cls) ? 7 : 8;
            case MINOR -> "tertiary".equals(cls) ? 6.5 : 5;
            case SERVICE -> 3.5;
            case TRACK -> 3;
            case PATH -> 1.6;
            case RAIL, TRAM -> 3.5;
            // NONE and RAIL_BED get 0.
            default -> 0;
        };
    }
}

/*
 * Adds Real Earth lines to Jade tooltips for every block. On the server, Data gathers latitude,
 * longitude, elevation, street, town, district and a building description through RealEarthApi
 * into a "realearth" compound. On the client, Place shows the building and a joined street,
 * district and town line, and Coordinates shows latitude and longitude with optional metres. The
 * client providers only read that compound and print nothing for keys it lacks.
 */
package se.valvafen.realearth.compat.jade;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.api.RealEarthApi;
import se.valvafen.realearth.client.ClientHere;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade tooltip providers: the building, street and town at a block, and its coordinates on the
 * globe.
 *
 * <p>The server data provider gathers everything through {@link RealEarthApi}; the client
 * components only read the resulting tag.
 */
public final class RealEarthJadePlugin implements IWailaPlugin {

    /**
     * Shared as the uid of both Data and Place.
     */
    static final Identifier PLACE = RealEarth.id("place");
    static final Identifier COORDINATES = RealEarth.id("coordinates");

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Registered for Block.class, so every block gets server data gathered.
        registration.registerBlockDataProvider(Data.INSTANCE, Block.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(Place.INSTANCE, Block.class);
        registration.registerBlockComponent(Coordinates.INSTANCE, Block.class);
    }

    enum Data implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            Level level = accessor.getLevel();
            BlockPos pos = accessor.getPosition();
            // Outside Earth levels no "realearth" tag is written, and the client providers then
            // read an empty compound.
            if (!RealEarthApi.isEarth(level)) return;

            CompoundTag tag = new CompoundTag();
            // Offsets of 0.5 sample the block's centre rather than its corner.
            RealEarthApi.latLon(level, pos.getX() + 0.5, pos.getZ() + 0.5)
                    .ifPresent(ll -> {
                        tag.putDouble("lat", ll.latitude());
                        tag.putDouble("lon", ll.longitude());
                    });
            RealEarthApi.elevationMeters(level, pos.getY(), pos.getZ() + 0.5)
                    .ifPresent(m -> tag.putDouble("meters", m));
            RealEarthApi.street(level, pos.getX(), pos.getZ()).ifPresent(s -> tag.putString("street", s));
            RealEarthApi.place(level, pos.getX() + 0.5, pos.getZ() + 0.5)
                    .ifPresent(p -> {
                        tag.putString("town", p.town());
                        if (p.district() != null) tag.putString("district", p.district());
                    });
            RealEarthApi.building(level, pos)
                    .ifPresent(b -> tag.putString("building", describe(b)));
            // Attached even when every lookup came back empty.
            data.put("realearth", tag);
        }

        @Override
        public Identifier getUid() {
            return PLACE;
        }
    }

    enum Place implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag tag = accessor.getServerData().getCompoundOrEmpty("realearth");
            String building = tag.getStringOr("building", "");
            if (!building.isEmpty()) {
                tooltip.add(Component.literal(building).withStyle(ChatFormatting.GRAY));
            }
            // Joins street, district and town in that order. A name already contained in the text
            // is skipped, so district "Old Town" is dropped after street "Old Town Road".
            StringBuilder where = new StringBuilder();
            for (String key : new String[] {"street", "district", "town"}) {
                String s = tag.getStringOr(key, "");
                if (!s.isEmpty() && where.indexOf(s) < 0) {
                    where.append(where.isEmpty() ? "" : ", ").append(s);
                }
            }
            if (!where.isEmpty()) {
                tooltip.add(Component.literal(where.toString()).withStyle(ChatFormatting.GRAY));
            }
        }

        @Override
        public Identifier getUid() {
            return PLACE;
        }
    }

    enum Coordinates implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag tag = accessor.getServerData().getCompoundOrEmpty("realearth");
            // Data writes lat and lon together, so checking lat alone is enough, and the 0
            // defaults below are never used.
            if (!tag.contains("lat")) return;
            String line = ClientHere.latLon(tag.getDoubleOr("lat", 0), tag.getDoubleOr("lon", 0));
            if (tag.contains("meters")) {
                // Locale.ROOT keeps the number format fixed. For example, 12.6 metres rounds to ",
                // 13 m".
                line += String.format(Locale.ROOT, ", %d m", Math.round(tag.getDoubleOr("meters", 0)));
            }
            tooltip.add(Component.literal(line).withStyle(ChatFormatting.DARK_GRAY));
        }

        @Override
        public Identifier getUid() {
            return COORDINATES;
        }

        @Override
        public int getDefaultPriority() {
            return 100;
        }
    }

    /** "Example Chapel (chapel), storey 2 of 3" / "House, hallway, storey 1 of 2". */
    static String describe(RealEarthApi.Building b) {
        StringBuilder text = new StringBuilder();
        // Noun used when the building has no name: the hall if set, otherwise the use, with
        // "flats" spelled out as "block of flats".
        String noun = b.hall() != null ? b.hall() : switch (b.use()) {
            case "flats" -> "block of flats";
            default -> b.use();
        };
        if (b.name() != null) {
            text.append(b.name());
            // For named buildings, the room's trade is preferred over the hall as the
            // parenthesised kind.
            String kind = b.room() != null && b.room().trade() != null ? b.room().trade() : b.hall();
            if (kind != null) text.append(" (").append(kind).append(')');
        } else {
            // An unnamed building shows its noun with the first letter capitalised.
            text.append(Character.toUpperCase(noun.charAt(0))).append(noun.substring(1));
        }
        String room = b.room() == null ? null : switch (b.room().kind()) {
            case "hall" -> "hallway";
            case "bed" -> "bedroom";
            case "bath" -> "bathroom";
            case "living" -> "living room";
            case "store" -> "store room";
            // A shop room shows its trade only for unnamed buildings, since named ones already
            // show it in parentheses.
            case "shop" -> b.name() == null && b.room().trade() != null ? b.room().trade() : null;
            case "hallroom" -> null;
            default -> b.room().kind();
        };
        if (room != null) text.append(", ").append(room);
        // A negative floor means the roof. Otherwise floors are shown one-based, so floor 1 of 3
        // prints "storey 2 of 3", and single-storey buildings print no storey.
        if (b.floor() < 0) {
            text.append(", roof");
        } else if (b.floors() > 1) {
            text.append(", storey ").append(b.floor() + 1).append(" of ").append(b.floors());
        }
        return text.toString();
    }
}

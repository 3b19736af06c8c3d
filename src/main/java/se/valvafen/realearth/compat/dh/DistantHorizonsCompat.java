/*
 * Hooks Distant Horizons' level-load event so that server levels generated by EarthChunkGenerator
 * get an EarthLodGenerator registered as their world generator override. init registers the
 * listener and logs the Distant Horizons version. The listener then runs on each level load,
 * filters out unsuitable levels, and logs whether Distant Horizons accepted or refused the
 * override.
 */
package se.valvafen.realearth.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import net.minecraft.server.level.ServerLevel;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.world.EarthChunkGenerator;

/**
 * Distant Horizons integration.
 *
 * <p>When a server level driven by {@link EarthChunkGenerator} loads, Real Earth registers a
 * generator override that answers Distant Horizons' distant terrain requests from its own data
 * (see {@link EarthLodGenerator}).
 */
public final class DistantHorizonsCompat {

    private DistantHorizonsCompat() {}

    public static void init() {
        DhApiEventRegister.on(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
            @Override
            public void onLevelLoad(DhApiEventParam<EventParam> event) {
                IDhApiLevelWrapper level = event.value.levelWrapper;
                // Client level wrappers are skipped, so overrides are only ever registered for
                // server levels.
                if (level.getLevelType() != EDhApiLevelType.SERVER_LEVEL) return;
                // The ServerLevel check is needed to reach the chunk source. Levels driven by any
                // other chunk generator are left alone here.
                if (level.getWrappedMcObject() instanceof ServerLevel server
                        && server.getChunkSource().getGenerator() instanceof EarthChunkGenerator) {
                    // Each EarthLodGenerator is bound to the single level wrapper it is created
                    // for, which it later uses for block and biome lookups.
                    DhApiResult<Void> accepted = DhApi.worldGenOverrides.registerWorldGeneratorOverride(
                            level, new EarthLodGenerator(level));
                    // On refusal, only a warning is logged, carrying the message Distant Horizons
                    // returned; no retry is attempted.
                    if (accepted.success) {
                        RealEarth.LOGGER.info(
                                "Distant Horizons: distant terrain for {} comes straight from Real Earth's data",
                                server.dimension().identifier());
                    } else {
                        RealEarth.LOGGER.warn("Distant Horizons refused the Real Earth generator for {}: {}",
                                server.dimension().identifier(), accepted.message);
                    }
                }
            }
        });
        RealEarth.LOGGER.info("Distant Horizons {} found; Real Earth will supply its distant terrain",
                DhApi.getModVersion());
    }
}

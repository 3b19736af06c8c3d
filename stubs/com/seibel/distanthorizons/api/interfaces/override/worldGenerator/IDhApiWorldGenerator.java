// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator: only the members this project implements.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/** A generator that answers Distant Horizons' requests for distant terrain in place of its own. */
public interface IDhApiWorldGenerator {
    /** The finest detail level it answers; level n is 2^n blocks per column side. */
    byte getSmallestDataDetailLevel();

    /** The coarsest detail level it answers. */
    byte getLargestDataDetailLevel();

    /** Whether the data it hands back should be checked. */
    boolean runApiValidation();

    EDhApiWorldGeneratorReturnType getReturnType();

    /** Called before each request. */
    void preGeneratorTaskStart();

    /**
     * Fills a data source with the columns of a square starting at a chunk, at one detail level,
     * and hands it to {@code onGenerationFinished}.
     */
    CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ,
            byte detailLevel, IDhApiFullDataSource data, EDhApiDistantGeneratorMode targetGenerationMode,
            ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> onGenerationFinished);

    void close();
}

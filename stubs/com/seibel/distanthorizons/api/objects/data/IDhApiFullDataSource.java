// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource: only the members this project calls.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import java.util.List;

/** A square of data columns for one request. */
public interface IDhApiFullDataSource {
    /** Columns along each side. */
    int getWidthInDataColumns();

    /** Sets one column's data points, top down. */
    void setApiDataPointColumn(int relX, int relZ, EDhApiWorldGenerationStep step, List<DhApiTerrainDataPoint> points);
}

/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.UnknownCoordinateSystem;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Proxy;
import java.io.IOException;

/**
 * Forwards by cast to a Java IRasterWorkspace2, unlike ArcObjects, which calls the COM workspace.
 */
public class IRasterWorkspace2Proxy extends Proxy implements IRasterWorkspace2 {
    public IRasterWorkspace2Proxy(Object o) {
        super(o);
    }

    public IRasterDataset createRasterDataset(String name, String format, Point origin, int columns, int rows,
            double cellWidth, double cellHeight, int bands, int pixelType, UnknownCoordinateSystem sr,
            boolean permanent) throws IOException, AutomationException {
        return ((IRasterWorkspace2) target).createRasterDataset(name, format, origin, columns, rows, cellWidth,
                cellHeight, bands, pixelType, sr, permanent);
    }
}

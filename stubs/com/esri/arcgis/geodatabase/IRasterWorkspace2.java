/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.UnknownCoordinateSystem;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IRasterWorkspace2 {
    IRasterDataset createRasterDataset(String name, String format, Point origin, int columns, int rows,
            double cellWidth, double cellHeight, int bands, int pixelType, UnknownCoordinateSystem sr,
            boolean permanent) throws IOException, AutomationException;
}

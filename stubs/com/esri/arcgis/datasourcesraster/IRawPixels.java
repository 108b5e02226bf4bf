/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.geodatabase.IPixelBlock;
import com.esri.arcgis.geodatabase.IPnt;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IRawPixels {
    IPixelBlock createPixelBlock(IPnt size) throws IOException, AutomationException;

    void read(IPnt origin, IPixelBlock block) throws IOException, AutomationException;

    void write(IPnt origin, IPixelBlock block) throws IOException, AutomationException;
}

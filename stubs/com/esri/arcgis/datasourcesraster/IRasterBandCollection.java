/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IRasterBandCollection {
    IRasterBand item(int index) throws IOException, AutomationException;
}

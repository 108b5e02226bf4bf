/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IRasterProps {
    int getWidth() throws IOException, AutomationException;

    int getHeight() throws IOException, AutomationException;

    Object getNoDataValue() throws IOException, AutomationException;
}

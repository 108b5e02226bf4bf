/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IWorkspaceFactory {
    IWorkspace openFromFile(String fileName, int hWnd) throws IOException, AutomationException;
}

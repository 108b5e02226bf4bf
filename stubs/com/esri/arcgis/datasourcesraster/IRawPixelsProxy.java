/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.geodatabase.IPixelBlock;
import com.esri.arcgis.geodatabase.IPnt;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Proxy;
import java.io.IOException;

/**
 * Forwards by cast, so target must implement IRawPixels; ArcObjects forwards to COM.
 */
public class IRawPixelsProxy extends Proxy implements IRawPixels {
    public IRawPixelsProxy(Object o) {
        super(o);
    }

    public IPixelBlock createPixelBlock(IPnt size) throws IOException, AutomationException {
        return ((IRawPixels) target).createPixelBlock(size);
    }

    public void read(IPnt origin, IPixelBlock block) throws IOException, AutomationException {
        ((IRawPixels) target).read(origin, block);
    }

    public void write(IPnt origin, IPixelBlock block) throws IOException, AutomationException {
        ((IRawPixels) target).write(origin, block);
    }
}

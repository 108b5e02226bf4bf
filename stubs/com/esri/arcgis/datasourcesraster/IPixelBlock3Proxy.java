/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Proxy;
import java.io.IOException;

public class IPixelBlock3Proxy extends Proxy implements IPixelBlock3 {
    public IPixelBlock3Proxy(Object o) {
        super(o);
    }

    public Object getPixelData(int band) throws IOException, AutomationException {
        return ((IPixelBlock3) target).getPixelData(band);
    }

    public void setPixelData(int band, Object pixels) throws IOException, AutomationException {
        ((IPixelBlock3) target).setPixelData(band, pixels);
    }
}

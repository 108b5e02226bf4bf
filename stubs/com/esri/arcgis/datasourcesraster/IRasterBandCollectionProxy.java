/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Proxy;
import java.io.IOException;

public class IRasterBandCollectionProxy extends Proxy implements IRasterBandCollection {
    public IRasterBandCollectionProxy(Object o) {
        super(o);
    }

    public IRasterBand item(int index) throws IOException, AutomationException {
        return ((IRasterBandCollection) target).item(index);
    }
}

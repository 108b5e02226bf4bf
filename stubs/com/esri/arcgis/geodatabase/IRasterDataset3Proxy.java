/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Proxy;
import java.io.IOException;

public class IRasterDataset3Proxy extends Proxy implements IRasterDataset3 {
    public IRasterDataset3Proxy(Object o) {
        super(o);
    }

    public void refresh() throws IOException, AutomationException {
        ((IRasterDataset3) target).refresh();
    }
}

/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.Proxy;

public class IPixelBlockProxy extends Proxy implements IPixelBlock {
    public IPixelBlockProxy(Object o) {
        super(o);
    }
}

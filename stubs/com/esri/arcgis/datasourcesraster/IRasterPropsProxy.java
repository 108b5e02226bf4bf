/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Proxy;
import java.io.IOException;

/**
 * Forwards by Java cast, not to a COM object as in ArcObjects.
 */
public class IRasterPropsProxy extends Proxy implements IRasterProps {
    public IRasterPropsProxy(Object o) {
        super(o);
    }

    public int getWidth() throws IOException, AutomationException {
        return ((IRasterProps) target).getWidth();
    }

    public int getHeight() throws IOException, AutomationException {
        return ((IRasterProps) target).getHeight();
    }

    public Object getNoDataValue() throws IOException, AutomationException {
        return ((IRasterProps) target).getNoDataValue();
    }
}

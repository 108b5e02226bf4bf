/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.interop;

/** Base of the ...Proxy classes: keeps the wrapped object, the one behind it where that is a proxy too. */
public abstract class Proxy {
    protected final Object target;

    protected Proxy(Object o) {
        target = unwrap(o);
    }

    public static Object unwrap(Object o) {
        return o instanceof Proxy ? ((Proxy) o).target : o;
    }
}

/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.system;

/**
 * release does nothing in this stub, unlike ArcObjects, which frees the COM reference.
 */
public class Cleaner {
    /** Nothing to release here. */
    public static void release(Object o) {
    }
}

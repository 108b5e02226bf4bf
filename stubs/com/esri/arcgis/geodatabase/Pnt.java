/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.Point;

public class Pnt extends Point implements IPnt {
    public void setCoords(double x, double y) {
        setX(x);
        setY(y);
    }
}

/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.geodatabase;

public interface IPnt {
    void setCoords(double x, double y);

    void setY(double y);

    double getX();

    double getY();
}

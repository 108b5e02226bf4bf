/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.geodatabase.IRasterDataset;
import com.esri.arcgis.geodatabase.IRasterWorkspace2;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceFactory;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.UnknownCoordinateSystem;
import java.io.File;

public class RasterWorkspaceFactory implements IWorkspaceFactory {
    public IWorkspace openFromFile(String fileName, int hWnd) {
        return new Workspace(fileName);
    }

    /** A folder of rasters. */
    static class Workspace implements IWorkspace, IRasterWorkspace2 {
        private final String folder;

        Workspace(String folder) {
            this.folder = folder;
        }

        /**
         * This stub ignores format, bands, pixelType, sr and permanent and always makes one float
         * band; ArcObjects honours them.
         */
        public IRasterDataset createRasterDataset(String name, String format, Point origin, int columns, int rows,
                double cellWidth, double cellHeight, int bands, int pixelType, UnknownCoordinateSystem sr,
                boolean permanent) {
            return new RasterDataset(new File(folder, name), origin, columns, rows, cellWidth, cellHeight);
        }
    }
}

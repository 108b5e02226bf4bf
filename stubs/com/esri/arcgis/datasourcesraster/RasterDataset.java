/* Stand-in for the outside raster library, which no registry serves: only what RasterWriter calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.geodatabase.IPixelBlock;
import com.esri.arcgis.geodatabase.IPnt;
import com.esri.arcgis.geodatabase.IRasterDataset;
import com.esri.arcgis.geodatabase.IRasterDataset3;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.interop.Proxy;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * A one-band float raster kept in memory; the dataset is its own band. refresh() writes it to its
 * file as plain text: a header, then one line per raster row, top row first.
 */
public class RasterDataset implements IRasterDataset, IRasterDataset3, IRasterBandCollection, IRasterBand,
        IRawPixels, IRasterProps {
    private static final float NO_DATA = -Float.MAX_VALUE;

    private final File file;
    private final Point origin;
    private final double cellWidth;
    private final double cellHeight;
    private final float[][] pixels;

    RasterDataset(File file, Point origin, int columns, int rows, double cellWidth, double cellHeight) {
        this.file = file;
        this.origin = origin;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        pixels = new float[columns][rows];
        for (float[] column : pixels) {
            Arrays.fill(column, NO_DATA);
        }
    }

    /**
     * Any index gives this same dataset in this stub, which holds only one band; ArcObjects
     * returns the band at that index.
     */
    public IRasterBand item(int index) {
        return this;
    }

    public int getWidth() {
        return pixels.length;
    }

    public int getHeight() {
        return pixels[0].length;
    }

    public Object getNoDataValue() {
        return NO_DATA;
    }

    public IPixelBlock createPixelBlock(IPnt size) {
        return new PixelBlock(new float[(int) size.getX()][(int) size.getY()]);
    }

    public void read(IPnt origin, IPixelBlock block) {
        copy(origin, ((PixelBlock) Proxy.unwrap(block)).pixels, false);
    }

    /**
     * In this stub written pixels stay in memory and reach the file only when refresh() runs; in
     * ArcObjects, IRawPixels.write stores them in the dataset itself.
     */
    public void write(IPnt origin, IPixelBlock block) {
        copy(origin, ((PixelBlock) Proxy.unwrap(block)).pixels, true);
    }

    /** Copies between the raster and a block placed at a pixel origin, clipped at the raster edge. */
    private void copy(IPnt origin, float[][] block, boolean toRaster) {
        int left = (int) origin.getX();
        int top = (int) origin.getY();
        for (int x = 0; x < block.length && left + x < getWidth(); x++) {
            for (int y = 0; y < block[x].length && top + y < getHeight(); y++) {
                if (toRaster) {
                    pixels[left + x][top + y] = block[x][y];
                } else {
                    block[x][y] = pixels[left + x][top + y];
                }
            }
        }
    }

    public void refresh() throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("ncols " + getWidth());
            out.println("nrows " + getHeight());
            out.println("xllcorner " + origin.getX());
            out.println("yllcorner " + origin.getY());
            out.println("cellwidth " + cellWidth);
            out.println("cellheight " + cellHeight);
            out.println("nodata_value " + NO_DATA);
            for (int y = 0; y < getHeight(); y++) {
                StringBuilder line = new StringBuilder();
                for (int x = 0; x < getWidth(); x++) {
                    line.append(x == 0 ? "" : " ").append(pixels[x][y]);
                }
                out.println(line);
            }
        }
    }

    /** A block of float pixels, pixels[x][y]. */
    static class PixelBlock implements IPixelBlock, IPixelBlock3 {
        private float[][] pixels;

        PixelBlock(float[][] pixels) {
            this.pixels = pixels;
        }

        public Object getPixelData(int band) {
            return pixels;
        }

        public void setPixelData(int band, Object pixels) {
            this.pixels = (float[][]) pixels;
        }
    }
}

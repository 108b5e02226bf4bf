/*
 * Creates a one-band raster dataset in the directory that holds the given path and fills it with
 * rows pulled from a Settings source. writeRasterDataset opens a raster workspace on the parent
 * directory, creates the dataset under the path's last component and hands it to writePixels.
 * writePixels reads fixed-size pixel blocks top to bottom, overwrites each row with ds.readRow()
 * data while mapping the input no-data value to the band's own, and writes each block back. The
 * static logger must be set before any call, and the raster interfaces are released through
 * Cleaner once used.
 */
package com.esri.asmutils;

import com.syrinia.PathSink;
import com.syrinia.Settings;
import com.esri.arcgis.datasourcesraster.IPixelBlock3;
import com.esri.arcgis.datasourcesraster.IPixelBlock3Proxy;
import com.esri.arcgis.datasourcesraster.IRasterBand;
import com.esri.arcgis.datasourcesraster.IRasterBandCollection;
import com.esri.arcgis.datasourcesraster.IRasterBandCollectionProxy;
import com.esri.arcgis.datasourcesraster.IRasterProps;
import com.esri.arcgis.datasourcesraster.IRasterPropsProxy;
import com.esri.arcgis.datasourcesraster.IRawPixels;
import com.esri.arcgis.datasourcesraster.IRawPixelsProxy;
import com.esri.arcgis.datasourcesraster.RasterWorkspaceFactory;
import com.esri.arcgis.geodatabase.IPixelBlock;
import com.esri.arcgis.geodatabase.IPixelBlockProxy;
import com.esri.arcgis.geodatabase.IPnt;
import com.esri.arcgis.geodatabase.IRasterDataset;
import com.esri.arcgis.geodatabase.IRasterDataset3;
import com.esri.arcgis.geodatabase.IRasterDataset3Proxy;
import com.esri.arcgis.geodatabase.IRasterWorkspace2;
import com.esri.arcgis.geodatabase.IRasterWorkspace2Proxy;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceFactory;
import com.esri.arcgis.geodatabase.Pnt;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.UnknownCoordinateSystem;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.Cleaner;

import java.io.File;
import java.io.IOException;

public class RasterWriter
{
  /**
   * Dereferenced without a null check by both write methods, so callers must assign it first.
   */
  public static PathSink logger = null;
  public RasterWriter() { }
  
  public static void writeRasterDataset(String path, Settings ds) 
    throws AutomationException, IOException
  {
    logger.log("");
    logger.log(strings[1]);

    Point origin = new Point();
    // Shifts by half a cell so the origin is a cell edge, not a cell centre: rowMin 10 with
    // rowStep 2 gives 9.
    origin.setX(ds.rowMin - ds.rowStep / 2.0);
    origin.setY(ds.colMin - ds.colStep / 2.0);
    UnknownCoordinateSystem sr = new UnknownCoordinateSystem();
    IRasterWorkspace2 ws = openWorkspace(path);
    // The dataset name is only the last path component; its directory comes from openWorkspace.
    // One band is requested.
    IRasterDataset dataset = ws.createRasterDataset(getFileName(path), 
      strings[2], origin, ds.numRows, ds.numCols, ds.rowStep, ds.colStep, 1, 9, sr, true);    
    
    logger.log("");
    logger.log(strings[3]);
    writePixels(dataset, ds);

    // Refreshes the dataset once every pixel has been written, then releases both references.
    IRasterDataset3 pRasterDataset3 = new IRasterDataset3Proxy(dataset);
    pRasterDataset3.refresh();
    
    Cleaner.release(pRasterDataset3);
    Cleaner.release(dataset);
  }
  
  private static void writePixels(IRasterDataset dataset, Settings ds) 
      throws AutomationException, IOException
  {
    IRasterBandCollection pBandCollection = null;
    IRasterBand pRasterBand = null;
    IRawPixels pRawPixels = null;
    IRasterProps pRasterProps = null;
   
    // Only the first band is written.
    pBandCollection = new IRasterBandCollectionProxy(dataset);
    pRasterBand = pBandCollection.item(0);
    pRawPixels = new IRawPixelsProxy(pRasterBand);
    pRasterProps = new IRasterPropsProxy(pRawPixels);

    // Write the raster in blocks of rows.
    int blockHeight = 65536 / pRasterProps.getWidth();
    // Rows per block come from 65536 divided by the width, capped at the raster height: width 1000
    // gives 65 rows, cut to 40 for a 40-row raster.
    if(blockHeight > pRasterProps.getHeight())
      blockHeight = pRasterProps.getHeight();

    logger.log(strings[0] + blockHeight);
    IPnt origin = new Pnt();
    origin.setCoords(0,0);

    IPnt size = new Pnt();
    size.setCoords(pRasterProps.getWidth(), blockHeight);

    // One block and one origin are reused for every step; only the origin's Y changes.
    IPixelBlock block = pRawPixels.createPixelBlock(size);
    IPixelBlock3 pixelBlock3 = null;
    float[][] pixels = null;
    float value, pInNoDataValue=ds.nullValue;
    float pOutNoDataValue=(Float)pRasterProps.getNoDataValue();

    // top advances inside the row loop, once per row, so each pass moves down by blockHeight rows.
    for (int top = 0; top <= pRasterProps.getHeight() - 1; )
    {
      origin.setY(top);
      // Loads the block's current contents, so rows left untouched in the last block keep what was
      // read.
      pRawPixels.read(origin, block);
      pixelBlock3 = new IPixelBlock3Proxy(block);

      // Retrieve the pixel values using the getPixelData method. The method
      // takes the band number as input and returns a 2D array
      // of pixels.
      pixels = (float[][])pixelBlock3.getPixelData(0);

      // Iterate through each of the rows and cells covered by the pixel block.
      for (int y = 0; y < blockHeight; y ++)
      {
        // Rows past the raster bottom are skipped without calling readRow: height 100 with 65-row
        // blocks reads rows 65 to 99 in the second block and ends with top at 130.
        if (top > pRasterProps.getHeight() - 1)
        {
          top ++;
          continue;
        }
        // Called once per raster row in top-to-bottom order; each row needs at least width values.
        float[] row = ds.readRow();
        for (int x = 0; x < pRasterProps.getWidth(); x ++)
        {
          // Check if the current cell is the NoData value; if so, substitute the NoDataValue.
          value = row[x];
          // Exact float equality, so a NaN input never matches.
          if(value == pInNoDataValue)
            value = pOutNoDataValue;
          
          // Update the appropriate pixel value within the block.
          pixels[x][y] = value;          
        }
        top ++;
      }
      // origin still holds this block's top row, because top is advanced only after setY.
      pixelBlock3.setPixelData(0, pixels);
      IPixelBlock outPPixelBlock = new IPixelBlockProxy(pixelBlock3);
      pRawPixels.write(origin, outPPixelBlock);
    }

    Cleaner.release(pRawPixels);
    Cleaner.release(pRasterProps);
    Cleaner.release(pRasterBand);
    Cleaner.release(pBandCollection);  
  }

  /**
   * Last path component: "/data/out/dem.tif" gives "dem.tif".
   */
  private static String getFileName(String path)
  {
    File file = new File(path);
    return file.getName();
  }

  /**
   * Opens the parent directory as the raster workspace: "/data/out/dem.tif" opens "/data/out".
   */
  private static IRasterWorkspace2 openWorkspace(String path)
    throws AutomationException, IOException
  {
    File file = new File(path);
    String parentPath = file.getParent();
    IWorkspaceFactory wsFactory = null;
    IRasterWorkspace2 rasterWorkspace = null;
    IWorkspace workspace = null;
    wsFactory=new RasterWorkspaceFactory();
    workspace = wsFactory.openFromFile(parentPath, 0);
    rasterWorkspace = new IRasterWorkspace2Proxy(workspace);
    return rasterWorkspace;    
  }
  
    private static final String strings[];

  static 
  {
    // The strings are stored XOR-encoded with a five-value key.
    String as[] = new String[4];
    as[0] = "";
    as[1] = "";
    as[2] = "";
    as[3] = "";
    // Decodes each entry once at class load, XORing every character with a key picked by its
    // position modulo 5, then interns it.
    for(int j = 0; j < as.length; j++)
    {
      char ac[] = as[j].toCharArray();
      for(int k = 0; k < ac.length; k++)
      {
        int key;
        switch(k % 5)
        {
        case 0:
          key = 108;
          break;

        case 1:
          key = 90;
          break;

        case 2:
          key = 23;
          break;

        case 3:
          key = 99;
          break;

        default:
          key = 49;
          break;
        }
        ac[k] = (char)(ac[k] ^ key);
      }
      as[j] = new String(ac).intern();
    }
    strings = as;
  }
}

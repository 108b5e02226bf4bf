/*
 * Lays out a padded node grid and, for every node, direction flags that record which of the eight
 * ways to a neighbour are blocked. A way is blocked when it leaves the grid or when a barrier line
 * crosses it. setData must run first, because it sizes values, hasData and directionFlags and
 * copies the dense input into the interior. setBarrier then adds barrier blocks on top of those
 * flags, and readRow streams the interior out one column per call for export.
 */
package com.syrinia;

import com.ixvolin.model.DirectionFlags;

import java.util.Arrays;

/**
 * A grid of nodes, padded with two cells on each side. x runs along the rows and y along
 * the columns: node (col, row) stands at x = rowMin + (row - 1) * rowStep and
 * y = colMin + (col - 1) * colStep.
 */
public class Settings
{
  // column and row step of each of the eight directions of a cell
  private static final int[] COL_STEP = {1, 1, 1, 0, -1, -1, -1, 0};
  /**
   * Direction k and k + 4 are opposite: 0 is one column up and one row down, 4 one column down and
   * one row up; 3 is (0, +1) and 7 is (0, -1).
   */
  private static final int[] ROW_STEP = {-1, 0, 1, 1, 1, 0, -1, -1};

  public static boolean breakLoops = false;

  public int numCols;
  public int numRows;
  public int rowStride;
  public int paddedRows;
  public double rowMin;
  public double rowMax;
  public double rowStep;
  public double colMin;
  public double colMax;
  public double colStep;
  public int overlapHighCol;
  public int overlapHighRow;
  public int overlapLowCol;
  public int overlapLowRow;
  public float[] values;
  public DirectionFlags[] directionFlags;
  public boolean[] hasData;
  public boolean[] nearBarrier;
  public int[] workCells;
  public SegmentPath barrier;
  public PathSink log;
  public int logMode;
  public float nullValue;
  private int rowsRead = 0;

  /**
   * Maps interior nodes (1-based) and padding nodes (from -1 up to numCols + 2 or numRows + 2) to
   * a flat index. With numCols = 3, rowStride is 7, so (-1,-1) maps to 0 and (1,1) to 2 * 7 + 1 +
   * 1 = 16.
   */
  public int cellIndex(int col, int row)
  {
    return (row + 1) * rowStride + col + 1;
  }

  /**
   * Unpadded row-major index, 0-based: with width 5, node (1,1) maps to 0 and (3,2) to 7.
   */
  public int denseIndex(int col, int row, int width, int height)
  {
    return (row - 1) * width + col - 1;
  }

  public void setData(float[] data, int numCols, int numRows, double rowMin, double rowMax,
    double rowStep, double colMin, double colMax, double colStep, float nullValue)
  {
    this.numCols = numCols;
    this.numRows = numRows;
    this.rowMin = rowMin;
    this.rowMax = rowMax;
    this.rowStep = rowStep;
    this.colMin = colMin;
    this.colMax = colMax;
    this.colStep = colStep;
    this.nullValue = nullValue;
    rowStride = numCols + 4;
    paddedRows = numRows + 4;
    values = new float[rowStride * paddedRows];
    Arrays.fill(values, nullValue);
    // The input must hold numCols * numRows values, row 1 first; each row is copied as one run of
    // numCols values into the interior.
    for (int row = 1; row <= numRows; row++)
      System.arraycopy(data, denseIndex(1, row, numCols, numRows), values, cellIndex(1, row), numCols);
    hasData = new boolean[values.length];
    // every way that leaves the grid is blocked, in the padding too
    directionFlags = new DirectionFlags[values.length];
    // Every index of values gets its own flags object, so a lookup in the padding never finds
    // null.
    for (int row = -1; row <= numRows + 2; row++) {
      for (int col = -1; col <= numCols + 2; col++) {
        DirectionFlags flags = new DirectionFlags();
        for (int k = 0; k < 8; k++) {
          if (!inside(col + COL_STEP[k], row + ROW_STEP[k]))
            flags.set(k);
        }
        directionFlags[cellIndex(col, row)] = flags;
      }
    }
    // A new layout makes readRow start again from the last column.
    rowsRead = 0;
  }

  private boolean inside(int col, int row)
  {
    return col >= 1 && col <= numCols && row >= 1 && row <= numRows;
  }

  public void setLog(PathSink log, int logMode)
  {
    this.log = log;
    this.logMode = logMode;
  }

  public void setOverlaps(int highCol, int highRow, int lowCol, int lowRow)
  {
    overlapHighCol = highCol;
    overlapHighRow = highRow;
    overlapLowCol = lowCol;
    overlapLowRow = lowRow;
  }

  /**
   * Blocks each way between two neighbouring nodes that the barrier crosses.
   */
  public void setBarrier(SegmentPath barrier)
  {
    this.barrier = barrier;
    // nearBarrier is new on each call, but directionFlags is not reset, so blocks from an earlier
    // barrier stay set.
    nearBarrier = new boolean[values.length];
    for (int row = 1; row <= numRows; row++) {
      for (int col = 1; col <= numCols; col++) {
        int i = cellIndex(col, row);
        for (int k = 0; k < 8; k++) {
          // The link from the node to its k-th neighbour is passed as x, y, x, y, with x taken
          // from the row and y from the column. A link out of the grid may be tested too; it only
          // sets a flag that setData already set.
          if (barrier.crosses(rowMin + (row - 1) * rowStep, colMin + (col - 1) * colStep,
              rowMin + (row - 1 + ROW_STEP[k]) * rowStep, colMin + (col - 1 + COL_STEP[k]) * colStep)) {
            directionFlags[i].set(k);
            nearBarrier[i] = true;
          }
        }
      }
    }
  }

  /**
   * The next raster row, top first: the nodes of one column (largest y first) in x order.
   */
  public float[] readRow()
  {
    // Columns come out from numCols down to 1 and then wrap: with numCols 5, the calls give
    // columns 5, 4, 3, 2, 1, 5, and so on.
    int col = numCols - rowsRead;
    rowsRead = (rowsRead + 1) % numCols;
    float[] row = new float[numRows];
    for (int r = 1; r <= numRows; r++)
      row[r - 1] = values[cellIndex(col, r)];
    return row;
  }
}

/*
 * Writes a grid of 5 columns and 3 rows through RasterWriter and compares the text raster line by
 * line. The grid's rows become raster columns, so the header says ncols 3 and nrows 5, and the
 * first data line holds the nodes of largest y. It also checks that a second write gives the same
 * lines, and that a grid of one column, a raster of one row, is written within the time limit.
 */
package com.esri.asmutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ixvolin.grid.AdaptiveGrid;
import com.syrinia.PathSink;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RasterWriterTest {

    @Test
    void everyPixelHoldsItsOwnNode(@TempDir Path dir) throws Exception {
        // 3 rows along x (10, 12, 14) by 5 columns along y (20 .. 28); node (col, row) holds 10 * row + col
        float[] values = new float[15];
        for (int row = 1; row <= 3; row++) {
            for (int col = 1; col <= 5; col++) {
                values[(row - 1) * 5 + col - 1] = 10 * row + col;
            }
        }
        values[14] = -1f;
        AdaptiveGrid grid = new AdaptiveGrid();
        grid.setData(values, 5, 3, 10, 14, 2, 20, 28, 2, -1f);
        RasterWriter.logger = new PathSink(new PrintStream(new ByteArrayOutputStream()));
        Path out = dir.resolve("raster.txt");
        RasterWriter.writeRasterDataset(out.toString(), grid);

        List<String> lines = Files.readAllLines(out);
        // The corner lies half a cell before the first node: 10 - 2 / 2 = 9 and 20 - 2 / 2 = 19.
        // The top line is column 5, y = 28, holding 15, 25 and the -1 node, which is written as
        // the file's nodata value -Float.MAX_VALUE.
        assertEquals(List.of("ncols 3", "nrows 5", "xllcorner 9.0", "yllcorner 19.0", "cellwidth 2.0",
                "cellheight 2.0", "nodata_value " + -Float.MAX_VALUE,
                "15.0 25.0 " + -Float.MAX_VALUE, "14.0 24.0 34.0", "13.0 23.0 33.0", "12.0 22.0 32.0",
                "11.0 21.0 31.0"), lines);
        RasterWriter.writeRasterDataset(out.toString(), grid);
        assertEquals(lines, Files.readAllLines(out));

        // a raster of one row is written in blocks of one row
        grid.setData(new float[] {1, 2, 3}, 1, 3, 10, 14, 2, 20, 20, 2, -1f);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> RasterWriter.writeRasterDataset(out.toString(), grid));
        // Index 7 is the first data line, after the seven header lines.
        assertEquals("1.0 2.0 3.0", Files.readAllLines(out).get(7));
    }
}

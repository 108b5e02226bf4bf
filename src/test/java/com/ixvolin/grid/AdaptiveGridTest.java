/*
 * Exercises AdaptiveGrid end to end on small grids of unit step. Samples on a plane are smoothed
 * and compared to the plane. A barrier keeps two sample levels apart and leaves a closed-off
 * corner at the null value, and the links it blocks are checked one by one. Split and crop are
 * checked for extents, overlap and relaxation, the log pictures are checked, and AdaptiveGrid's
 * own main is run. Every grid comes from the helper grid, which puts node (col, row) at x = row -
 * 1 and y = col - 1; at turns a point back into that node.
 */
package com.ixvolin.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrinia.PathSink;
import com.syrinia.SegmentPath;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class AdaptiveGridTest {

    private static final float NULL = -99999f;
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
    /**
     * Autoflush makes every log line reach logged at once, where the picture test reads it.
     */
    private final PathSink sink = new PathSink(new PrintStream(logged, true));

    /** A grid over x and y in 0..size-1 with step 1, every node at start. */
    private AdaptiveGrid grid(int numCols, int numRows, float start) {
        float[] values = new float[numCols * numRows];
        Arrays.fill(values, start);
        AdaptiveGrid grid = new AdaptiveGrid();
        grid.setLog(sink, 0);
        grid.setData(values, numCols, numRows, 0, numRows - 1, 1, 0, numCols - 1, 1, NULL);
        return grid;
    }

    private static SegmentPath barrier(double[][] points) {
        SegmentPath barrier = new SegmentPath();
        barrier.setSink(new PathSink(new PrintStream(new ByteArrayOutputStream())));
        barrier.buildSegments(points);
        return barrier;
    }

    /**
     * Same order of build steps as the command-line example, with the iteration cap lowered to
     * 200.
     */
    private static void smooth(AdaptiveGrid grid) {
        grid.buildNarrowStencil();
        grid.buildWideStencil();
        grid.buildNarrowIndex();
        grid.buildWideIndex();
        grid.setMaxIterations(200);
        grid.smooth();
        grid.propagateMarks();
    }

    private static float at(AdaptiveGrid grid, double x, double y) {
        // Coordinates are truncated, so x 8.9 reads node x 8. Example: at(grid, 12, 8) reads
        // cellIndex(9, 13).
        return grid.values[grid.cellIndex((int) y + 1, (int) x + 1)];
    }

    @Test
    void gridFollowsThePlaneOfItsSamples() {
        double[][] samples = new double[30][];
        double sum = 0;
        for (int k = 0; k < samples.length; k++) {
            // x runs from 1.5 to 18 and y from 1.25 to 17.65, all inside the 0..20 grid.
            double x = 1.5 + (k % 6) * 3.3;
            double y = 1.25 + (k / 6) * 4.1;
            samples[k] = new double[] {x, y, x + 2 * y};
            sum += x + 2 * y;
        }
        AdaptiveGrid grid = grid(21, 21, (float) (sum / samples.length));
        grid.allocateWorkArrays();
        for (double[] s : samples) {
            assertTrue(grid.addSample(s[0], s[1], (float) s[2]));
        }
        // x = 25 lies past rowMax 20, so the sample is refused.
        assertFalse(grid.addSample(25, 5, 1f));
        smooth(grid);
        for (int x = 4; x <= 16; x += 4) {
            for (int y = 4; y <= 16; y += 4) {
                assertEquals(x + 2 * y, at(grid, x, y), 2.0, "node " + x + "," + y);
            }
        }
        // The plane x + 2y rises by 4 from x 8 to 12 and by 8 from y 8 to 12; the check asks for
        // more than 2 and more than 6.
        assertTrue(at(grid, 12, 8) > at(grid, 8, 8) + 2 && at(grid, 8, 12) > at(grid, 8, 8) + 6);
    }

    @Test
    void barrierKeepsLevelsApartAndClosesOffEmptyCorner() {
        AdaptiveGrid grid = grid(21, 21, 50f);
        double[][] line = {{10.5, -1, 1}, {10.5, 21, 1}, {-1, 15.5, 2}, {4.5, 15.5, 2}, {4.5, 21, 2}};
        grid.setBarrier(barrier(line));
        grid.allocateWorkArrays();
        for (double x = 0.3; x < 20; x += 2.1) {
            for (double y = 0.4; y < 15; y += 2.3) {
                grid.addSample(x, y, x < 10.5 ? 0f : 100f);
            }
        }
        smooth(grid);
        for (int y = 0; y <= 14; y += 2) {
            assertEquals(0, at(grid, 8, y), 5, "left at y " + y);
            assertEquals(100, at(grid, 13, y), 5, "right at y " + y);
        }
        // The fenced corner is never reached and keeps the null value. Node (8,18), outside the
        // fence, has no sample either but still gets a value.
        assertEquals(NULL, at(grid, 2, 18));
        assertNotEquals(NULL, at(grid, 8, 18));
    }

    @Test
    void barrierBlocksTheLinksItCrossesOnly() {
        AdaptiveGrid grid = grid(5, 5, 0f);
        grid.setBarrier(barrier(new double[][] {{1.5, -1, 1}, {1.5, 1.5, 1}}));
        // node x=1, y=0: ways 2, 3 and 4 go to x=2 across the line, 4, 5 and 6 leave the grid
        for (int k = 0; k < 8; k++) {
            assertEquals(k >= 2 && k <= 6, grid.directionFlags[grid.cellIndex(1, 2)].isSet(k), "way " + k);
        }
        // Node x = 2, y = 0: way 7 leads back to x = 1, y = 0, across the line.
        assertTrue(grid.directionFlags[grid.cellIndex(1, 3)].isSet(7));
        assertTrue(grid.nearBarrier[grid.cellIndex(1, 2)]);
        // Node x = 1, y = 3 lies beyond the line's end at y = 1.5, so none of its ways is blocked
        // by it.
        assertFalse(grid.nearBarrier[grid.cellIndex(4, 2)]);
        assertFalse(grid.directionFlags[grid.cellIndex(4, 2)].isSet(3));
    }

    @Test
    void splitSharesTheRecordedOverlap() {
        // The halves share the y values 12..28, that is 28 - 12 + 1 = 17 nodes, the same count
        // each half records as its overlap.
        AdaptiveGrid[] halves = grid(40, 20, 1f).split(0.5);
        assertEquals(28, halves[0].colMax);
        assertEquals(12, halves[1].colMin);
        assertEquals(17, halves[0].overlapHighCol);
        assertEquals(17, (int) (halves[0].colMax - halves[1].colMin) + 1);
        assertEquals(0.4f, halves[1].relaxation);
        // With more rows than columns, the split runs across x instead.
        halves = grid(20, 40, 1f).split(0.5);
        assertEquals(17, (int) (halves[0].rowMax - halves[1].rowMin) + 1);
        assertEquals(17, halves[1].overlapLowRow);
        assertThrows(RuntimeException.class, () -> grid(40, 20, 1f).split(1.0 / 64));
    }

    @Test
    void cropAndCopyKeepTheirNodes() {
        AdaptiveGrid grid = grid(6, 5, 0f);
        for (int row = 1; row <= 5; row++) {
            for (int col = 1; col <= 6; col++) {
                // A node's value names it: 23 is row 2, column 3.
                grid.values[grid.cellIndex(col, row)] = 10 * row + col;
            }
        }
        grid.setBarrier(barrier(new double[][] {{1.5, -1, 1}, {1.5, 1.5, 1}}));
        AdaptiveGrid copy = new AdaptiveGrid();
        copy.copyFrom(grid);
        assertArrayEquals(grid.values, copy.values);
        // The copy holds the very same sink object.
        assertEquals(sink, copy.log);
        assertTrue(copy.nearBarrier[copy.cellIndex(1, 2)]);
        grid.split(0.5);
        // The sub-grid for x 1..3 and y 2..4 is rows 2..4 and columns 3..5, so its corner values
        // are 23 and 45.
        AdaptiveGrid sub = grid.crop(1, 3, 2, 4);
        assertEquals(3, sub.numRows);
        assertEquals(3, sub.numCols);
        assertEquals(1, sub.rowMin);
        assertEquals(2, sub.colMin);
        assertEquals(23, sub.values[sub.cellIndex(1, 1)]);
        assertEquals(45, sub.values[sub.cellIndex(3, 3)]);
        // The split just before leaves the 0.4 that the crop carries over.
        assertEquals(0.4f, sub.relaxation);
    }

    @Test
    void neighbourhoodPicturesGoToTheLog() {
        // US formatting gives the '.' decimal point that the expected lines contain.
        Locale.setDefault(Locale.US);
        AdaptiveGrid grid = grid(5, 5, 0f);
        grid.hasData[grid.cellIndex(3, 3)] = true;
        grid.hasData[grid.cellIndex(4, 3)] = true;
        grid.buildWideStencil();
        grid.printWideNeighborhood(3, 3);
        grid.printStencil(3, 3, 1023);
        grid.printSignNeighborhood(3, 3);
        List<String> lines = Arrays.asList(logged.toString().split("\\R"));
        assertTrue(lines.containsAll(List.of("0400 01 00", "0300 00 01 00 00", "0200 00 00")), lines.toString());
        assertTrue(lines.contains("031.000 -8.000 20.000 -8.000 1.000"), lines.toString());
        assertTrue(lines.containsAll(List.of("4false true false", "3false false true false false")), lines.toString());
    }

    @Test
    void selfCheckExitsCleanly() throws Exception {
        // A fresh JVM with inherited output runs AdaptiveGrid's main, which must end with exit
        // code 0.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", AdaptiveGrid.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }
}

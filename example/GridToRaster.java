/*
 * Grids samples, kept apart by an optional barrier line, into a float raster:
 *   java -cp target/classes example/GridToRaster.java SAMPLES CELLSIZE OUT [BARRIER]
 * SAMPLES has one "x y z" a line, BARRIER one "x y lineId" a line.
 */
import com.esri.asmutils.RasterWriter;
import com.ixvolin.grid.AdaptiveGrid;
import com.syrinia.PathSink;
import com.syrinia.SegmentPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class GridToRaster {

    /**
     * Reads the samples, sizes a node grid around their bounding box, and fills every node with
     * the mean z as a starting surface. It then lays out the grid, optionally blocks the links a
     * barrier crosses, feeds in the samples, builds the stencils and indices, smooths, and writes
     * the raster. The calls run in the same order the grid tests use.
     */
    public static void main(String[] args) throws IOException {
        double[][] samples = read(args[0]);
        double cellSize = Double.parseDouble(args[1]);
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        double sum = 0;
        for (double[] s : samples) {
            xMin = Math.min(xMin, s[0]);
            xMax = Math.max(xMax, s[0]);
            yMin = Math.min(yMin, s[1]);
            yMax = Math.max(yMax, s[1]);
            sum += s[2];
        }
        // x runs along the rows, y along the columns
        int numRows = (int) Math.ceil((xMax - xMin) / cellSize) + 1;
        // With xMin 0, xMax 10 and cellSize 3, ceil(10 / 3) + 1 = 5 nodes cover x 0..12, since the
        // +1 counts the node at each end; numCols counts y the same way. The far edge can
        // therefore lie past xMax.
        int numCols = (int) Math.ceil((yMax - yMin) / cellSize) + 1;
        float[] start = new float[numRows * numCols];
        // Every node starts at the mean sample z; for z values 1, 2 and 6 that is 3.
        Arrays.fill(start, (float) (sum / samples.length));

        PathSink sink = new PathSink(System.out);
        // RasterWriter.logger is a static field, so the export and the grid report to the same
        // sink.
        RasterWriter.logger = sink;
        AdaptiveGrid grid = new AdaptiveGrid();
        grid.setLog(sink, 0);
        // rowMax and colMax are taken from the node counts, not from xMax and yMax, so they always
        // land on a node: 0 + 4 * 3 = 12 in the example above.
        grid.setData(start, numCols, numRows, xMin, xMin + (numRows - 1) * cellSize, cellSize,
                yMin, yMin + (numCols - 1) * cellSize, cellSize, -99999f);
        if (args.length > 3) {
            SegmentPath barrier = new SegmentPath();
            barrier.setSink(sink);
            barrier.buildSegments(read(args[3]));
            grid.setBarrier(barrier);
        }
        // Work arrays are allocated after the optional barrier and before any sample is added.
        grid.allocateWorkArrays();
        for (double[] s : samples) {
            grid.addSample(s[0], s[1], (float) s[2]);
        }
        grid.buildNarrowStencil();
        grid.buildWideStencil();
        grid.buildNarrowIndex();
        grid.buildWideIndex();
        grid.setMaxIterations(1000);
        grid.smooth();
        grid.propagateMarks();
        RasterWriter.writeRasterDataset(args[2], grid);
    }

    /**
     * Blank lines are skipped and each other line becomes a row of as many doubles as it has
     * words. A word that is not a number throws NumberFormatException, and a sample line with
     * fewer than three numbers fails in main when s[2] is read.
     */
    private static double[][] read(String path) throws IOException {
        return Files.readAllLines(Path.of(path)).stream().filter(line -> !line.isBlank())
                .map(line -> Arrays.stream(line.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray())
                .toArray(double[][]::new);
    }
}

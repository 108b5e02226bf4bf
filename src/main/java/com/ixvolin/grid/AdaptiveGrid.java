/*
 * Builds a regular value grid from scattered samples, then fills and smooths it with stencil
 * relaxation; grid geometry, storage, barrier and log come from Settings. Samples go in through
 * addSample, which keeps per-node running means of value and offset in work arrays that
 * allocateWorkArrays must create first, and propagateMarks then spreads the has-data marks through
 * unflagged neighbour directions and sets unmarked cells to nullValue. The stencil tables (one row
 * per neighbour code) and the per-cell code arrays from buildWideIndex and buildNarrowIndex must
 * all exist before smooth. smooth sweeps the grid in place, mixing a 13-point fit with an
 * 8-neighbour mean and pulling sampled nodes toward a value estimated from their mean offset.
 * split and crop make new grids from copied values, and split links its halves through the partner
 * fields.
 */
package com.ixvolin.grid;

import com.ixvolin.model.DirectionFlags;
import com.syrinia.PathSink;
import com.syrinia.Settings;

import java.text.NumberFormat;

/**
 * Size, coordinate ranges, the padded values, hasData and directionFlags arrays, barrier,
 * nearBarrier and log are inherited. Adds the stencil tables, per-node sample statistics and links
 * between split halves. Throughout, a cell offset of +1 is the next column and +rowStride the next
 * row, as smooth and printStencil pair them. Flag k of directionFlags goes with the neighbour at
 * offset −rowStride+1, +1, +rowStride+1, +rowStride, +rowStride−1, −1, −rowStride−1, −rowStride
 * for k = 0 to 7.
 */
public class AdaptiveGrid extends Settings {

    /**
     * One row for each of the 1024 ten-bit codes from buildWideIndex, with 13 coefficients: slot 0
     * the centre, slots 1 to 8 the neighbours for flags 0 to 7, and slots 9 to 12 the cells two
     * columns up, two rows up, two columns down and two rows down.
     */
    float wideStencil[][];
    /**
     * Wide code of each padded cell, filled by buildWideIndex for interior cells only and read by
     * smooth.
     */
    short wideStencilIndex[];
    /**
     * One row for each 8-bit code: slot 0 holds minus the number of set bits and slot k+1 holds 1
     * when bit k is set, so the stencil gives the plain mean of the chosen neighbours.
     */
    float narrowStencil[][];
    /**
     * Narrow code of each padded cell, the complement of its eight direction flags, read by smooth
     * where the wide fit has few terms.
     */
    short narrowStencilIndex[];
    /**
     * Upper bound on smooth iterations; smooth can stop sooner once its change test passes.
     */
    int maxIterations;
    /**
     * Share of a sampled node's current value kept when smooth pulls it toward estimateValue; 0.4
     * keeps 40% and takes 60% from the estimate.
     */
    float relaxation;
    /**
     * Running mean of the samples' row offset from their node, scaled by 0.99 × 128 so that the
     * ±0.5 offset range maps to about ±63 and fits in a byte.
     */
    byte gradX[];
    /**
     * The same running mean for the column offset.
     */
    byte gradY[];
    /**
     * Samples averaged into each node; addSample caps it at 100, or 10 near a barrier, below the
     * byte limit of 127.
     */
    byte hitCount[];
    /**
     * Running mean of the sample values that reached each node; addSample copies it into values.
     */
    float averageValue[];
    /**
     * Set by split on the lower-column half to point at the upper-column half; partnerXBack points
     * the other way.
     */
    AdaptiveGrid partnerX;
    /**
     * Set by split on the lower-row half to point at the upper-row half; partnerYBack points the
     * other way.
     */
    AdaptiveGrid partnerY;
    AdaptiveGrid partnerXBack;
    AdaptiveGrid partnerYBack;
    public static int printCounter;
    /**
     * Log text table, filled once by the static block and read by fixed position in split,
     * propagateMarks, smooth and the print methods.
     */
    private static final String messages[];

    static {
        // Sixty entries, one for each slot of decoded; messages is read by position only, so
        // adding or moving an entry shifts the text of every log line past it.
        String encoded[] = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""};
        String decoded[] = new String[60];
        for (int index = 0; index < encoded.length; index++) {
            char chars[] = encoded[index].toCharArray();
            int pos = 0;
            // each string is XOR-decoded with a repeating five-value key
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 46;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 72;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // intern lets equal texts share the pooled instance.
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }

    /**
     * Cuts the grid in two across its longer side and returns both halves with a band of shared
     * nodes, so each half can be processed alone and joined later. The band width depends on how
     * many halvings separate rowStep from pos. Each half gets copied values, this grid's log,
     * relaxation, nullValue and barrier, and overlap settings on its outer sides. The shared side
     * gets the new band width.
     */
    public AdaptiveGrid[] split(double pos) throws RuntimeException {
        int flow = printCounter;
        AdaptiveGrid halves[] = new AdaptiveGrid[2];
        // numBits counts the halvings from rowStep down to pos, e.g. rowStep 8 and pos 2 give
        // scaleOver 4 and numBits 2. The 0.001 nudge keeps a rounded log such as 2.9999 from
        // truncating to 2.
        double scaleOver = rowStep / pos;
        double fractBits = Math.log(scaleOver) / Math.log(2.0);
        int numBits = (int) (0.001 + fractBits);
        // Ties go to the column split, so a square grid is cut into low and high column halves.
        if (numCols >= numRows) {
            // c1 and s1 start as the two halves, and the extra column on c1 makes the halves meet
            // on one shared column before the padding below widens the band.
            int c1 = numCols / 2;
            int s1 = numCols - c1;
            c1++;
            int overlap;
            // Each case pads both halves by the same count and sets the band to twice that plus
            // one. For numCols 100 and numBits 3, c1 becomes 53 and s1 52, so the halves hold
            // columns 1–53 and 49–100 and share 49–53, which is five columns, matching overlap 5.
            switch (numBits) {
                case 1:
                    c1 += 8;
                    s1 += 8;
                    overlap = 17;
                    if (flow == 0) {
                        break;
                    }
                case 2:
                    c1 += 4;
                    s1 += 4;
                    overlap = 9;
                    if (flow == 0) {
                        break;
                    }
                case 3:
                    c1 += 2;
                    s1 += 2;
                    overlap = 5;
                    if (flow == 0) {
                        break;
                    }
                case 4:
                    ++c1;
                    ++s1;
                    overlap = 3;
                    if (flow == 0) {
                        break;
                    }
                default:
                    // Any numBits outside 1 to 4 stops the split; pos equal to rowStep, for
                    // instance, gives numBits 0 and lands here.
                    throw new RuntimeException(messages[8] + numBits + messages[2]);
            }
            // Edge coordinates of the two halves, taken from the column step so they fall on
            // existing nodes.
            double firstMax = colMin + (c1 - 1) * colStep;
            double secondMin = colMax - (s1 - 1) * colStep;
            float firstValues[] = new float[numRows * c1];
            int row = 1;
            while (row <= numRows) {
                // Copies one row of c1 values from the padded storage into the densely packed
                // array that setData receives.
                System.arraycopy(values, cellIndex(1, row), firstValues, denseIndex(1, row, c1, numRows), c1);
                ++row;
                if (flow != 0) {
                    break;
                }
            }
            halves[0] = new AdaptiveGrid();
            halves[0].setLog(log, logMode);
            halves[0].setRelaxation(relaxation);
            halves[0].setData(firstValues, c1, numRows, rowMin, rowMax, rowStep, colMin, firstMax, colStep, nullValue);
            // The shared band becomes the first half's first overlap argument, the same slot crop
            // fills with overlapHighCol, while its other sides keep this grid's overlaps.
            halves[0].setOverlaps(overlap, overlapHighRow, overlapLowCol, overlapLowRow);
            float secondValues[] = new float[numRows * s1];
            int row2 = 1;
            while (row2 <= numRows) {
                // The second half's rows start at column numCols − s1 + 1, column 49 in the
                // example above.
                System.arraycopy(values, cellIndex(numCols - s1 + 1, row2), secondValues, denseIndex(1, row2, s1, numRows), s1);
                ++row2;
                if (flow != 0) {
                    break;
                }
            }
            halves[1] = new AdaptiveGrid();
            halves[1].setLog(log, logMode);
            halves[1].setRelaxation(relaxation);
            halves[1].setData(secondValues, s1, numRows, rowMin, rowMax, rowStep, secondMin, colMax, colStep, nullValue);
            // The shared band is the second half's low-column overlap, the third argument.
            halves[1].setOverlaps(overlapHighCol, overlapHighRow, overlap, overlapLowRow);
            // Partner links only tie these two halves; links this grid holds are not passed on.
            halves[0].partnerX = halves[1];
            halves[1].partnerXBack = halves[0];
        } else {
            // Row split with the same padding table. For numRows 81 and numBits 4, d2 becomes 42
            // and s2 42, so the halves hold rows 1–42 and 40–81 and share three rows.
            int d2 = numRows / 2;
            int s2 = numRows - d2;
            d2++;
            int overlap;
            switch (numBits) {
                case 1:
                    d2 += 8;
                    s2 += 8;
                    overlap = 17;
                    if (flow == 0) {
                        break;
                    }
                case 2:
                    d2 += 4;
                    s2 += 4;
                    overlap = 9;
                    if (flow == 0) {
                        break;
                    }
                case 3:
                    d2 += 2;
                    s2 += 2;
                    overlap = 5;
                    if (flow == 0) {
                        break;
                    }
                case 4:
                    ++d2;
                    ++s2;
                    overlap = 3;
                    if (flow == 0) {
                        break;
                    }
                default:
                    throw new RuntimeException(messages[9] + numBits + messages[5]);
            }
            // bot is the lower half's top row coordinate and top is the upper half's bottom row
            // coordinate.
            double bot = rowMin + (d2 - 1) * rowStep;
            double top = rowMax - (s2 - 1) * rowStep;
            float firstValues[] = new float[numCols * d2];
            int row = 1;
            while (row <= d2) {
                System.arraycopy(values, cellIndex(1, row), firstValues, denseIndex(1, row, numCols, d2), numCols);
                ++row;
                if (flow != 0) {
                    break;
                }
            }
            halves[0] = new AdaptiveGrid();
            halves[0].setLog(log, logMode);
            halves[0].setRelaxation(relaxation);
            halves[0].setData(firstValues, numCols, d2, rowMin, bot, rowStep, colMin, colMax, colStep, nullValue);
            halves[0].setOverlaps(overlapHighCol, overlap, overlapLowCol, overlapLowRow);
            float secondValues[] = new float[numCols * s2];
            // Walks down from the last row; row2 − numRows + s2 puts row numRows at dense row s2
            // and row numRows − s2 + 1 at dense row 1.
            int row2 = numRows;
            while (row2 >= numRows - s2 + 1) {
                System.arraycopy(values, cellIndex(1, row2), secondValues, denseIndex(1, row2 - numRows + s2, numCols, s2), numCols);
                --row2;
                if (flow != 0) {
                    break;
                }
            }
            halves[1] = new AdaptiveGrid();
            halves[1].setLog(log, logMode);
            halves[1].setRelaxation(relaxation);
            halves[1].setData(secondValues, numCols, s2, top, rowMax, rowStep, colMin, colMax, colStep, nullValue);
            // The band is the upper half's low-row overlap, the fourth argument.
            halves[1].setOverlaps(overlapHighCol, overlapHighRow, overlapLowCol, overlap);
            halves[0].partnerY = halves[1];
            halves[1].partnerYBack = halves[0];
        }
        if (barrier != null) {
            halves[0].setBarrier(barrier);
            halves[1].setBarrier(barrier);
        }
        halves[0].setLog(log, logMode);
        halves[1].setLog(log, logMode);
        // Logs a header and both halves' column and row counts.
        log.write(messages[6]);
        log.write(messages[10] + halves[0].numCols + messages[12] + halves[0].numRows + messages[11]);
        log.write(messages[3] + halves[1].numCols + messages[7] + halves[1].numRows + messages[4]);
        return halves;
    }

    /**
     * Spreads the has-data marks from sampled nodes to neighbours whose direction flag is clear,
     * then sets values to nullValue in every cell still unmarked. Both returns give true. The
     * neighbour reads reach one cell past the grid edges, so hasData and directionFlags must cover
     * the padding ring.
     */
    public boolean propagateMarks() {
        int flow = printCounter;
        int pass = 0;
        // Each pass runs four sweeps in different orders, and a second pass reaches cells whose
        // marked neighbour lay on the wrong side for every sweep of the first.
        while (pass < 2) {
            log.write(messages[1] + pass);
            int row = 1;
            while (row <= numRows) {
                int col = numCols;
                while (col >= 1) {
                    int i = cellIndex(col, row);
                    if (!hasData[i]) {
                        // Rows rise and columns fall, so the neighbours one column up and one row
                        // down are mostly visited already in this sweep, and a mark can travel
                        // across the whole grid in one sweep.
                        if (hasData[i - rowStride + 1] && !directionFlags[i].isSet(0)) {
                            hasData[i] = true;
                        }
                        if (hasData[i + 1] && !directionFlags[i].isSet(1)) {
                            hasData[i] = true;
                        }
                        if (hasData[i + rowStride + 1] && !directionFlags[i].isSet(2)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - rowStride] && !directionFlags[i].isSet(7)) {
                            hasData[i] = true;
                        }
                    }
                    --col;
                    if (flow != 0) {
                        break;
                    }
                }
                ++row;
                if (flow != 0) {
                    break;
                }
            }
            // Rows fall and columns rise, reading the neighbours one column down and the one a row
            // up through flags 4, 5, 6 and 3.
            int y4 = numRows;
            while (y4 >= 1) {
                int x = 1;
                while (x <= numCols) {
                    int i = cellIndex(x, y4);
                    if (!hasData[i]) {
                        if (hasData[i + rowStride - 1] && !directionFlags[i].isSet(4)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - 1] && !directionFlags[i].isSet(5)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - rowStride - 1] && !directionFlags[i].isSet(6)) {
                            hasData[i] = true;
                        }
                        if (hasData[i + rowStride] && !directionFlags[i].isSet(3)) {
                            hasData[i] = true;
                        }
                    }
                    ++x;
                    if (flow != 0) {
                        break;
                    }
                }
                --y4;
                if (flow != 0) {
                    break;
                }
            }
            // Both indices fall, reading flags 2, 1, 0 and 3.
            int y3 = numRows;
            while (y3 >= 1) {
                int x2 = numCols;
                while (x2 >= 1) {
                    int i = cellIndex(x2, y3);
                    if (!hasData[i]) {
                        if (hasData[i + rowStride + 1] && !directionFlags[i].isSet(2)) {
                            hasData[i] = true;
                        }
                        if (hasData[i + 1] && !directionFlags[i].isSet(1)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - rowStride + 1] && !directionFlags[i].isSet(0)) {
                            hasData[i] = true;
                        }
                        if (hasData[i + rowStride] && !directionFlags[i].isSet(3)) {
                            hasData[i] = true;
                        }
                    }
                    --x2;
                    if (flow != 0) {
                        break;
                    }
                }
                --y3;
                if (flow != 0) {
                    break;
                }
            }
            // Both indices rise, reading flags 4, 5, 6 and 7.
            int y2 = 1;
            while (y2 <= numRows) {
                int x = 1;
                while (x <= numCols) {
                    int i = cellIndex(x, y2);
                    if (!hasData[i]) {
                        if (hasData[i + rowStride - 1] && !directionFlags[i].isSet(4)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - 1] && !directionFlags[i].isSet(5)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - rowStride - 1] && !directionFlags[i].isSet(6)) {
                            hasData[i] = true;
                        }
                        if (hasData[i - rowStride] && !directionFlags[i].isSet(7)) {
                            hasData[i] = true;
                        }
                    }
                    ++x;
                    if (flow != 0) {
                        break;
                    }
                }
                ++y2;
                if (flow != 0) {
                    break;
                }
            }
            ++pass;
            if (flow != 0) {
                break;
            }
        }
        // Clears the values of cells that no pass reached, so smooth and later steps see them as
        // null.
        int y = 1;
        while (y <= numRows) {
            int x7 = 1;
            while (x7 <= numCols) {
                int i = cellIndex(x7, y);
                if (!hasData[i]) {
                    values[i] = nullValue;
                }
                ++x7;
                if (flow != 0) {
                    break;
                }
            }
            ++y;
            if (flow != 0) {
                return true;
            }
        }
        return true;
    }

    /**
     * Takes geometry and overlaps from source and gets fresh storage of rowStride × paddedRows
     * cells. Values and direction flags are copied in, hasData starts all false and the barrier
     * and log are set from source. nullValue and the work arrays are not copied here.
     */
    public void copyFrom(Settings source) {
        numCols = source.numCols;
        numRows = source.numRows;
        rowStride = source.rowStride;
        paddedRows = source.paddedRows;
        rowMin = source.rowMin;
        rowMax = source.rowMax;
        rowStep = source.rowStep;
        colMin = source.colMin;
        colMax = source.colMax;
        colStep = source.colStep;
        overlapHighCol = source.overlapHighCol;
        overlapHighRow = source.overlapHighRow;
        overlapLowCol = source.overlapLowCol;
        overlapLowRow = source.overlapLowRow;
        values = new float[rowStride * paddedRows];
        directionFlags = new DirectionFlags[rowStride * paddedRows];
        hasData = new boolean[rowStride * paddedRows];
        // Both copies use source.values.length, so source.directionFlags must be at least that
        // long and the new arrays must be no shorter.
        int length = source.values.length;
        System.arraycopy(source.values, 0, values, 0, length);
        // System.arraycopy copies references, so both grids then share the same DirectionFlags
        // objects.
        System.arraycopy(source.directionFlags, 0, directionFlags, 0, length);
        if (source.barrier != null) {
            setBarrier(source.barrier);
        }
        setLog(source.log, source.logMode);
    }

    /**
     * Adds one sample at (xs, ys) to its nearest node, or, when a barrier separates them, to the
     * nearest reachable corner of the enclosing cell. Returns false if the sample lies outside the
     * grid, the node is full or no corner qualifies. On success the node's running means of value
     * and offset move toward the sample, hasData is set and the value is copied into values.
     */
    public boolean addSample(double xs, double ys, float value) {
        // xs is measured against the row range and ys against the column range.
        if (xs < rowMin || xs > rowMax || ys < colMin || ys > colMax) {
            return false;
        }
        // Adding 1.5 and truncating rounds to the nearest 1-based node: with rowMin 0 and rowStep
        // 10, xs 14 gives 2.9, row 2 at x 10, and xs 16 gives 3.1, row 3 at x 20.
        int col = (int) ((ys - colMin) / colStep + 1.5);
        int row = (int) ((xs - rowMin) / rowStep + 1.5);
        int cell = cellIndex(col, row);
        // Nodes take at most 100 samples, or 10 when they are near a barrier.
        int limit = 100;
        double cellX = rowMin + (row - 1) * rowStep;
        double cellY = colMin + (col - 1) * colStep;
        // Offsets from the node in step units, within ±0.5 for the nearest node; xs 14 gives x1
        // 0.4.
        double x1 = (xs - cellX) / rowStep;
        double y1 = (ys - cellY) / colStep;
        int target = cell;
        if (barrier != null && nearBarrier[cell]) {
            limit = 10;
        }
        if (hitCount[cell] >= limit) {
            return false;
        }
        // when a barrier lies between the sample and its nearest node, use the closest reachable corner node
        if (barrier != null && nearBarrier[cell] && barrier.crosses(xs, ys, cellX, cellY)) {
            // −10 is a marker that no corner has been chosen yet and leads to the false return
            // below.
            target = -10;
            double dist = 1.0E30;
            // Truncating with +1.0 instead of +1.5 picks the lower corner of the enclosing cell,
            // and the four tests below check the corners (testi, testj), (testi+1, testj),
            // (testi+1, testj+1) and (testi, testj+1).
            int testi = (int) ((ys - colMin) / colStep + 1.0);
            int testj = (int) ((xs - rowMin) / rowStep + 1.0);
            int test4 = cellIndex(testi, testj);
            // A corner qualifies if it is below the hit limit and either is not near the barrier
            // or the barrier does not cross the segment to it. The first one accepted needs no
            // distance check, because dist starts at 1e30.
            if (hitCount[test4] < limit) {
                double clipx4 = (testj - 1) * rowStep + rowMin;
                double clipy4 = (testi - 1) * colStep + colMin;
                double dist2 = (xs - clipx4) * (xs - clipx4) + (ys - clipy4) * (ys - clipy4);
                // reset is called before each crossing test, so each of the four tests starts with
                // the same barrier state.
                barrier.reset();
                if (!(nearBarrier[test4] && barrier.crosses(xs, ys, clipx4, clipy4))) {
                    dist = dist2;
                    target = test4;
                    x1 = (xs - clipx4) / rowStep;
                    y1 = (ys - clipy4) / colStep;
                }
            }
            int test5 = cellIndex(testi + 1, testj);
            if (hitCount[test5] < limit) {
                double clipx5 = (testj - 1) * rowStep + rowMin;
                double clipy5 = testi * colStep + colMin;
                double dist2 = (xs - clipx5) * (xs - clipx5) + (ys - clipy5) * (ys - clipy5);
                barrier.reset();
                // Later corners replace the choice only when strictly closer, comparing squared
                // distances.
                if (!(nearBarrier[test5] && barrier.crosses(xs, ys, clipx5, clipy5)) && dist2 < dist) {
                    dist = dist2;
                    target = test5;
                    x1 = (xs - clipx5) / rowStep;
                    y1 = (ys - clipy5) / colStep;
                }
            }
            int test6 = cellIndex(testi + 1, testj + 1);
            if (hitCount[test6] < limit) {
                double clipx6 = testj * rowStep + rowMin;
                double clipy6 = testi * colStep + colMin;
                double dist2 = (xs - clipx6) * (xs - clipx6) + (ys - clipy6) * (ys - clipy6);
                barrier.reset();
                if (!(nearBarrier[test6] && barrier.crosses(xs, ys, clipx6, clipy6)) && dist2 < dist) {
                    dist = dist2;
                    target = test6;
                    x1 = (xs - clipx6) / rowStep;
                    y1 = (ys - clipy6) / colStep;
                }
            }
            int test7 = cellIndex(testi, testj + 1);
            if (hitCount[test7] < limit) {
                double clipx7 = testj * rowStep + rowMin;
                double clipy7 = (testi - 1) * colStep + colMin;
                double dist2 = (xs - clipx7) * (xs - clipx7) + (ys - clipy7) * (ys - clipy7);
                barrier.reset();
                if (!(nearBarrier[test7] && barrier.crosses(xs, ys, clipx7, clipy7)) && dist2 < dist) {
                    // The last corner needs no dist update, because no comparison follows.
                    target = test7;
                    x1 = (xs - clipx7) / rowStep;
                    y1 = (ys - clipy7) / colStep;
                }
            }
        }
        if (target < 0) {
            return false;
        }
        if (values[target] == nullValue) {
            values[target] = value;
        }
        // Corner offsets can reach ±1 and are clamped to ±0.5, the same range the nearest node
        // gives.
        if (x1 > 0.5) {
            x1 = 0.5;
        }
        if (x1 < -0.5) {
            x1 = -0.5;
        }
        if (y1 > 0.5) {
            y1 = 0.5;
        }
        if (y1 < -0.5) {
            y1 = -0.5;
        }
        hasData[target] = true;
        if (hitCount[target] < limit) {
            // Scales the offset so that ±0.5 becomes ±63.36, within byte range.
            double gx = 0.99 * (128.0 * x1);
            double gy = 0.99 * (128.0 * y1);
            float count = hitCount[target];
            float old = count / (count + 1.0f);
            double oldX = gradX[target];
            double oldY = gradY[target];
            // Running mean of the offsets, truncated toward zero. A first sample at x1 0.25 stores
            // 31, and a second at −0.5 gives 31 × 0.5 − 63.36 / 2 = −16.18, stored as −16.
            int newX = (int) (oldX * old + gx / (hitCount[target] + 1));
            int newY = (int) (oldY * old + gy / (hitCount[target] + 1));
            gradX[target] = (byte) newX;
            gradY[target] = (byte) newY;
            // Running mean of the value: samples 4 then 8 give 4, then 4 × 1/2 + 8/2 = 6.
            averageValue[target] = averageValue[target] * count / (count + 1.0f) + value / (count + 1.0f);
            hitCount[target]++;
            // The node takes the mean, so the first-sample write above is replaced here.
            values[target] = averageValue[target];
        }
        return true;
    }

    /**
     * Returns a new grid over the node range that just encloses the requested box, with this
     * grid's steps, nullValue, barrier, log, relaxation and overlaps. maxIterations starts at the
     * default 10. This grid's values are dropped, so it cannot supply values afterwards.
     */
    public AdaptiveGrid crop(double xMin, double xMax, double yMin, double yMax) {
        int flow = printCounter;
        int firstRow = 1;
        // Finds the first row at or past xMin, then steps back one if that row is more than 0.001
        // step beyond it. With rowMin 0, rowStep 10 and xMin 25, the loop stops at row 4 (30) and
        // the check moves back to row 3 (20), while xMin 30 keeps row 4.
        while ((firstRow - 1) * rowStep + rowMin < xMin) {
            firstRow++;
            if (flow != 0) {
                break;
            }
        }
        if ((firstRow - 1) * rowStep + rowMin > xMin + 0.001 * rowStep) {
            firstRow--;
        }
        int lastRow = numRows;
        // Mirror of the search above from the top. With rowMax 100, 11 rows and xMax 75, the loop
        // stops at row 8 (70) and the check moves up to row 9 (80), so the crop spans 20 to 80.
        while (rowMax - (numRows - lastRow) * rowStep > xMax) {
            lastRow--;
            if (flow != 0) {
                break;
            }
        }
        if (rowMax - (numRows - lastRow) * rowStep < xMax - 0.001 * rowStep) {
            lastRow++;
        }
        // The same search on the column range with yMin and yMax.
        int firstCol = 1;
        while ((firstCol - 1) * colStep + colMin < yMin) {
            firstCol++;
            if (flow != 0) {
                break;
            }
        }
        if ((firstCol - 1) * colStep + colMin > yMin + 0.001 * colStep) {
            firstCol--;
        }
        int lastCol = numCols;
        while (colMax - (numCols - lastCol) * colStep > yMax) {
            lastCol--;
            if (flow != 0) {
                break;
            }
        }
        if (colMax - (numCols - lastCol) * colStep < yMax - 0.001 * colStep) {
            lastCol++;
        }
        int width = lastCol - firstCol + 1;
        int height = lastRow - firstRow + 1;
        float cropped[] = new float[width * height];
        int row = firstRow;
        while (row <= lastRow) {
            // Copies one row segment of width values from the padded storage into dense row row −
            // firstRow + 1.
            System.arraycopy(values, cellIndex(firstCol, row), cropped, denseIndex(1, row - firstRow + 1, width, height), width);
            ++row;
            if (flow != 0) {
                break;
            }
        }
        // Drops this grid's values.
        values = null;
        // New ranges are recomputed from the chosen rows and columns, so they land on existing
        // nodes rather than on the requested box.
        double newRowMin = rowMin + (firstRow - 1) * rowStep;
        double newRowMax = rowMax - (numRows - lastRow) * rowStep;
        double newColMin = colMin + (firstCol - 1) * colStep;
        double newColMax = colMax - (numCols - lastCol) * colStep;
        AdaptiveGrid sub = new AdaptiveGrid();
        sub.setData(cropped, width, height, newRowMin, newRowMax, rowStep, newColMin, newColMax, colStep, nullValue);
        if (barrier != null) {
            sub.setBarrier(barrier);
        }
        if (log != null) {
            sub.setLog(log, logMode);
        }
        sub.setRelaxation(relaxation);
        sub.setOverlaps(overlapHighCol, overlapHighRow, overlapLowCol, overlapLowRow);
        return sub;
    }

    /**
     * Fills all 256 rows of narrowStencil; each bit of the row index turns on one neighbour. Index
     * 3 (bits 0 and 1), for example, gives −2 in slot 0 and 1 in slots 1 and 2, so smooth's −(Σ
     * slot × value) / slot 0 becomes the mean of the neighbours for flags 0 and 1.
     */
    public void buildNarrowStencil() {
        int flow = printCounter;
        for (int bit0 = 0; bit0 < 2; ++bit0) {
            for (int bit1 = 0; bit1 < 2; ++bit1) {
                for (int bit2 = 0; bit2 < 2; ++bit2) {
                    for (int bit3 = 0; bit3 < 2; ++bit3) {
                        for (int bit4 = 0; bit4 < 2; ++bit4) {
                            for (int bit5 = 0; bit5 < 2; ++bit5) {
                                for (int bit6 = 0; bit6 < 2; ++bit6) {
                                    for (int bit7 = 0; bit7 < 2; ++bit7) {
                                        float product = 0.0f;
                                        float hortAdj = 0.0f;
                                        float vertAdj = 0.0f;
                                        float diagAdj1 = 0.0f;
                                        float diagAdj2 = 0.0f;
                                        float diagAdj3 = 0.0f;
                                        float diagAdj4 = 0.0f;
                                        float depthAdj1 = 0.0f;
                                        float depthAdj2 = 0.0f;
                                        if (bit0 == 1) {
                                            hortAdj += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit1 == 1) {
                                            vertAdj += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit2 == 1) {
                                            diagAdj1 += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit3 == 1) {
                                            diagAdj2 += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit4 == 1) {
                                            diagAdj3 += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit5 == 1) {
                                            diagAdj4 += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit6 == 1) {
                                            depthAdj1 += 1.0f;
                                            product += 1.0f;
                                        }
                                        if (bit7 == 1) {
                                            depthAdj2 += 1.0f;
                                            product += 1.0f;
                                        }
                                        // Bit k of the index weighs 2^k, the same layout
                                        // buildNarrowIndex produces.
                                        int index = bit0 * 1 + bit1 * 2 + bit2 * 4 + bit3 * 8 + bit4 * 16 + bit5 * 32
                                                + bit6 * 64 + bit7 * 128;
                                        narrowStencil[index][0] = -1.0f * product;
                                        narrowStencil[index][1] = hortAdj;
                                        narrowStencil[index][2] = vertAdj;
                                        narrowStencil[index][3] = diagAdj1;
                                        narrowStencil[index][4] = diagAdj2;
                                        narrowStencil[index][5] = diagAdj3;
                                        narrowStencil[index][6] = diagAdj4;
                                        narrowStencil[index][7] = depthAdj1;
                                        narrowStencil[index][8] = depthAdj2;
                                        if (flow != 0) {
                                            break;
                                        }
                                    }
                                    if (flow != 0) {
                                        break;
                                    }
                                }
                                if (flow != 0) {
                                    break;
                                }
                            }
                            if (flow != 0) {
                                break;
                            }
                        }
                        if (flow != 0) {
                            break;
                        }
                    }
                    if (flow != 0) {
                        break;
                    }
                }
                if (flow != 0) {
                    break;
                }
            }
            if (flow != 0) {
                return;
            }
        }
    }

    /**
     * Fills all 1024 rows of wideStencil from the rowStep to colStep ratio; call it only after the
     * steps are set. Each bit adds one second-difference term; bits 0–3 are the corner mixed
     * terms, bits 4 and 5 the differences centred on the cell along columns and rows, and bits 6–9
     * the differences centred on the neighbours one column up, one row up, one column down and one
     * row down.
     */
    public void buildWideStencil() {
        int flow = printCounter;
        // ia4 is ia2 squared and ia6 is ia2 to the fourth power; with equal steps all three are 1.
        float ia2 = (float) rowStep / (float) colStep;
        float ia4 = ia2 * ia2;
        float ia6 = ia2 * ia2 * ia2 * ia2;
        for (int bit0 = 0; bit0 < 2; ++bit0) {
            for (int bit1 = 0; bit1 < 2; ++bit1) {
                for (int bit2 = 0; bit2 < 2; ++bit2) {
                    for (int bit3 = 0; bit3 < 2; ++bit3) {
                        for (int bit4 = 0; bit4 < 2; ++bit4) {
                            for (int bit5 = 0; bit5 < 2; ++bit5) {
                                for (int bit6 = 0; bit6 < 2; ++bit6) {
                                    for (int bit7 = 0; bit7 < 2; ++bit7) {
                                        for (int bit8 = 0; bit8 < 2; ++bit8) {
                                            for (int bit9 = 0; bit9 < 2; ++bit9) {
                                                float product = 0.0f;
                                                float ixy = 0.0f;
                                                float iyz = 0.0f;
                                                float jxy = 0.0f;
                                                float iyw = 0.0f;
                                                float jyz = 0.0f;
                                                float init = 0.0f;
                                                float tmp2 = 0.0f;
                                                float init2 = 0.0f;
                                                float hortAdj = 0.0f;
                                                float vertAdj = 0.0f;
                                                float uhortAdj = 0.0f;
                                                float udepthAdj = 0.0f;
                                                // Bit 0 touches slots 1, 2 and 8, the neighbours for
                                                // flags 0, 1 and 7, and adds its weight to the
                                                // centre. Bits 1–3 cover the other corners in the
                                                // same way.
                                                if (bit0 == 1) {
                                                    ixy += 2.0f * ia4;
                                                    iyz += -2.0f * ia4;
                                                    init2 += -2.0f * ia4;
                                                    product += 2.0f * ia4;
                                                }
                                                if (bit1 == 1) {
                                                    iyz += -2.0f * ia4;
                                                    jxy += 2.0f * ia4;
                                                    iyw += -2.0f * ia4;
                                                    product += 2.0f * ia4;
                                                }
                                                if (bit2 == 1) {
                                                    init2 += -2.0f * ia4;
                                                    product += 2.0f * ia4;
                                                    init += -2.0f * ia4;
                                                    tmp2 += 2.0f * ia4;
                                                }
                                                if (bit3 == 1) {
                                                    product += 2.0f * ia4;
                                                    iyw += -2.0f * ia4;
                                                    init += -2.0f * ia4;
                                                    jyz += 2.0f * ia4;
                                                }
                                                if (bit4 == 1) {
                                                    // Bit 4 spans the neighbours one column up and down
                                                    // (slots 2 and 6) and adds twice its weight to the
                                                    // centre. Bit 5 does the same along rows with weight
                                                    // 1.
                                                    iyz += -2.0f * ia6;
                                                    product += 4.0f * ia6;
                                                    init += -2.0f * ia6;
                                                }
                                                if (bit5 == 1) {
                                                    init2 += -2.0f;
                                                    product += 4.0f;
                                                    iyw += -2.0f;
                                                }
                                                if (bit6 == 1) {
                                                    // Bit 6 links the cell two columns up (slot 9) with
                                                    // the neighbour one column up; bits 7–9 do the same
                                                    // toward two rows up, two columns down and two rows
                                                    // down.
                                                    hortAdj += 1.0f * ia6;
                                                    iyz += -2.0f * ia6;
                                                    product += 1.0f * ia6;
                                                }
                                                if (bit7 == 1) {
                                                    vertAdj += 1.0f;
                                                    iyw += -2.0f;
                                                    product += 1.0f;
                                                }
                                                if (bit8 == 1) {
                                                    uhortAdj += 1.0f * ia6;
                                                    init += -2.0f * ia6;
                                                    product += 1.0f * ia6;
                                                }
                                                if (bit9 == 1) {
                                                    udepthAdj += 1.0f;
                                                    init2 += -2.0f;
                                                    product += 1.0f;
                                                }
                                                int index = bit0 * 1 + bit1 * 2 + bit2 * 4 + bit3 * 8 + bit4 * 16
                                                        + bit5 * 32 + bit6 * 64 + bit7 * 128 + bit8 * 256 + bit9 * 512;
                                                // With square cells and every bit set (index 1023),
                                                // the centre is 20, the four edge neighbours −8, the
                                                // diagonals 2 and the cells two away 1, the familiar
                                                // 13-point biharmonic pattern. A constant field then
                                                // yields the same constant from smooth's formula.
                                                wideStencil[index][0] = product;
                                                wideStencil[index][1] = ixy;
                                                wideStencil[index][2] = iyz;
                                                wideStencil[index][3] = jxy;
                                                wideStencil[index][4] = iyw;
                                                wideStencil[index][5] = jyz;
                                                wideStencil[index][6] = init;
                                                wideStencil[index][7] = tmp2;
                                                wideStencil[index][8] = init2;
                                                wideStencil[index][9] = hortAdj;
                                                wideStencil[index][10] = vertAdj;
                                                wideStencil[index][11] = uhortAdj;
                                                wideStencil[index][12] = udepthAdj;
                                                if (flow != 0) {
                                                    break;
                                                }
                                            }
                                            if (flow != 0) {
                                                break;
                                            }
                                        }
                                        if (flow != 0) {
                                            break;
                                        }
                                    }
                                    if (flow != 0) {
                                        break;
                                    }
                                }
                                if (flow != 0) {
                                    break;
                                }
                            }
                            if (flow != 0) {
                                break;
                            }
                        }
                        if (flow != 0) {
                            break;
                        }
                    }
                    if (flow != 0) {
                        break;
                    }
                }
                if (flow != 0) {
                    break;
                }
            }
            if (flow != 0) {
                return;
            }
        }
    }

    /**
     * Gives each interior cell a code whose bit k is set exactly when direction flag k is clear,
     * so the code picks the narrowStencil row that averages the neighbours in unflagged
     * directions. Flags 1 and 5 set give 255 − 2 − 32 = 221. Both returns give true.
     */
    public boolean buildNarrowIndex() {
        int flow = printCounter;
        narrowStencilIndex = new short[rowStride * paddedRows];
        int col = 1;
        while (col <= numCols) {
            int row = 1;
            while (row <= numRows) {
                int index = cellIndex(col, row);
                int c_7 = 0;
                if (directionFlags[index].isSet(0) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 1;
                }
                if (directionFlags[index].isSet(1) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 2;
                }
                if (directionFlags[index].isSet(2) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 4;
                }
                if (directionFlags[index].isSet(3) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 8;
                }
                if (directionFlags[index].isSet(4) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 16;
                }
                if (directionFlags[index].isSet(5) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 32;
                }
                if (directionFlags[index].isSet(6) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 64;
                }
                if (directionFlags[index].isSet(7) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 128;
                }
                narrowStencilIndex[index] = (short) c_7;
                ++row;
                if (flow != 0) {
                    break;
                }
            }
            ++col;
            if (flow != 0) {
                return true;
            }
        }
        return true;
    }

    /**
     * Gives each interior cell a 10-bit code where bit n is set only when none of the flags
     * spanned by term n of buildWideStencil are set; smooth uses it to pick the wideStencil row.
     * Both returns give true.
     */
    public boolean buildWideIndex() {
        int flow = printCounter;
        wideStencilIndex = new short[rowStride * paddedRows];
        int col = 1;
        while (col <= numCols) {
            int row = 1;
            while (row <= numRows) {
                int index = cellIndex(col, row);
                int c_7 = 0;
                // Bit 0 spans flags 0, 1 and 7, matching slots 1, 2 and 8 that bit 0 of the
                // stencil writes. Bits 1–5 use the same matching.
                if ((directionFlags[index].isSet(0) || directionFlags[index].isSet(1)
                        || directionFlags[index].isSet(7)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 1;
                }
                if ((directionFlags[index].isSet(1) || directionFlags[index].isSet(2)
                        || directionFlags[index].isSet(3)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 2;
                }
                if ((directionFlags[index].isSet(5) || directionFlags[index].isSet(6)
                        || directionFlags[index].isSet(7)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 4;
                }
                if ((directionFlags[index].isSet(3) || directionFlags[index].isSet(4)
                        || directionFlags[index].isSet(5)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 8;
                }
                if ((directionFlags[index].isSet(1) || directionFlags[index].isSet(5)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 16;
                }
                if ((directionFlags[index].isSet(3) || directionFlags[index].isSet(7)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 32;
                }
                // Bits 6–9 also read the flag of the neighbour itself, so directionFlags needs
                // objects for the cells one step outside the grid, or isSet is called on null.
                if ((directionFlags[index].isSet(1) || directionFlags[index + 1].isSet(1)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 64;
                }
                if ((directionFlags[index].isSet(3) || directionFlags[index + rowStride].isSet(3)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 128;
                }
                if ((directionFlags[index].isSet(5) || directionFlags[index - 1].isSet(5)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 256;
                }
                if ((directionFlags[index].isSet(7) || directionFlags[index - rowStride].isSet(7)) && flow == 0) {
                    c_7 += 0;
                } else {
                    c_7 += 512;
                }
                wideStencilIndex[index] = (short) c_7;
                ++row;
                if (flow != 0) {
                    break;
                }
            }
            ++col;
            if (flow != 0) {
                return true;
            }
        }
        return true;
    }

    /**
     * Drops the per-node statistics, code arrays, flags, marks and barrier helper arrays but keeps
     * values and the stencil tables. Methods that read the dropped arrays, such as addSample,
     * propagateMarks, the index builders and smooth, would then fail on null.
     */
    public void releaseWorkArrays() {
        wideStencilIndex = null;
        narrowStencilIndex = null;
        averageValue = null;
        gradX = null;
        gradY = null;
        hitCount = null;
        workCells = null;
        nearBarrier = null;
        directionFlags = null;
        hasData = null;
    }

    /**
     * Table sizes are 2^10 wide and 2^8 narrow codes; the defaults are 10 iterations and
     * relaxation 0.4.
     */
    public AdaptiveGrid() {
        wideStencil = new float[1024][13];
        narrowStencil = new float[256][9];
        maxIterations = 10;
        relaxation = 0.4f;
        partnerX = null;
        partnerY = null;
        partnerXBack = null;
        partnerYBack = null;
    }

    /**
     * Sized from rowStride × paddedRows, so it must run after the geometry is set and before
     * addSample. The counts and means start at zero.
     */
    public void allocateWorkArrays() {
        gradX = new byte[rowStride * paddedRows];
        gradY = new byte[rowStride * paddedRows];
        hitCount = new byte[rowStride * paddedRows];
        averageValue = new float[rowStride * paddedRows];
    }

    /**
     * Same defaults as the no-argument constructor; only nullValue is taken from template.
     */
    public AdaptiveGrid(Settings template) {
        wideStencil = new float[1024][13];
        narrowStencil = new float[256][9];
        maxIterations = 10;
        relaxation = 0.4f;
        partnerX = null;
        partnerY = null;
        partnerXBack = null;
        partnerYBack = null;
        nullValue = template.nullValue;
    }

    public void setMaxIterations(int max) {
        maxIterations = max;
    }

    public void setRelaxation(float parm) {
        relaxation = parm;
    }

    /**
     * Runs up to maxIterations rounds of four in-place sweeps and returns once the largest change
     * in a round falls below 0.001 of the value range seen in the first round. Needs both stencil
     * tables, both code arrays, the work arrays, directionFlags and hasData already built. An
     * empty grid returns at once.
     */
    public void smooth() {
        int flow = printCounter;
        float maxError = 0;
        float maxValue = -1.0E30f;
        float minValue = 1.0E30f;
        if (numCols < 1 || numRows < 1) {
            return;
        }
        for (int it = 1; it <= maxIterations; ++it) {
            maxError = 0;
            // The range is gathered only during the first iteration and then fixed, so the stop
            // threshold does not move.
            if (it == 1) {
                maxValue = -1.0E30f;
                minValue = 1.0E30f;
            }

            for (int pass = 1; pass <= 4; ++pass) {
                int colStart = 0;
                int colEnd = 0;
                int colInc = 0;
                int rowStart = 0;
                int rowEnd = 0;
                int rowInc = 0;
                // each pass sweeps the grid in a different direction
                if (pass == 1) {
                    colStart = numCols;
                    colEnd = 0;
                    colInc = -1;
                    rowStart = 1;
                    rowEnd = numRows + 1;
                    rowInc = 1;
                } else if (pass == 2) {
                    colStart = 1;
                    colEnd = numCols + 1;
                    colInc = 1;
                    rowStart = numRows;
                    rowEnd = 0;
                    rowInc = -1;
                } else if (pass == 3) {
                    colStart = 1;
                    colEnd = numCols + 1;
                    colInc = 1;
                    rowStart = 1;
                    rowEnd = numRows + 1;
                    rowInc = 1;
                } else if (pass == 4) {
                    colStart = numCols;
                    colEnd = 0;
                    colInc = -1;
                    rowStart = numRows;
                    rowEnd = 0;
                    rowInc = -1;
                }
                if (pass == 1) {
                    log.write(messages[0] + it);
                }
                for (int row = rowStart; row != rowEnd; row += rowInc) {
                    for (int col = colStart; col != colEnd; col += colInc) {
                        int i = cellIndex(col, row);
                        short j = wideStencilIndex[i];
                        // Code rows whose centre weight is zero, code 0 among them, leave the
                        // value unchanged by the fit.
                        if (wideStencil[j][0] != 0.0f) {
                            // fd is the centre value that brings the stencil sum to zero: −(Σ slot
                            // × neighbour) / centre weight.
                            float fd = -(wideStencil[j][1] * values[i - rowStride + 1] + wideStencil[j][2] * values[i + 1]
                                    + wideStencil[j][3] * values[i + rowStride + 1] + wideStencil[j][4] * values[i + rowStride]
                                    + wideStencil[j][5] * values[i + rowStride - 1] + wideStencil[j][6] * values[i - 1]
                                    + wideStencil[j][7] * values[i - rowStride - 1] + wideStencil[j][8] * values[i - rowStride]
                                    + wideStencil[j][9] * values[i + 2] + wideStencil[j][10] * values[i + 2 * rowStride]
                                    + wideStencil[j][11] * values[i - 2] + wideStencil[j][12] * values[i - 2 * rowStride])
                                    / wideStencil[j][0];
                            // Where the centre weight is below 5, only a few terms apply, and the
                            // fit is averaged with the mean of the unflagged neighbours.
                            if (Math.abs(wideStencil[j][0]) < 5.0) {
                                short k = narrowStencilIndex[i];
                                float td = -(narrowStencil[k][1] * values[i - rowStride + 1] + narrowStencil[k][2] * values[i + 1]
                                        + narrowStencil[k][3] * values[i + rowStride + 1] + narrowStencil[k][4] * values[i + rowStride]
                                        + narrowStencil[k][5] * values[i + rowStride - 1] + narrowStencil[k][6] * values[i - 1]
                                        + narrowStencil[k][7] * values[i - rowStride - 1] + narrowStencil[k][8] * values[i - rowStride])
                                        / narrowStencil[k][0];
                                if (fd != nullValue) {
                                    fd = (fd + td) / 2.0f;
                                    if (flow != 0) {
                                        fd = td;
                                    }
                                } else {
                                    fd = td;
                                }
                            }
                            // The change is measured before over-relaxation, as fd minus the old
                            // value.
                            if (Math.abs(values[i] - fd) > maxError) {
                                maxError = Math.abs(values[i] - fd);
                            }
                            // Over-relaxation by 1.3: a value of 10 with fd 12 becomes 12.6.
                            values[i] = 1.3f * (fd - values[i]) + values[i];

                            if (it == 1) {
                                if (values[i] > maxValue) {
                                    maxValue = values[i];
                                }
                                if (values[i] < minValue) {
                                    minValue = values[i];
                                }
                            }
                        }
                        // Marked cells whose fit ran are then pulled toward a value estimated from
                        // their mean sample offset and mean sample value.
                        if (hasData[i] && wideStencil[j][0] != 0.0f) {
                            float n0 = nullValue;
                            float n1 = nullValue;
                            float n2 = nullValue;
                            float n3 = nullValue;
                            float n4 = nullValue;
                            float n5 = nullValue;
                            float n6 = nullValue;
                            float n7 = nullValue;
                            // The stored bytes divided by 128 give offsets of at most about 0.49
                            // in step units.
                            float fx = gradX[i];
                            float fy = gradY[i];
                            float fdx = fx / 128.0f;
                            float fdy = fy / 128.0f;
                            float dz = averageValue[i];

                            // Neighbours whose flag is clear stay at nullValue, so estimateValue
                            // can tell them apart.
                            if (directionFlags[i].isSet(0))
                                n0 = values[i - rowStride + 1];
                            if (directionFlags[i].isSet(1))
                                n1 = values[i + 1];
                            if (directionFlags[i].isSet(2))
                                n2 = values[i + rowStride + 1];
                            if (directionFlags[i].isSet(3))
                                n3 = values[i + rowStride];
                            if (directionFlags[i].isSet(4))
                                n4 = values[i + rowStride - 1];
                            if (directionFlags[i].isSet(5))
                                n5 = values[i - 1];
                            if (directionFlags[i].isSet(6))
                                n6 = values[i - rowStride - 1];
                            if (directionFlags[i].isSet(7))
                                n7 = values[i - rowStride];
                            float td = estimateValue(n0, n1, n2, n3, n4, n5, n6, n7, fdx, fdy, dz);

                            if (td != nullValue) {
                                // With relaxation 0.4, a value 12.6 and estimate 11 give 0.4 ×
                                // 12.6 + 0.6 × 11 = 11.64.
                                values[i] = relaxation * values[i] + (1.0f - relaxation) * td;
                            }
                        }
                        if (flow != 0) {
                            break;
                        }
                    }
                    if (flow != 0) {
                        break;
                    }
                }
                if (flow != 0) {
                    break;
                }
            }
            // With a first-round range of 0 to 500 the round ends the method once no cell changed
            // by 0.5 or more.
            if (maxError < 0.001 * (maxValue - minValue)) {
                return;
            }
            if (flow != 0) {
                break;
            }
        }
    }

    /**
     * Calls computeBlend with fixed numbers and builds the wide table on a new grid, writing
     * nothing out. With these arguments the blend is (−37.5 − 37.5 + 50 + 50 − 100) / 1.25 = −60.
     */
    public static void main(String args[]) {
        AdaptiveGrid test = new AdaptiveGrid();
        test.computeBlend(100.0f, 100.0f, 100.0f, 100.0f, -100.0f, 0.5f, 0.5f);
        test.buildWideStencil();
    }

    /**
     * Estimates a node's value from its neighbours at the sample offset (x_f rows, y_f columns)
     * and the mean sample value f_ctr. The neighbourhood is mirrored so both offsets end
     * non-negative, and computeBlend uses n0, n7, n5 and n4 when all four are present. If any of
     * them is null the result is f_ctr.
     */
    public float estimateValue(float n0, float n1, float n2, float n3, float n4, float n5, float n6, float n7,
            float x_f, float y_f, float f_ctr) {
        int flow = printCounter;
        // mirror the neighbourhood so that the offset lies in one quadrant
        orient:
        {
            // Negative column offset: swaps the neighbours one column up with those one column
            // down in each row and negates y_f.
            if (x_f > 0.0f && y_f <= 0.0f) {
                float x = n0;
                n0 = n6;
                n6 = x;
                x = n1;
                n1 = n5;
                n5 = x;
                x = n2;
                n2 = n4;
                n4 = x;
                y_f = -y_f;

                if (flow == 0) {
                    break orient;
                }
            }
            // Both offsets not positive: rearranges the neighbours and negates both offsets, and
            // the next case does the same for a non-positive row offset, so every path leaves x_f
            // and y_f at zero or above.
            if (x_f <= 0.0f && y_f <= 0.0f) {
                n7 = n1;
                float x = n2;
                n2 = n6;
                n6 = x;
                x = n3;
                n3 = n5;
                n5 = x;
                x_f = -x_f;
                y_f = -y_f;

                if (flow == 0) {
                    break orient;
                }
            }
            if (x_f <= 0.0f && y_f >= 0.0f) {
                n0 = n2;
                n7 = n3;
                n4 = n6;
                x_f = -x_f;
            }
        }
        // The four neighbours feed computeBlend as dxx, dxy, dyx and dyy in this order.
        if (n0 != nullValue && n7 != nullValue && n5 != nullValue && n4 != nullValue) {
            return computeBlend(n0, n7, n5, n4, f_ctr, x_f, y_f);
        }
        int count = 0;
        float sum = 0.0f;

        if (n0 != nullValue) {
            sum += n0;
            count++;
        }
        if (n4 != nullValue) {
            sum += n4;
            count++;
        }
        if (n5 != nullValue) {
            sum += n5;
            count++;
        }
        if (n7 != nullValue) {
            sum += n7;
            count++;
        }

        if (count > 3) {
            float mean = sum / count;

            if (n0 == nullValue)
                n0 = mean;
            if (n4 == nullValue)
                n4 = mean;
            if (n5 == nullValue)
                n5 = mean;
            if (n7 == nullValue)
                n7 = mean;
            float blended = computeBlend(n0, n7, n5, n4, f_ctr, x_f, y_f);
            return blended;
        }
        return f_ctr;
    }

    /**
     * Blends four neighbours and a centre value for offset (x, y). At x = y = 0 all weighted terms
     * vanish and the result is dCtr. For x and y in [0, 1] the denominator, 1 + x(1 − x)/2 + y(1 −
     * y)/2, stays at least 1. estimateValue always passes non-negative offsets of at most about
     * 0.5.
     */
    public float computeBlend(float dxx, float dxy, float dyx, float dyy, float dCtr, float x, float y) {
        return (-(y + y * y) * dxx / 2.0f - (x + x * x) * dyy / 2.0f + (x + y - x * x + y * y) * dxy / 2.0f
                + (x + y + x * x - y * y) * dyx / 2.0f + dCtr)
                / (1.0f + x / 2.0f + y / 2.0f - x * x / 2.0f - y * y / 2.0f);
    }

    /**
     * Logs as 0 or 1 the hasData marks of the 13 cells a wide stencil reads around (col, row),
     * laid out by column from col + 2 down to col − 2, with rows row − 2 to row + 2 across.
     */
    public void printWideNeighborhood(int col, int row) {
        int flow = printCounter;
        int center = 0;
        int aboveLow = 0;
        int above = 0;
        int aboveHigh = 0;
        int high = 0;
        int belowHigh = 0;
        int below = 0;
        int belowLow = 0;
        int low = 0;
        int farAbove = 0;
        int farHigh = 0;
        int farBelow = 0;
        int farLow = 0;

        if (hasData[cellIndex(col + 2, row)]) {
            farAbove = 1;
        }

        if (hasData[cellIndex(col + 1, row - 1)]) {
            aboveLow = 1;
        }
        if (hasData[cellIndex(col + 1, row)]) {
            above = 1;
        }
        if (hasData[cellIndex(col + 1, row + 1)]) {
            aboveHigh = 1;
        }

        if (hasData[cellIndex(col, row - 2)]) {
            farLow = 1;
        }
        if (hasData[cellIndex(col, row - 1)]) {
            low = 1;
        }
        if (hasData[cellIndex(col, row)]) {
            center = 1;
        }
        if (hasData[cellIndex(col, row + 1)]) {
            high = 1;
        }
        if (hasData[cellIndex(col, row + 2)]) {
            farHigh = 1;
        }

        if (hasData[cellIndex(col - 1, row - 1)]) {
            belowLow = 1;
        }
        if (hasData[cellIndex(col - 1, row)]) {
            below = 1;
        }
        if (hasData[cellIndex(col - 1, row + 1)]) {
            belowHigh = 1;
        }

        if (hasData[cellIndex(col - 2, row)]) {
            farBelow = 1;
        }

        // Two-digit integers with no fraction keep the columns lined up.
        NumberFormat numberFormatter2 = NumberFormat.getInstance();
        numberFormatter2.setMinimumIntegerDigits(2);
        numberFormatter2.setMinimumFractionDigits(0);
        numberFormatter2.setMaximumFractionDigits(0);

        int y1 = row - 2;
        int y2 = row - 1;
        int y4 = row + 1;
        int y5 = row + 2;

        log.write(messages[17]);
        log.write(messages[19] + y1 + messages[13] + y2 + messages[20] + row + messages[28] + y4 + messages[15] + y5);
        log.write(messages[25] + numberFormatter2.format(col + 2) + messages[21] + numberFormatter2.format(farAbove));
        log.write(messages[22] + numberFormatter2.format(col + 1) + messages[23] + numberFormatter2.format(aboveLow) + " "
                + numberFormatter2.format(above) + " " + numberFormatter2.format(aboveHigh));
        log.write(messages[16] + numberFormatter2.format(col) + messages[14] + numberFormatter2.format(farLow) + " "
                + numberFormatter2.format(low) + " " + numberFormatter2.format(center) + " "
                + numberFormatter2.format(high) + " " + numberFormatter2.format(farHigh));
        log.write(messages[24] + numberFormatter2.format(col - 1) + messages[18] + numberFormatter2.format(belowLow) + " "
                + numberFormatter2.format(below) + " " + numberFormatter2.format(belowHigh));
        log.write(messages[27] + numberFormatter2.format(col - 2) + messages[26] + numberFormatter2.format(farBelow) + "\n");

        if (flow != 0) {
            PathSink.counter++;
        }
    }

    /**
     * Logs the 13 coefficients of wide code code in the same layout as printWideNeighborhood, with
     * three decimals per coefficient, so a stencil can be set beside the marks that chose it.
     */
    public void printStencil(int col, int row, int code) {
        int flow = printCounter;
        NumberFormat numberFormatter = NumberFormat.getInstance();
        numberFormatter.setMinimumIntegerDigits(1);
        numberFormatter.setMinimumFractionDigits(3);
        numberFormatter.setMaximumFractionDigits(3);

        NumberFormat numberFormatter2 = NumberFormat.getInstance();
        numberFormatter2.setMinimumIntegerDigits(2);
        numberFormatter2.setMinimumFractionDigits(0);
        numberFormatter2.setMaximumFractionDigits(0);

        int y1 = row - 2;
        int y2 = row - 1;
        int y4 = row + 1;
        int y6 = row + 2;

        log.write(messages[30] + code);
        log.write(messages[33] + y1 + messages[39] + y2 + messages[43] + row + messages[40] + y4 + messages[42] + y6);
        // Slot 9 sits at col + 2, slots 1–3 at col + 1, slots 12, 8, 0, 4 and 10 across the centre
        // row, slots 7, 6 and 5 at col − 1 and slot 11 at col − 2, matching the cells smooth
        // multiplies them with.
        log.write(messages[36] + numberFormatter2.format(col + 2) + messages[44] + numberFormatter.format(wideStencil[code][9]));
        log.write(messages[32] + numberFormatter2.format(col + 1) + messages[29] + numberFormatter.format(wideStencil[code][1]) + " " + numberFormatter.format(wideStencil[code][2]) + " " + numberFormatter.format(wideStencil[code][3]));
        log.write(messages[31] + numberFormatter2.format(col) + messages[34] + numberFormatter.format(wideStencil[code][12]) + " " + numberFormatter.format(wideStencil[code][8]) + " " + numberFormatter.format(wideStencil[code][0]) + " " + numberFormatter.format(wideStencil[code][4]) + " " + numberFormatter.format(wideStencil[code][10]));
        log.write(messages[37] + numberFormatter2.format(col - 1) + messages[38] + numberFormatter.format(wideStencil[code][7]) + " " + numberFormatter.format(wideStencil[code][6]) + " " + numberFormatter.format(wideStencil[code][5]));
        log.write(messages[41] + numberFormatter2.format(col - 2) + messages[35] + numberFormatter.format(wideStencil[code][11]) + "\n");

        if (PathSink.counter != 0) {
            flow++;
            printCounter = flow;
        }
    }

    /**
     * Logs the same 13 hasData marks as printWideNeighborhood, printed as raw booleans without
     * number formatting.
     */
    public void printSignNeighborhood(int col, int row) {

        int y1 = row - 2;
        int y2 = row - 1;
        int y4 = row + 1;
        int y5 = row + 2;

        log.write(messages[48]);
        log.write(messages[57] + y1 + messages[45] + y2 + messages[56] + row + messages[47] + y4 + messages[46] + y5);
        int farAbove = col + 2;
        int above = col + 1;
        int farBelow = col - 2;
        int below = col - 1;
        log.write(messages[49] + farAbove + messages[54] + hasData[cellIndex(farAbove, row)]);
        log.write(messages[50] + above + messages[52] + hasData[cellIndex(above, row - 1)] + " " + hasData[cellIndex(above, row)] + " " + hasData[cellIndex(above, row + 1)]);
        log.write(messages[51] + col + hasData[cellIndex(col, row - 2)] + " " + hasData[cellIndex(col, row - 1)] + " " + hasData[cellIndex(col, row)] + " " + hasData[cellIndex(col, row + 1)] + " " + hasData[cellIndex(col, row + 2)]);
        log.write(messages[58] + below + messages[53] + hasData[cellIndex(below, row - 1)] + " " + hasData[cellIndex(below, row)] + " " + hasData[cellIndex(below, row + 1)]);
        log.write(messages[55] + farBelow + messages[59] + hasData[cellIndex(farBelow, row)]);
    }

}

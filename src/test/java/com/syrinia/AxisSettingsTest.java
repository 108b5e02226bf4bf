/*
 * Checks AxisSettings. configureAxis picks a zoom level and a widened or narrowed range, and copy
 * and a save/load round trip keep every field. A load from a missing file and a save to a full
 * device return false and log an ERROR line. assertSameValues compares the numeric fields as one
 * double array, so a failure shows all of them at once.
 */
package com.syrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AxisSettingsTest {

    /**
     * All settings made by axis() log here, through an autoflush stream, so the output is there as
     * soon as a call returns.
     */
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();

    private AxisSettings axis() {
        AxisSettings axis = new AxisSettings();
        axis.setLog(new PathSink(new PrintStream(logged, true)));
        return axis;
    }

    private static void assertSameValues(AxisSettings expected, AxisSettings actual) {
        assertArrayEquals(expected.headers, actual.headers);
        assertArrayEquals(new double[] {expected.bound1, expected.bound2, expected.bound3, expected.bound4,
                expected.bound5, expected.bound6, expected.count, expected.factor, expected.zoomLevel, expected.start,
                expected.end},
                new double[] {actual.bound1, actual.bound2, actual.bound3, actual.bound4, actual.bound5,
                        actual.bound6, actual.count, actual.factor, actual.zoomLevel, actual.start, actual.end});
        assertEquals(expected.enabled, actual.enabled);
    }

    @Test
    void configureAxisPicksZoomAndRange() {
        AxisSettings axis = axis();
        // Both ranges stay centred on 50, the middle of 0..100. Zoom 4 gives a span of 160 and the
        // zoom 2 asked for in the second call gives 40.
        axis.configureAxis(0, 100, 10, 0);
        assertEquals(4, axis.zoomLevel);
        assertEquals(-30, axis.start);
        assertEquals(130, axis.end);
        axis.configureAxis(0, 100, 10, 2);
        assertEquals(2, axis.zoomLevel);
        assertEquals(30, axis.start);
        assertEquals(70, axis.end);
        assertSameValues(axis, axis.copy());
    }

    @Test
    void saveThenLoadGivesTheSameSettings(@TempDir Path dir) throws Exception {
        AxisSettings axis = axis();
        axis.headers = new String[] {"first", "second", "third"};
        axis.bound1 = 1.5;
        axis.bound2 = -2;
        axis.bound3 = 3;
        axis.bound4 = 4.25;
        axis.bound5 = 5;
        axis.bound6 = 6;
        axis.enabled = true;
        axis.count = 7;
        axis.factor = 0.75f;
        File file = dir.resolve("axis.txt").toFile();
        // save writes the settings passed to it; load fills the receiver.
        assertTrue(axis.save(file, axis));
        AxisSettings loaded = axis();
        assertTrue(loaded.load(file));
        assertSameValues(axis, loaded);
    }

    @Test
    void loadOfMissingFileAndSaveToAFullDiskFailWithAnError(@TempDir Path dir) throws Exception {
        assertFalse(axis().load(dir.resolve("missing.txt").toFile()));
        assertTrue(logged.toString().startsWith("ERROR"));
        // Cleared so the second check sees only what the save logged.
        logged.reset();
        AxisSettings axis = axis();
        axis.headers = new String[] {"first", "second", "third"};
        // Writes to /dev/full fail with no space left, so this half needs a system that has that
        // device.
        assertFalse(axis.save(new File("/dev/full"), axis));
        assertTrue(logged.toString().startsWith("ERROR"));
    }
}

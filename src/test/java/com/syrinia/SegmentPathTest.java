/*
 * Checks SegmentPath, built from "x y lineId" points. Each line is split into pieces that step one
 * way, and the path reports how many. advance walks the vertices piece by piece, nextPoint walks
 * the edges, and reset rewinds. crosses tests a link against the edges, and a line of one point is
 * refused with warnings.
 */
package com.syrinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SegmentPathTest {

    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();

    private SegmentPath path(double[][] points) {
        SegmentPath path = new SegmentPath();
        path.setSink(new PathSink(new PrintStream(logged, true)));
        path.buildSegments(points);
        return path;
    }

    private SegmentPath twoLines() {
        return path(new double[][] {{0, 0, 1}, {1, 1, 1}, {2, 0, 1}, {3, 1, 1}, {10, 10, 2}, {11, 11, 2}});
    }

    private static List<String> vertices(SegmentPath path) {
        List<String> out = new ArrayList<>();
        while (path.advance()) {
            out.add(path.x + "," + path.y);
        }
        return out;
    }

    @Test
    void buildsOnePiecePerLineAndDirection() {
        SegmentPath path = twoLines();
        assertEquals(4, path.count);
        assertTrue(logged.toString().contains("4"));
        assertEquals(List.of("0.0,0.0", "1.0,1.0", "1.0,1.0", "2.0,0.0", "2.0,0.0", "3.0,1.0", "10.0,10.0", "11.0,11.0"),
                vertices(path));
        List<String> edges = new ArrayList<>();
        // The edges come out from the first one although advance has just run to the end.
        while (path.nextPoint()) {
            edges.add(path.x + "," + path.y + "-" + path.z + "," + path.m);
        }
        assertEquals(List.of("0.0,0.0-1.0,1.0", "1.0,1.0-2.0,0.0", "2.0,0.0-3.0,1.0", "10.0,10.0-11.0,11.0"), edges);
        assertEquals(vertices(path), vertices(path.copy()));
    }

    @Test
    void resetRestartsAtTheFirstPoint() {
        SegmentPath path = twoLines();
        path.advance();
        path.advance();
        path.advance();
        path.reset();
        assertTrue(path.advance());
        assertEquals(0.0, path.x);
        assertEquals(0.0, path.y);
    }

    @Test
    void crossesWhereALinkCutsOrTouchesAnEdge() {
        SegmentPath path = twoLines();
        // The vertical link at x = 0.5 cuts the edge (0,0)-(1,1) at (0.5,0.5).
        assertTrue(path.crosses(0.5, -1, 0.5, 2));
        assertFalse(path.crosses(5, 0, 6, 0));
        assertTrue(path.crosses(3, 1, 4, 1));       // touches the end of a line
        assertTrue(path.crosses(10.5, 10.5, 12, 12)); // along an edge
        assertFalse(path.crosses(12, 12, 13, 13));    // on its line, past its end
        // The link (0,1)-(1,2) runs parallel to the edge (0,0)-(1,1), one unit off it.
        assertFalse(path.crosses(0, 1, 1, 2));        // beside an edge
    }

    @Test
    void lineOfOnePointIsRefused() {
        assertThrows(RuntimeException.class,
                () -> path(new double[][] {{0, 0, 1}, {1, 1, 1}, {5, 5, 2}, {7, 7, 3}, {8, 8, 3}}));
        // Splitting with limit -1 gives one more part than there are occurrences, so this counts
        // the WARNING lines.
        assertEquals(2, logged.toString().split("WARNING", -1).length - 1);
        // the last line too
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class,
                () -> path(new double[][] {{0, 0, 1}, {1, 1, 1}, {5, 5, 2}})).getClass());
        // logged is not cleared between builds: 2 warnings from the first build and 2 from this
        // one.
        assertEquals(4, logged.toString().split("WARNING", -1).length - 1);
    }
}

/*
 * Runs VersionTest's main in a separate JVM with a required version as its argument and checks the
 * exit code. It also calls the private digitAt by reflection to read the numbers of old and new
 * version strings one field at a time.
 */
package com.esri.asmutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class VersionTestTest {

    /**
     * Launches the running JDK's java with target/classes on the class path, so the classes must
     * be compiled there first. It returns only the child's exit code; its output is not read.
     */
    private static int run(String... version) throws Exception {
        String[] command = new String[version.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = "target/classes";
        command[3] = VersionTest.class.getName();
        System.arraycopy(version, 0, command, 4, version.length);
        return new ProcessBuilder(command).start().waitFor();
    }

    @Test
    void exitsZeroWhenTheRunningJavaIsRecentEnough() throws Exception {
        assertEquals(0, run("1.4.2_05"));
        assertEquals(0, run("1.8"));
        assertEquals(0, run(System.getProperty("java.version")));
        // A requirement above the running Java exits with 1. With no argument, the code only has
        // to be nonzero.
        assertEquals(1, run("99"));
        assertNotEquals(0, run());
    }

    @Test
    void digitAtReadsTheNumbersOfOldAndNewVersions() throws Exception {
        Method digitAt = VersionTest.class.getDeclaredMethod("digitAt", String.class, int.class);
        digitAt.setAccessible(true);
        int[] old = new int[4];
        int[] current = new int[4];
        int[] shortForm = new int[4];
        for (int i = 1; i <= 4; i++) {
            // Field i is 1-based; the number after "_" counts as the fourth field, and a field the
            // string lacks reads as 0.
            old[i - 1] = (int) digitAt.invoke(null, "1.4.2_05", i);
            current[i - 1] = (int) digitAt.invoke(null, "17.0.15", i);
            shortForm[i - 1] = (int) digitAt.invoke(null, "1.8", i);
        }
        assertArrayEquals(new int[] {1, 4, 2, 5}, old);
        assertArrayEquals(new int[] {17, 0, 15, 0}, current);
        assertArrayEquals(new int[] {1, 8, 0, 0}, shortForm);
    }
}

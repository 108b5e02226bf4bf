/*
 * Checks TempFiles. The files of one run share one folder named with the temp prefix, with one
 * lock file beside it while the JVM lives, and a two-character prefix is refused. A child JVM's
 * folder keeps its file but loses its lock when the child exits. The cleanup test runs TempFiles'
 * main in a child JVM over a directory of prefixed folders with locks of different ages and checks
 * which entries survive. Child JVMs get -Djava.io.tmpdir, so they work inside the test's own
 * directory.
 */
package com.syrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempFilesTest {

    private static final long HOUR = 3600_000L;

    private static File[] locksBeside(File folder) {
        // A lock is a plain file in the same directory whose name starts with the folder's name.
        return folder.getParentFile().listFiles(f -> f.isFile() && f.getName().startsWith(folder.getName()));
    }

    /**
     * Standard error goes to the test's output; standard output stays piped so the caller can read
     * what the child prints.
     */
    private static Process start(Path tmpdir, String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.io.tmpdir=" + tmpdir;
        command[2] = "-cp";
        command[3] = "target/classes";
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static int java(Path tmpdir, String... args) throws Exception {
        return start(tmpdir, args).waitFor();
    }

    @Test
    void tempFilesShareOneFolderWithALockWhileTheRunLasts(@TempDir Path tmpdir) throws Exception {
        File first = TempFiles.createTempFile("abc", ".tmp");
        File second = TempFiles.createTempFile("abc", ".tmp");
        File folder = first.getParentFile();
        assertEquals(folder, second.getParentFile());
        assertTrue(first.isFile() && second.isFile() && folder.getName().startsWith(TempFiles.getTempPrefix()));
        assertEquals(1, locksBeside(folder).length);
        assertThrows(IllegalArgumentException.class, () -> TempFiles.createTempFile("ab", ".tmp"));

        Path source = Files.writeString(tmpdir.resolve("Make.java"), "public class Make { public static void main("
                + "String[] a) throws Exception { com.syrinia.TempFiles.createTempFile(\"abc\", null); } }");
        // The child runs the source file directly and creates one temp file. After it exits,
        // exactly one folder with that file remains and no lock is left beside it.
        assertEquals(0, java(tmpdir, source.toString()));
        File[] made = tmpdir.toFile().listFiles(File::isDirectory);
        assertEquals(1, made.length);
        assertEquals(1, made[0].list().length);
        assertEquals(0, locksBeside(made[0]).length);
    }

    @Test
    void cleanupRemovesFoldersWithoutAFreshLock(@TempDir Path tmpdir, @TempDir Path sources) throws Exception {
        File folder = TempFiles.createTempFile("abc", ".tmp").getParentFile();
        // The part of a lock name after its folder name, reused below to make locks for the
        // prepared folders.
        String lockSuffix = locksBeside(folder)[0].getName().substring(folder.getName().length());
        String prefix = TempFiles.getTempPrefix();
        long now = System.currentTimeMillis();
        File dir = tmpdir.toFile();
        // a run that is still going, its lock two days old
        Path source = Files.writeString(sources.resolve("Hold.java"), "public class Hold { public static void main("
                + "String[] a) throws Exception { System.out.println(com.syrinia.TempFiles.createTempFile(\"abc\", "
                + "null).getParentFile().getName()); System.in.read(); } }");
        // This child prints its folder name and then waits on standard input, so its run stays
        // alive during the cleanup.
        Process running = start(tmpdir, source.toString());
        String live = new java.io.BufferedReader(new java.io.InputStreamReader(running.getInputStream())).readLine();
        // The live run's lock is made two days old, yet its folder survives the cleanup; TwoDays,
        // whose lock has no running owner, is removed.
        new File(dir, live + lockSuffix).setLastModified(now - 2 * 24 * HOUR);
        for (String name : new String[] {"NoLock", "Fresh", "TwoDays", "Hours23", "Hours25"}) {
            // Each folder holds a nested folder with a file, so removal must reach inside.
            new File(dir, prefix + name + "/inner").mkdirs();
            new File(dir, prefix + name + "/inner/file").createNewFile();
        }
        // Fresh and Hours23 stay while Hours25 and TwoDays go, so the age limit lies between 23
        // and 25 hours; NoLock, with no lock at all, goes too.
        long[] ages = {0, 2 * 24 * HOUR, 23 * HOUR, 25 * HOUR};
        String[] locked = {"Fresh", "TwoDays", "Hours23", "Hours25"};
        for (int k = 0; k < locked.length; k++) {
            File lock = new File(dir, prefix + locked[k] + lockSuffix);
            lock.createNewFile();
            lock.setLastModified(now - ages[k]);
        }
        // A plain file with the prefix is kept, since only folders are candidates, and an entry
        // without the prefix is left alone.
        new File(dir, prefix + "Plain").createNewFile();
        new File(dir, "unrelated").mkdir();

        assertEquals(0, java(tmpdir, TempFiles.class.getName()));
        // Closing the child's input ends its read, so it exits normally; its lock is gone by the
        // time the directory is listed.
        running.getOutputStream().close();
        assertEquals(0, running.waitFor());
        String[] left = dir.list();
        String[] kept = {prefix + "Fresh", prefix + "Fresh" + lockSuffix, prefix + "Hours23",
                prefix + "Hours23" + lockSuffix, prefix + "Plain", "unrelated", live};
        java.util.Arrays.sort(left);
        java.util.Arrays.sort(kept);
        assertArrayEquals(kept, left);
    }
}

/*
 * Gives the program a private folder in the system temporary directory for its temporary files,
 * and clears away such folders left by earlier runs. When the class is first loaded, its static
 * block scans that directory for folders accepted by TempDirFilter. It deletes each one whose lock
 * file is missing, or is at least a day old and not locked. The first call to createTempFile makes
 * this run's folder and, beside it, a lock file that stays locked; later calls create files inside
 * the folder. The folder, the lock and the name prefix sit in static fields shared by all calls.
 */
package com.syrinia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TempFiles
{
  static PathSink log;
  private static String tempPrefix;
  /**
   * Null until the first createTempFile; after that every file is created in it.
   */
  private static File tempDir;
  /**
   * Its channel is never closed, so the lock lasts until the JVM exits.
   */
  private static FileLock lock;
  private static final String[] STRINGS;

  /**
   * @throws IOException
   *   Could not create temp folders.
   *
   */
  public static synchronized File createTempFile(String prefix, String suffix)
    throws IOException
  {
    String systemTemp;
    File tmp;
    // synchronized keeps two first calls from both creating a folder.
    if (tempDir == null)
    {
      systemTemp = System.getProperty(STRINGS[1]);
      // File.createTempFile only reserves a unique name here; the file is deleted at once and a
      // directory of that name is made below.
      tmp = File.createTempFile(tempPrefix, STRINGS[0], 
        new File(systemTemp));
      tmp.delete();
      // The lock file is made and locked before the folder exists, so a cleanup in another run
      // never finds this folder without its lock file.
      File lockFile = new File(systemTemp, tmp.getName() + 
        STRINGS[2]);
      try {
        lockFile.createNewFile();
        lockFile.deleteOnExit();
        // held while this run lasts, so that no cleanup takes its folder for one left behind
        lock = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE).lock();
        // mkdirs returning false becomes an IOException and leaves tempDir null, so the next call
        // tries again.
        if (!tmp.mkdirs()) {
          throw new IOException(STRINGS[3] + 
            tmp.getAbsolutePath());
        }
      }
      catch (IOException e) {
        throw e;
      }
      tempDir = tmp;
    }

    // prefix and suffix follow File.createTempFile's rules, such as a prefix of at least three
    // characters.
    return File.createTempFile(prefix, suffix, tempDir);
  }

  public static void main(String[] args) {
    try {
      // Loading the class runs the static block, so this only performs the cleanup.
      Class.forName(TempFiles.class.getName());
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  private static void deleteRecursively(File file)
    throws IOException
  {
    // Goes depth-first, because File.delete fails on a non-empty folder; the first failure stops
    // the walk with an IOException naming that path.
    File[] children = file.listFiles();
    for (int i = 0; i < children.length; i++) {
      if (children[i].isDirectory())
      {
        try {
          deleteRecursively(children[i]);
        } catch (IOException ioex) {
          throw ioex;
        }
      }
      else {
        try {
          if (!children[i].delete())
            throw new IOException(STRINGS[4] + 
              children[i].getAbsolutePath());
        }
        catch (IOException ioex) {
          throw ioex;
        }
      }
    }
    try {
      if (!file.delete())
        throw new IOException(STRINGS[5] + 
          file.getAbsolutePath());
    }
    catch (IOException ioex) {
      throw ioex;
    }
  }

  /**
   * Whether a run that is still going holds the lock file.
   */
  private static boolean inUse(File lockFile)
  {
    // tryLock returns null when another program holds the lock; a lock gained here is released
    // when the try closes the channel. A file that cannot be opened counts as in use, so its
    // folder is kept.
    try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE)) {
      return channel.tryLock() == null;
    }
    catch (IOException e) {
      return true;
    }
  }

  /**
   * Prefix of this run's folder name, set once in the static block.
   */
  static String getTempPrefix()
  {
    return tempPrefix;
  }

  static
  {
    STRINGS = new String[] {
      decode(toChars("")), decode(toChars("\6\127\154\142\63\5\131\64\167\160\34\122\163\161")), decode(toChars("\102\132\165\140\166")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("\102\132\165\140\166"))
    };
    log = null;
    tempPrefix = decode(toChars("\13\104\163\147"));

    tempDir = null;

    TempDirFilter tmpdirFilenameFilter = new TempDirFilter();

    // remove temp folders left behind whose lock file is missing, or at least a day old and held by no run
    String dirname = System.getProperty(decode(toChars("\6\127\154\142\63\5\131\64\167\160\34\122\163\161")));
    File tmpdir = new File(dirname);
    File[] orphanedFiles = tmpdir.listFiles(tmpdirFilenameFilter);
    for (int idx = 0; idx < orphanedFiles.length; idx++) {
      File toDel = orphanedFiles[idx];

      // Each lock file sits beside its folder, named as the folder plus the same suffix that
      // createTempFile adds.
      File lockFile = new File(toDel.getParent(), toDel.getName() + STRINGS[6]);
      long newer = System.currentTimeMillis();
      long older = 0L;
      if (lockFile.exists())
      {
        older = lockFile.lastModified();
        long diffAge = newer - older;

        // Age in whole days: milliseconds are rounded to seconds, then truncated through minutes
        // and hours; 90,000,000 ms gives 90,000 s, 1,500 min, 25 h and 1 day, while 23 hours gives
        // 0 and keeps the lock.
        diffAge = (diffAge + 500L) / 1000L;
        diffAge /= 60L;
        diffAge /= 60L;
        diffAge /= 24L;

        System.out.println(decode(toChars("")) + 
          diffAge + decode(toChars("")));
        if (diffAge >= 1L && !inUse(lockFile)) {
          System.out.println(decode(toChars("")) + 
            lockFile.toString());
          lockFile.delete();
        }

      }

      // A folder is removed only when its lock file is now absent, either never made or deleted
      // just above.
      if (!lockFile.exists()) {
        Logger.getLogger(decode(toChars("")))
          .log(Level.FINE, 
          decode(toChars("")) + 
          toDel);
        try {
          deleteRecursively(toDel);
        } catch (IOException ioex) {
          // A failed removal is only logged, the path at INFO and the stack trace at FINE, so the
          // loop goes on to the next folder.
          Logger.getLogger(decode(toChars("")))
            .log(Level.INFO, 
            decode(toChars("")) +
            toDel.getAbsolutePath());
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          ioex.printStackTrace(new PrintStream(bout));
          Logger.getLogger(decode(toChars(""))).log(Level.FINE, bout.toString());
        }
      }
    }
  }

  /**
   * First step of decoding a string literal: a single-character literal gets its
   * character flipped; an empty one stays empty.
   */
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length >= 2) {
      return chars;
    }
    if (chars.length == 0) {
      return chars;
    }
    chars[0] ^= 0x1d;
    return chars;
  }

  /**
   * Second step of decoding a string literal: XOR with a repeating five-value key.
   */
  private static String decode(char[] chars)
  {
    // Changes the array from toChars in place; toCharArray made a fresh copy, so the literal
    // itself is untouched.
    int n = 0;
    while (n < chars.length) {
      int key;
      switch (n % 5) {
        case 0:
          key = 108;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 26;
          break;
        case 3:
          key = 3;
          break;
        default:
          key = 29;
          break;
      }
      chars[n] = (char)(chars[n] ^ key);
      n++;
    }
    return new String(chars).intern();
  }
}

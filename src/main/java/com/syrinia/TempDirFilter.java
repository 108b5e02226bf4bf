/*
 * Accepts a directory entry only when its name starts with the TempFiles prefix and it is a
 * directory, so plain files with that prefix are passed over.
 */
package com.syrinia;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the folders in the temp directory that temp files of a run were put in.
 */
public class TempDirFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    return name.startsWith(TempFiles.getTempPrefix()) && new File(dir, name).isDirectory();
  }
}

/*
 * Prints each message as one line to the stream given at construction. warn and error add a
 * WARNING: or ERROR: prefix, and message, log and write print the text unchanged.
 */
package com.syrinia;

import java.io.PrintStream;

/**
 * The message sink that the settings, the barrier lines, the temp files, the grid
 * and the raster export write their lines to.
 */
public class PathSink
{
  public static int counter = 0;

  private final PrintStream out;

  public PathSink(PrintStream out)
  {
    this.out = out;
  }

  public void message(String text)
  {
    out.println(text);
  }

  public void warn(String text)
  {
    out.println("WARNING: " + text);
  }

  public void error(String text)
  {
    out.println("ERROR: " + text);
  }

  public void log(String text)
  {
    out.println(text);
  }

  public void write(String text)
  {
    out.println(text);
  }
}

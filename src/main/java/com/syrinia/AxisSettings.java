/*
 * Holds one axis's range and a set of numeric settings, computes a power-of-two zoom window around
 * a requested range, and reads and writes the settings as a line-based text file. configureAxis
 * derives zoomLevel, start and end from a range and a step, and reports them through the PathSink
 * given to setLog. load and save report through the same sink, so setLog must come before any of
 * the three. load fills headers and fields from a file whose first three lines are headers and
 * whose other lines hold a key, a middle token and a value; save writes that layout back. When
 * Settings.breakLoops is set, the loops in configureAxis and load stop after their first pass.
 */
package com.syrinia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.StringTokenizer;

public class AxisSettings
{

  /**
   * Receives every progress and error message; it stays null until setLog, so calling
   * configureAxis, load or save before that throws NullPointerException.
   */
  PathSink log;

  /**
   * Filled from the first three lines by load and written first by save; copy makes a new array,
   * so a copy's headers can change without touching the original.
   */
  public String[] headers = new String[3];
  /**
   * The six bounds start at 1.0E+30 and keep it unless load finds their key; save writes each with
   * five decimals.
   */
  public double bound1 = 1.0E+30;
  public double bound2 = 1.0E+30;
  public double bound3 = 1.0E+30;
  public double bound4 = 1.0E+30;
  public double bound5 = 1.0E+30;
  public double bound6 = 1.0E+30;
  public boolean enabled = false;
  /**
   * load truncates the parsed value with an int cast, so a value of 7.9 becomes 7.
   */
  public int count = 11;
  /**
   * Set by configureAxis: how many times the step is doubled to make the window length.
   */
  public int zoomLevel = 0;
  public float factor = 0.4F;

  /**
   * Lower end of the window, set by configureAxis; it can lie below the requested start because
   * the window is centred on the range.
   */
  public double start;

  public double end;
  /**
   * Message texts and file keys, each built once at class load by decode; load and save pick keys
   * by index, so every entry must keep its position.
   */
  private static final String[] MESSAGES = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode("\12\26\101\133\152\131"), decode("\12\26\101\133\152\136"),
    decode("\12\26\101\133\152\135"), decode("\16\30\127\101\141\32"), decode("\13\26\101\133\172"), decode(""), decode("\12\26\101\133\152\132"), decode("\12\26\101\133\152\133"),
    decode("\15\27\125\127\142\15\35"), decode("\12\26\101\133\152\134"), decode(""), decode("\12\26\101\133\152\135\131\11\25"), decode("\12\26\101\133\152\134\131\11\25"), decode("\12\26\101\133\152\136\131\11\25"),
    decode(""), decode("\16\30\127\101\141\32\131\11\25"), decode(""), decode("\12\26\101\133\152\132\131\11\25"), decode(""), decode("\12\26\101\133\152\131\131\11\25"),
    decode("\13\26\101\133\172\110\104\24"), decode("\12\26\101\133\152\133\131\11\25"), decode("\15\27\125\127\142\15\35\24\10\56")
  };

  public void setLog(PathSink log)
  {
    this.log = log;
  }

  public void configureAxis(double start, double stop, double freq, int zoomLevel)
  {
    boolean singlePass = Settings.breakLoops;

    // A zoomLevel of 0 asks for one to be chosen; any other value is used as given.
    if (zoomLevel == 0) {
      double span = 2.0D;
      int i = 1;
      // Number of sample points counting both ends; the cast truncates, so a range of 10 with step
      // 3 gives 4.
      int ticks = (int)((stop - start) / freq + 1.0D);
      log.message(MESSAGES[1] + start + MESSAGES[4] + stop + MESSAGES[7] + freq);
      log.message(MESSAGES[8] + ticks);
      // Spans grow 2, 3, 5, 9, 17, that is 2^(i-1)+1, until one covers every point; for start 0,
      // stop 10 and step 1 there are 11 points, the loop ends at span 17 with i = 5, and zoomLevel
      // becomes 4.
      while (span < ticks) {
        i++;
        span = span * 2.0D - 1.0D;
        if (singlePass)
          break;
      }
      this.zoomLevel = (i - 1);
      // With singlePass the search ran at most once, so the caller's zoomLevel is used instead.
      if (singlePass)
      {
        this.zoomLevel = zoomLevel;
      }
    }
    else {
      this.zoomLevel = zoomLevel;
    }
    // Window length is the step times 2^zoomLevel: 1 × 16 = 16 in the example.
    double plotLength = freq;
    int i = 0;
    while (i < this.zoomLevel) {
      plotLength *= 2.0D;
      i++;
      if (singlePass)
        break;
    }
    this.start = start;

    // Centres the window on the range in whole steps: (16 − 10) / 1 = 6, halved to 3, moves start
    // to −3 and end to 13; an odd surplus such as 5 halves to 2 by integer division, leaving the
    // extra step at the top.
    this.start -= (int)((plotLength - (stop - start)) / freq) / 2 * freq;

    end = (this.start + plotLength);

    // Halving the length zoomLevel times gives back the step when no loop was cut short, e.g. 16 /
    // 16 = 1; the result is only logged.
    double frequency = end - this.start;
    i = 0;
    while (i < this.zoomLevel) {
      frequency /= 2.0D;
      i++;
      if (singlePass)
        break;
    }

    log.message(MESSAGES[3] + this.zoomLevel);
    log.message(MESSAGES[6] + this.start + MESSAGES[2] + end);
    log.message(MESSAGES[5] + frequency + MESSAGES[0]);
  }

  public AxisSettings copy()
  {
    // The copy shares the same log and header strings but gets its own headers array.
    AxisSettings axisCopy = new AxisSettings();
    axisCopy.log = log;
    axisCopy.end = end;
    axisCopy.start = start;
    axisCopy.count = count;
    axisCopy.zoomLevel = zoomLevel;
    axisCopy.headers[0] = headers[0];
    axisCopy.headers[1] = headers[1];
    axisCopy.headers[2] = headers[2];
    axisCopy.enabled = enabled;
    axisCopy.bound1 = bound1;
    axisCopy.bound2 = bound2;
    axisCopy.bound3 = bound3;

    axisCopy.bound4 = bound4;
    axisCopy.bound5 = bound5;
    axisCopy.bound6 = bound6;
    axisCopy.factor = factor;
    return axisCopy;
  }

  public boolean load(File file) throws IOException
  {
    boolean singlePass = Settings.breakLoops;

    // A failure to open is logged and reported as false rather than thrown.
    FileReader in = null;
    try {
      in = new FileReader(file);
    }
    catch (Exception e) {
      log.error(MESSAGES[9] + e);
      return false;
    }
    try
    {
      BufferedReader inputFile = new BufferedReader(in);

      int i = 0;
      String input = inputFile.readLine();
      while (input != null) {
        entry: {
          try {
            log.message(MESSAGES[20] + input);

            // the first three lines are headers
            if (i < 3) {
              // Header lines are stored trimmed and, unless singlePass, are not parsed as
              // settings.
              headers[i] = input.trim();
              if (!singlePass)
              {
                break entry;
              }
            }
          } catch (Exception e) {
            // Rethrows unchanged, so these wrappers do not alter which exceptions leave load.
            throw e;
          }
          // A setting line needs at least three space-separated tokens; with fewer, nextToken
          // throws NoSuchElementException, which passes out of load.
          StringTokenizer st = new StringTokenizer(input, " ");

          String key = st.nextToken();
          st.nextToken();
          String val = st.nextToken();
          try {
            // The one boolean key goes through Boolean.valueOf, so anything but a case-insensitive
            // "true" becomes false, and the line ends there.
            if (key.equals(MESSAGES[18])) {
              enabled = Boolean.valueOf(val).booleanValue();
              if (!singlePass)
              {
                break entry;
              }
            }
          }
          catch (Exception e) {
            throw e;
          }
          // Every other line must carry a number: a value Double.valueOf cannot parse throws
          // NumberFormatException out of load, and a key matching none of the checks below is
          // ignored.
          double value = Double.valueOf(val).doubleValue();
          try
          {
            if (key.equals(MESSAGES[10])) {
              bound1 = value;
            }
          } catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[16])) {
              bound2 = value;
            }
          } catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[19])) {
              bound4 = value;
            }
          } catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[12])) {
              bound5 = value;
            }
          } catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[17])) {
              bound3 = value;
            }
          } catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[11])) {
              bound6 = value;
            }
          } catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[14])) {
              count = ((int)value);
            }
          }
          catch (Exception e) {
            throw e;
          }
          try {
            if (key.equals(MESSAGES[13]))
              factor = ((float)value);
          } catch (Exception e) {
            throw e;
          }
        }
        i++;
        input = inputFile.readLine();

        // With singlePass only the first line is read.
        if (singlePass)
        {
          break;
        }
      }
      inputFile.close();
      return true;
    } catch (IOException e) {
      // A read error is logged and yields false; the finally closes the reader on every path.
      log.error(MESSAGES[15] + e);
    } finally {
      in.close();
    }return false;
  }

  /**
   * Headers come from newSettings, while every bound, enabled, count and factor come from this
   * instance.
   */
  public boolean save(File file, AxisSettings newSettings)
    throws IOException
  {
    BufferedWriter out = null;
    try {
      out = new BufferedWriter(new FileWriter(file));
    }
    catch (IOException e) {
      // An open failure is logged as a message rather than an error and returns false.
      log.message(MESSAGES[24] + e);
      return false;
    }

    // Numbers are written with exactly five decimals and no grouping in the default locale's
    // format, e.g. 2.5 becomes 2.50000.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumIntegerDigits(1);
    nf.setMinimumFractionDigits(5);
    nf.setMaximumFractionDigits(5);
    nf.setGroupingUsed(false);
    try
    {
      out.write(newSettings.headers[0]);
      out.newLine();
      out.write(newSettings.headers[1]);
      out.newLine();
      out.write(newSettings.headers[2]);
      out.newLine();
      out.write(MESSAGES[29] + nf.format(bound1));
      out.newLine();
      out.write(MESSAGES[27] + nf.format(bound2));
      out.newLine();
      out.write(MESSAGES[31] + nf.format(bound3));
      out.newLine();
      out.write(MESSAGES[22] + nf.format(bound4));
      out.newLine();
      out.write(MESSAGES[21] + nf.format(bound5));
      out.newLine();
      out.write(MESSAGES[23] + nf.format(bound6));
      out.newLine();
      out.write(MESSAGES[32] + enabled);
      out.newLine();
      out.write(MESSAGES[30] + count);
      out.newLine();
      // count and factor use plain string conversion, and this last line gets no line terminator.
      out.write(MESSAGES[25] + factor);
      out.close();
    } catch (IOException e) {
      log.error(MESSAGES[26] + e);
      // Closes the writer before returning false; a failure in that close is thrown to the caller.
      out.close();
      return false;
    }
    log.message(MESSAGES[28]);
    return true;
  }

  public static void main(String[] args) {
  }

  /**
   * Decodes an obfuscated string literal by XOR with a repeating five-value key.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int n = 0;
    while (n < chars.length) {
      int key;
      switch (n % 5) {
        case 0:
          key = 104;
          break;
        case 1:
          key = 121;
          break;
        case 2:
          key = 52;
          break;
        case 3:
          key = 53;
          break;
        default:
          key = 14;
          break;
      }
      chars[n] = (char)(chars[n] ^ key);
      n++;
    }
    // intern makes equal decoded texts share one String object.
    return new String(chars).intern();
  }
}

/*
 * Exits with status 0 when the version in the system property named by strings[0] is at least the
 * one given as the first argument, and 1 when it is lower. Both versions are parsed by digitAt
 * into a weighted sum.
 */
package com.esri.asmutils;

public class VersionTest
{
  public static void main(String args[])
  {
    // Without an argument there is nothing to compare, so it throws.
    if(args.length < 1)
      throw new IllegalArgumentException(strings[1]);
    if(args[0].equals(System.getProperty(strings[0])))
      System.exit(0);
    // Compare the requested version with the one reported by the running system.
    int j = digitAt(args[0], 1) * 10000;
    // Weighted sum: "1.8.0_45" gives 10000 + 8000 + 0 + 45 = 18045.
    j += digitAt(args[0], 2) * 1000;
    j += digitAt(args[0], 3) * 100;
    j += digitAt(args[0], 4);
    int k = digitAt(System.getProperty(strings[0]), 1) * 10000;
    k += digitAt(System.getProperty(strings[0]), 2) * 1000;
    k += digitAt(System.getProperty(strings[0]), 3) * 100;
    k += digitAt(System.getProperty(strings[0]), 4);
    // A running version below the requested one exits 1.
    if(k < j)
      System.exit(1);
    else
      System.exit(0);
  }

  private static int digitAt(String s, int i)
  {
    String s1 = "";
    // Drops everything after the first underscore and splits on dots: "1.8.0_45" gives ["1", "8",
    // "0"].
    String numbers[] = s.split("_")[0].split("\\.");
    switch(i)
    {
    case 1:
    case 2:
    case 3:
      // Missing parts count as 0, so "9" yields 0 for part 2.
      if(numbers.length < i)
        return 0;
      s1 = numbers[i - 1];
      break;

    case 4:
      int j = s.lastIndexOf("_");
      if(j == -1)
        return 0;
      // Takes the two characters after the last underscore: "1.8.0_45" gives "45"; fewer than two
      // throws StringIndexOutOfBoundsException.
      s1 = s.substring(j + 1, j + 3);
      break;
    }
    return Integer.parseInt(s1);
  }

  private static final String strings[];

  static 
  {
    // The strings are stored XOR-encoded with a five-value key.
    String as[] = new String[2];
    as[0] = "\137\76\107\66\114\103\72\103\44\13\132\61";
    as[1] = "";
    for(int j = 0; j < as.length; j++)
    {
      char ac[] = as[j].toCharArray();
      for(int k = 0; k < ac.length; k++)
      {
        int key;
        switch(k % 5)
        {
        case 0:
          key = 53;
          break;

        case 1:
          key = 95;
          break;

        case 2:
          key = 49;
          break;

        case 3:
          key = 87;
          break;

        default:
          key = 98;
          break;
        }
        ac[k] = (char)(ac[k] ^ key);
      }
      as[j] = new String(ac).intern();
    }
    strings = as;
  }
}

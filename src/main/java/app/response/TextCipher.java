/*
 * Static character-substitution helpers. transform picks a scheme by mode: 1 shifts positions by
 * the sum of the seed's chars, 2 uses a permutation built from that sum and kept in cachedKey, 3
 * uses a permutation built from buildMin and kept per value in keyCache, and other modes go to
 * ACEng. In every table-based scheme, a character missing from the key passes through unchanged.
 * unscramble applies one fixed table.
 */
package app.response;

import hk.com.torvoria.android.lib.ACEng;

import java.util.ArrayList;
import java.util.HashMap;

public final class TextCipher {
  public static final HashMap<Integer, String> keyCache = new HashMap<Integer, String>();
  /**
   * Built once, on the first mode 2 call with a non-empty seed. Later seed changes do not rebuild
   * it, and with an empty seed it stays null.
   */
  public static String cachedKey = null;

  public static String transform(AppConfig appConfig, String input, int mode, int buildMin) {
    switch (mode) {
      case 1: {
        char[] sourceChars = "aZbYcXdWeVfUgT98765hSiRjQkPlOmNnMoLpKqJrIsHtG43210uFvEwDxCyBzA".toCharArray();
        int seedSum = 0;
        // seedSum adds char codes, so seeds that are anagrams of each other give the same result.
        for (char c : appConfig.seed.toCharArray())
          seedSum += c;
        char[] outChars = new char[input.length()];

        for (int i = 0; i < input.length(); i++) {
          char current = input.charAt(i);
          int index = "aZbYcXdWeVfUgT98765hSiRjQkPlOmNnMoLpKqJrIsHtG43210uFvEwDxCyBzA".indexOf(current);
          if (index >= 0) {
            int newIndex = (sourceChars.length - ((seedSum - index) % sourceChars.length));
            // When seedSum minus index is an exact multiple of the length, the formula yields the
            // length itself, which wraps to 0.
            if (newIndex == sourceChars.length) {
              newIndex = 0;
            }
            current = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(newIndex);
          }
          outChars[i] = current;
        }
        return String.valueOf(outChars);
      }

      case 2: {
        if (TextCipher.cachedKey == null) {
          String seed = appConfig.seed;
          if (!seed.equals("")) {
            char[] seedChars = seed.toCharArray();
            int sum = 0;
            for (char c : seedChars)
              sum += c;
            char[] sourceChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
            char[] keyChars = new char[sourceChars.length];
            ArrayList<Integer> usedIndices = new ArrayList<Integer>();
            for (int i = 0; i < sourceChars.length; i++) {
              usedIndices.add(i);
            }
            for (int i = 0; i < sourceChars.length; i++) {
              char current = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(i);
              // Each alphabet char takes the sum-th free slot, counted modulo the number of free
              // slots left. Seed "A" gives sum 65: A goes to slot 65 % 62 = 3, then B goes to
              // free-list position 65 % 61 = 4, which is slot 5.
              keyChars[usedIndices.remove(sum % usedIndices.size())] = current;
            }
            TextCipher.cachedKey = String.valueOf(keyChars);
          }
        }
        String key = TextCipher.cachedKey;
        char[] inputChars = input.toCharArray();
        char[] outputChars = new char[inputChars.length];
        for (int i = 0; i < inputChars.length; i++) {
          char current = inputChars[i];
          int index = key.indexOf(current);
          if (index >= 0) {
            current = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(index);
          }
          outputChars[i] = current;
        }
        return String.valueOf(outputChars);
      }
      case 3: {
        if (!TextCipher.keyCache.containsKey(buildMin)) {
          char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
          char[] randomized = new char[alphabet.length];
          ArrayList<Integer> indices = new ArrayList<Integer>();
          for (int i = 0; i < alphabet.length; i++) {
            indices.add(i);
          }
          for (int i = 0; i < alphabet.length; i++) {
            char current = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(i);
            // Same placement, driven by buildMin. With buildMin 0 each char takes the first free
            // slot, so the key equals the alphabet and the output equals the input.
            randomized[indices.remove(buildMin % indices.size())] = current;
          }
          TextCipher.keyCache.put(buildMin, String.valueOf(randomized));
        }
        String key = TextCipher.keyCache.get(buildMin);
        char[] inputChars = input.toCharArray();
        char[] outputChars = new char[inputChars.length];
        for (int i = 0; i < inputChars.length; i++) {
          char current = inputChars[i];
          int index = key.indexOf(current);
          if (index >= 0) {
            current = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(index);
          }
          outputChars[i] = current;
        }
        return String.valueOf(outputChars);
      }
      case 4:
        // Mode 4 uses DUMS4; any mode outside 1 to 4 falls through to DUMS5.
        return ACEng.DUMS4(input, buildMin);
    }
    return ACEng.DUMS5(input, buildMin);
  }

  /**
   * Maps each char found in the first table to the char at the same position in the second; all
   * other chars are copied as is.
   */
  public static String unscramble(String encoded) {
    String encodedKey = "YcXdWeVfUgT" + "9OmNvEwDxPaZ765hSiRbl8jQk210uFCyBzAsHtG43nMoLpKqJrI";

    String plainKey = "ABCDEd" + "efghLMNOPQZ012FGyzVWXY" + "56HIJKabc34RSTUrstuvwx"
     + "789ijklmnopq";
    char[] inputChars = encoded.toCharArray();
    char[] outputChars = new char[inputChars.length];
    for (int i = 0; i < inputChars.length; i++) {
      char current = inputChars[i];
      int lookupIndex = encodedKey.indexOf(current);
      if (lookupIndex >= 0) {
        current = plainKey.charAt(lookupIndex);
      }
      outputChars[i] = current;
    }
    return String.valueOf(outputChars);
  }
}

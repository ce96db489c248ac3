/*
 * Orders strings by splitting each into alternating runs of digits and non-digits and comparing
 * the runs pairwise: digit runs by numeric size, other runs lexically. getChunk pulls one run at a
 * time from a position, and compare walks both strings in step until a pair of runs differs.
 */
package com.pelbetix.lib.android;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Implements natural ordering of strings. This means that "A20" will be ordered
 * after "A3". Also, "3 blind mice" will be ordered before "10 davey's lost
 * cows".
 */
public class AlphanumComparator implements Serializable, Comparator<String> {

    /**
     * Returns the longest run starting at marker whose characters are all digits or all
     * non-digits, decided by the first character; marker must be below slength.
     */
    private String getChunk(CharSequence s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (Character.isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!Character.isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (Character.isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(String o1, String o2) {
        int s1Length = o1.length();
        int s2Length = o2.length();
        for (int thisMarker = 0, thatMarker = 0; thisMarker < s1Length && thatMarker < s2Length; ) {
            String thisChunk = getChunk(o1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(o2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if (Character.isDigit(thisChunk.charAt(0)) && Character.isDigit(thatChunk.charAt(0))) {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                // A longer digit run counts as larger, so "20" beats "3"; leading zeros also
                // count, so "007" sorts after "10".
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        // With equal lengths the first differing digit decides, e.g. "25" against
                        // "29" gives '5' minus '9', which is -4.
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // When one string runs out while all runs so far are equal, the shorter sorts first; "A"
        // precedes "A1".
        return s1Length - s2Length;
    }
}

/*
 * Orders dotted version strings; the DB strategies use it to compare builds.
 */
package com.company.product.services.settings;

import java.math.BigInteger;

/**
 * Compares dotted versions part by part: as numbers where both parts are numbers, else as text.
 * A missing part counts as 0, so "1.2" equals "1.2.0".
 */
public final class VersionComparator {
    private VersionComparator() {
    }

    public static int compare(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Example: "1.9.5" against "1.10". Part 0 is equal, and part 1 compares 9 with 10 as
        // numbers. That gives a negative result before part 2 is read.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            String partA = i < partsA.length ? partsA[i] : "0";
            String partB = i < partsB.length ? partsB[i] : "0";
            // BigInteger keeps long digit runs from overflowing. A mixed pair such as "2" against
            // "b" falls back to text order, where digits sort before letters.
            int result = partA.matches("\\d+") && partB.matches("\\d+")
                    ? new BigInteger(partA).compareTo(new BigInteger(partB))
                    : partA.compareTo(partB);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}

/*
 * Checks VersionComparator's three rules: numeric order of parts, missing parts counted as 0, and
 * text order for non-numeric parts.
 */
package com.company.product.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void comparesPartByPart() {
        // numeric order, not text order
        assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
        // Part 1 decides, because 9 < 10, so the third part of "1.9.5" is never reached.
        assertTrue(VersionComparator.compare("1.9.5", "1.10") < 0);
        // a missing part counts as 0
        assertEquals(0, VersionComparator.compare("1.2", "1.2.0"));
        // "1.2" is read as 1.2.0, and in the third part 0 < 1.
        assertTrue(VersionComparator.compare("1.2", "1.2.1") < 0);
        // a part that is no number compares as text
        assertTrue(VersionComparator.compare("1.2.b", "1.2.a") > 0);
    }
}

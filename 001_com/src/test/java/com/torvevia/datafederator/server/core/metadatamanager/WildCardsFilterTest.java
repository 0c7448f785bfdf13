/*
 * Checks how a WildCardsFilter built from a LIKE-style pattern grades a name. ISCONFORM means a
 * full match, CANBECONFORM means some longer name starting with this one could still match, and
 * CANNOTBECONFORM covers everything else. Percent matches any run of characters, underscore
 * matches exactly one, and a backslash makes the next wildcard literal. A null pattern accepts any
 * name, while an empty one refuses a non-empty name. The last test ties the filter to
 * WildcardQuoter, whose quoted form must match only the original name and unquote back to it.
 */
package com.torvevia.datafederator.server.core.metadatamanager;

import static com.torvevia.datafederator.server.core.metadatamanager.WildCardsFilter.CANBECONFORM;
import static com.torvevia.datafederator.server.core.metadatamanager.WildCardsFilter.CANNOTBECONFORM;
import static com.torvevia.datafederator.server.core.metadatamanager.WildCardsFilter.ISCONFORM;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvevia.datafederator.server.util.WildcardQuoter;

import org.junit.jupiter.api.Test;

class WildCardsFilterTest {

    /**
     * Builds a new filter on every call, so no state carries over between assertions.
     */
    private static int conform(String filter, String name) {
        return new WildCardsFilter(filter).getConform(name);
    }

    @Test
    void isConform() {
        assertAll(
            () -> assertEquals(ISCONFORM, conform("CUST%", "CUSTOMERS")),
            () -> assertEquals(ISCONFORM, conform("%MER%", "CUSTOMERS")),
            () -> assertEquals(ISCONFORM, conform("C_ST_MERS", "CUSTOMERS")),
            () -> assertEquals(ISCONFORM, conform(null, "ANY")));
    }

    @Test
    void canBeConformWhenLongerInputCouldStillMatch() {
        assertAll(
            () -> assertEquals(CANBECONFORM, conform("CUST%", "CU")),
            () -> assertEquals(CANBECONFORM, conform("AB_", "AB")),
            () -> assertEquals(CANBECONFORM, conform("%S", "CUSTOMER")));
    }

    @Test
    void cannotBeConform() {
        assertAll(
            () -> assertEquals(CANNOTBECONFORM, conform("CUST%", "ORDERS")),
            () -> assertEquals(CANNOTBECONFORM, conform("AB", "ABC")),
            () -> assertEquals(CANNOTBECONFORM, conform("A_", "ABC")),
            () -> assertEquals(CANNOTBECONFORM, conform("", "A")));
    }

    @Test
    void escapedWildCardIsLiteral() {
        assertAll(
            () -> assertEquals(ISCONFORM, conform("A\\_B", "A_B")),
            () -> assertEquals(CANNOTBECONFORM, conform("A\\_B", "AXB")),
            () -> assertEquals(ISCONFORM, conform("A\\%", "A%")));
    }

    /** A name quoted by WildcardQuoter matches only itself, backslashes included, and unquotes back to itself. */
    @Test
    void quotedNameWithABackslashIsLiteral() {
        assertAll(
            () -> assertEquals(ISCONFORM, conform(WildcardQuoter.quote("A\\%"), "A\\%")),
            () -> assertEquals(CANNOTBECONFORM, conform(WildcardQuoter.quote("A\\%"), "A\\X")),
            () -> assertEquals(CANNOTBECONFORM, conform(WildcardQuoter.quote("A\\_"), "A\\X")),
            () -> assertEquals("A\\\\B_", WildcardQuoter.unquote(WildcardQuoter.quote("A\\\\B_"))));
    }
}

/*
 * Tests MiniMessageUtil. processMiniMessage turns MiniMessage tags into legacy section codes,
 * while null or empty input gives an empty string. Input with no tags, or with markup the strict
 * checks reject, comes back exactly as given. isValidMiniMessage and getMiniMessageErrors agree
 * case by case: well-formed or tagless text gives true and null errors, and broken markup gives
 * false and a non-null error. legacyToMiniMessage is checked by a round trip back to the same
 * legacy text.
 */
package com.talmevan.displayerplugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiniMessageUtilTest {

    private static final String UNCLOSED = "<red>Hola";
    /**
     * Bold is closed before the red opened inside it, so the nesting crosses.
     */
    private static final String MISNESTED = "<bold><red>x</bold></red>";

    @Test
    void processMiniMessageConvertsTagsToLegacyCodes() {
        assertEquals("§cHola", MiniMessageUtil.processMiniMessage("<red>Hola</red>"));
    }

    @Test
    void processMiniMessageReturnsTextWithoutTagsOrInvalidMarkupUnchanged() {
        // Ampersand and section codes are not tags, so they pass through unconverted.
        assertEquals("&cPlain §a text", MiniMessageUtil.processMiniMessage("&cPlain §a text"));
        assertEquals("", MiniMessageUtil.processMiniMessage(null));
        assertEquals("", MiniMessageUtil.processMiniMessage(""));
        assertEquals(UNCLOSED, MiniMessageUtil.processMiniMessage(UNCLOSED));
        assertEquals(MISNESTED, MiniMessageUtil.processMiniMessage(MISNESTED));
    }

    @Test
    void validityChecksAcceptPlainAndWellFormedTextAndReportStrictErrors() {
        assertTrue(MiniMessageUtil.isValidMiniMessage("<red>Hola</red>"));
        assertNull(MiniMessageUtil.getMiniMessageErrors("<red>Hola</red>"));
        assertTrue(MiniMessageUtil.isValidMiniMessage("no tags"));
        assertNull(MiniMessageUtil.getMiniMessageErrors("no tags"));
        // A null input counts as valid, not as an error.
        assertTrue(MiniMessageUtil.isValidMiniMessage(null));

        assertFalse(MiniMessageUtil.isValidMiniMessage(UNCLOSED));
        assertNotNull(MiniMessageUtil.getMiniMessageErrors(UNCLOSED));
        assertFalse(MiniMessageUtil.isValidMiniMessage(MISNESTED));
        assertNotNull(MiniMessageUtil.getMiniMessageErrors(MISNESTED));
    }

    @Test
    void legacyToMiniMessageConvertsBackToTags() {
        String mini = MiniMessageUtil.legacyToMiniMessage("§cHola");
        // Only containment is pinned, and mini is passed as the assertion message so the actual
        // output is printed when the check fails.
        assertTrue(mini.contains("<red>Hola"), mini);
        assertEquals("§cHola", MiniMessageUtil.processMiniMessage(mini));
        assertEquals("", MiniMessageUtil.legacyToMiniMessage(null));
    }
}

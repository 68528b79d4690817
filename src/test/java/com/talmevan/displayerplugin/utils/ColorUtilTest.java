/*
 * Checks ColorUtil.color: #RRGGBB hex codes, with or without a leading ampersand, become
 * section-sign x sequences, ampersand colour codes are translated, and null becomes an empty
 * string, including a null entry in a list.
 */
package com.talmevan.displayerplugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ColorUtilTest {

    @Test
    void hexCodesWithAndWithoutAmpersandBecomeSectionSequences() {
        assertEquals("§x§F§F§8§8§0§0Hi", ColorUtil.color("&#FF8800Hi"));
        assertEquals("a§x§0§0§a§a§B§Bb", ColorUtil.color("a#00aaBBb"));
        assertEquals("§x§1§1§2§2§3§3 §x§4§4§5§5§6§6", ColorUtil.color("&#112233 #445566"));
        // Five digits, or a non-hex digit such as G, leave the text untouched.
        assertEquals("#12345 #GG0000", ColorUtil.color("#12345 #GG0000"));
    }

    @Test
    void ampersandCodesAreTranslatedAndOtherAmpersandsKept() {
        // The uppercase code C comes out lowercased after the section sign.
        assertEquals("§c§lBold", ColorUtil.color("&C&lBold"));
        assertEquals("§a§x§F§F§0§0§0§0x", ColorUtil.color("&a#FF0000x"));
        // An ampersand followed by a space, or by q, which is no colour code, stays as written.
        assertEquals("Tom & Jerry &q", ColorUtil.color("Tom & Jerry &q"));
    }

    @Test
    void nullContentGivesEmptyString() {
        assertEquals("", ColorUtil.color((String) null));
        assertEquals(List.of("§a", ""), ColorUtil.color(null, Arrays.asList("&a", null)));
    }
}

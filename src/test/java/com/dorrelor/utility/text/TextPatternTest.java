/*
 * Tests TextPattern. A name between slashes is an entry that takes its value from the map,
 * optionally through a regex in parentheses and semicolon-separated flags after a colon; other
 * text is copied as is. Compile errors report their kind and the position where they start.
 */
package com.dorrelor.utility.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TextPatternTest {
    private static String apply(String pattern, Map<String, String> values) throws Exception {
        return TextPattern.compile(pattern).apply(values).toString();
    }

    @Test
    public void entriesTakeValuesThroughRegexAndFlags() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("name", "  Holiday Photo ");
        values.put("ext", "JPG");
        values.put("num", "7");

        // Worked example: tr trims and uc upper-cases "  Holiday Photo " to "HOLIDAY PHOTO". il3,0
        // turns "7" into "007", and lc lowers "JPG" to "jpg".
        assertEquals("HOLIDAY PHOTO_007.jpg", apply("/name:tr;uc/_/num:il3,0/./ext:lc/", values));
        // the regex keeps only its first match; substring and split count from the end with -1
        assertEquals("Photo", apply("/name(\\\\w+ ?\\\\w*):se\\\\s,-2,-1/", values));
        // Flags apply left to right: trimming first and then sb0,3 gives "Hol", the first three
        // characters after the spaces are gone.
        assertEquals("Hol", apply("/name:tr;sb0,3/", values));
        // an escaped slash is literal text, and a missing key yields ""
        assertEquals("a/b-", apply("a\\/b/missing/-", values));
    }

    @Test
    public void badFlagsAndRegexesAreReportedWithTheirPosition() {
        TextPattern.CompileException unknown = assertThrows(TextPattern.CompileException.class,
                () -> TextPattern.compile("x/name:zz/"));
        assertEquals(TextPattern.CompileException.TYPE_FLAG, unknown.type);
        // 7 is the index of "zz" in "x/name:zz/", the first character of the unknown flag.
        assertEquals(7, unknown.start);

        TextPattern.CompileException args = assertThrows(TextPattern.CompileException.class,
                () -> TextPattern.compile("/name:sb1/"));
        assertEquals(TextPattern.CompileException.TYPE_FLAG_ARGS, args.type);

        TextPattern.CompileException regex = assertThrows(TextPattern.CompileException.class,
                () -> TextPattern.compile("/name([)/"));
        assertEquals(TextPattern.CompileException.TYPE_REGEX, regex.type);
    }
}

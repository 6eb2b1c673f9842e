/*
 * Plain JUnit tests without the Robolectric runner, for the text parsers and string helpers. JSON
 * output from the writer is fed back to the BON parser, which returns leaves as strings, so
 * numbers, booleans and null come back as text. Other tests cover BON's relaxed syntax and its
 * null result on broken input, the Jackson-based JsonParser, placement of XML text, HTML entities,
 * clock strings, version comparison, and list-to-array conversion.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;

/**
 * The data parsers the stores and settings rest on: JSON written by BKJsonWriter read back as BON,
 * BON's own lenient text, Jackson's top-level arrays, clock strings, version strings.
 */
public class DataParsersTest {

    @Test
    @SuppressWarnings("unchecked")
    public void jsonWrittenIsReadBackAsBonWithTextLeaves() {
        // A LinkedHashMap keeps insertion order, and the exact JSON string below depends on that
        // order.
        LinkedHashMap<String, Object> dict = new LinkedHashMap<>();
        dict.put("title", "Say \"hi\"\n");
        dict.put("size", 12);
        dict.put("tags", new ArrayList<>(Arrays.asList("a", true)));
        dict.put("none", null);
        String json = BKJsonWriter.stringWithDict(dict);
        // Quotes and the newline are escaped, the integer and the boolean stay unquoted, and null
        // is written as the literal null.
        assertEquals("{\"title\":\"Say \\\"hi\\\"\\n\",\"size\":12,\"tags\":[\"a\",true],\"none\":null}", json);

        HashMap<String, Object> read = (HashMap<String, Object>)BKJsonParser.parseText(json);
        assertEquals("Say \"hi\"\n", read.get("title"));
        // Leaves come back as text: 12 becomes "12", true becomes "true" and null becomes an empty
        // string.
        assertEquals("12", read.get("size"));
        assertEquals(Arrays.asList("a", "true"), read.get("tags"));
        assertEquals("", read.get("none"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bonAcceptsBareWordsCommentsAndEqualsButNotBrokenText() {
        // The input mixes a line comment, a block comment, = and : separators, ; and , between
        // entries, a trailing comma, and single-quoted text with a space. It also has a bare URL
        // whose colons and // must stay inside the value.
        HashMap<String, Object> read = (HashMap<String, Object>)BKJsonParser.parseText(
                "// book\n{ layouts = { portrait: { page-width: 320; files: [ a.sbml, 'b c.sbml', ] } }\n"
              + "  url: http://localhost:8080/x  /* note */ }");
        HashMap<String, Object> portrait = (HashMap<String, Object>)BKHashMap.getObjectAtPath(read, "layouts/portrait");
        assertEquals("320", portrait.get("page-width"));
        assertEquals(Arrays.asList("a.sbml", "b c.sbml"), portrait.get("files"));
        assertEquals("http://localhost:8080/x", read.get("url"));

        // An unclosed array and text that is not a dictionary both give null rather than a partial
        // result.
        assertNull(BKJsonParser.parseText("{ a: [1, 2 }"));
        assertNull(BKJsonParser.parseText("just text"));
    }

    @Test
    public void jacksonParserReadsTopLevelArraysAndObjects() {
        // JsonParser accepts an array at the top level and returns it as an ArrayList; broken
        // input gives null.
        Object array = JsonParser.parseStream(new java.io.ByteArrayInputStream("[1, {\"a\": 2}]".getBytes()));
        assertTrue(array instanceof ArrayList);
        assertEquals(2, ((ArrayList<?>)array).size());
        assertTrue(JsonParser.parseStream(new java.io.ByteArrayInputStream("{\"a\": [1]}".getBytes())) instanceof HashMap);
        assertNull(JsonParser.parseStream(new java.io.ByteArrayInputStream("{oops".getBytes())));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void xmlTextBeforeAChildStaysOnTheParent() {
        // Text before a child element is stored under __text__ on the parent, and each child tag
        // maps to a list of element maps.
        HashMap<String, Object> dom = (HashMap<String, Object>)BKXmlParser.parseText("<p>Intro<b>bold</b></p>", null);
        HashMap<String, Object> p = (HashMap<String, Object>)dom.get("p");
        assertEquals("Intro", p.get("__text__"));
        assertEquals("bold", ((ArrayList<HashMap<String, Object>>)p.get("b")).get(0).get("__text__"));
    }

    @Test
    public void htmlEntitiesDecodeToTheirCharacters() {
        assertEquals("3\u00B11 kg, fish & chips", BKString.HTMLDecodedString("3&plusmn;1 kg, fish &amp; chips"));
    }

    @Test
    public void clockStringsBecomeMilliseconds() {
        // 01:02.500 is 1 min 2.5 s = 62500 ms; 1:02:03 is 3600 + 120 + 3 = 3723 s; a bare 2.5 is
        // read as seconds.
        assertEquals(62500L, BKString.toTimeInterval("01:02.500"));
        assertEquals(3723000L, BKString.toTimeInterval("1:02:03"));
        assertEquals(2500L, BKString.toTimeInterval("2.5"));
    }

    @Test
    public void aVersionWithFewerPartsComparesAsIfTheMissingPartsWereZero() {
        assertEquals(-1, BKString.compareVersion("1.2", "1.2.1"));
        assertEquals(1, BKString.compareVersion("1.2.1", "1.2"));
        assertEquals(0, BKString.compareVersion("1.2", "1.2.0"));
        // Parts compare as numbers, not as text, so 10 beats 9.
        assertEquals(1, BKString.compareVersion("1.10", "1.9"));
    }

    @Test
    public void listOfStringsBecomesAStringArray() {
        String[] names = ArrayUtils.toArray(new ArrayList<>(Arrays.asList("a", "b")), new String[0]);
        assertEquals("[a, b]", Arrays.toString(names));
    }
}

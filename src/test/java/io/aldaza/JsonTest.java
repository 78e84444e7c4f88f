/*
 * Checks that Json keeps a non-ASCII string, a boolean and a double through toUTF8 and parse, and
 * that a removed key is absent from the reparsed copy.
 */
package io.aldaza;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonTest {

    @Test
    public void setGetHasRemoveAndUTF8RoundTrip() {
        Json json = Json.parse("{\"name\":\"ä\",\"count\":3}").set("ok", true).set("rate", 0.5);
        json.remove("count");
        Json copy = Json.parse(json.toUTF8());
        assertEquals("ä", copy.get("name").toString());
        assertTrue(copy.get("ok").toBoolean());
        assertEquals(0.5, copy.get("rate").toDouble(), 0);
        assertTrue(copy.has("name"));
        assertFalse(copy.has("count"));
    }
}

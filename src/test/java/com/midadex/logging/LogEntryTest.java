/*
 * Checks that LogEntry gives back the values put into it through each typed putter, the map
 * constructor, the "{key=value,...}" text form with fromString, Java serialization and the copy
 * constructor. get exposes the stored text, in which characters such as "%" are percent-escaped,
 * while the typed getters undo that escaping.
 */
package com.midadex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LogEntryTest {

    @Test
    public void valuesComeBackAsTheyWentIn() {
        LogEntry entry = new LogEntry();
        entry.putString("s", "50% done\nnext");
        entry.putInt("i", -7);
        entry.putDouble("d", 2.5);
        entry.putList("l", Arrays.asList("a,b", "c%"));
        assertEquals("50% done\nnext", entry.getString("s"));
        // get returns the escaped stored form, with "%" as "%25", while getString decodes it.
        assertEquals("50%25 done\nnext", entry.get("s"));
        assertEquals(-7, entry.getInt("i"));
        // A delta of 0 works because 2.5 is exact in binary.
        assertEquals(2.5, entry.getDouble("d"), 0);
        assertEquals(Arrays.asList("a,b", "c%"), entry.getList("l"));

        Map map = new HashMap();
        map.put("p", "5%");
        map.put("n", Integer.valueOf(3));
        // The non-string value Integer 3 in the map is still read back through getInt.
        LogEntry fromMap = new LogEntry(map);
        assertEquals("5%", fromMap.getString("p"));
        assertEquals(3, fromMap.getInt("n"));
        assertEquals(2, fromMap.entrySet().size());
    }

    @Test
    public void badKeysAndMissingNumbersThrow() {
        try {
            new LogEntry().putString("a key", "x");
            fail("a key with a space was taken");
        }
        catch (IllegalArgumentException expected) { }
        try {
            // A missing number throws rather than defaulting to zero.
            new LogEntry().getInt("missing");
            fail("getInt of a missing key returned");
        }
        catch (NullPointerException expected) { }
        try {
            new LogEntry().getDouble("missing");
            fail("getDouble of a missing key returned");
        }
        catch (NullPointerException expected) { }
    }

    @Test
    public void textFormGivesBackAnEqualEntry() throws Exception {
        LogEntry simple = new LogEntry();
        simple.putString("b", "x=y");
        simple.putInt("a", 1);
        // This pins the exact text: pairs joined by "," inside braces, with "=" in a value escaped
        // as %3D.
        assertEquals("{a=1,b=x%3Dy}", simple.toString());

        LogEntry entry = new LogEntry();
        // The value holds "%", ",", "=", braces and CR LF, each of which could break the text form
        // unless escaped.
        entry.putString("msg", "50% done, a=b {x}\r\n");
        entry.putList("l", Arrays.asList("a,b", "c%"));
        entry.putInt("n", 42);
        LogEntry back = LogEntry.fromString(entry.toString());
        assertEquals(entry, back);
        assertEquals("50% done, a=b {x}\r\n", back.getString("msg"));
        assertEquals(Arrays.asList("a,b", "c%"), back.getList("l"));
        assertEquals(42, back.getInt("n"));
        // An empty entry also round-trips.
        assertEquals(new LogEntry(), LogEntry.fromString(new LogEntry().toString()));
    }

    @Test
    public void corruptTextThrowsLogException() throws Exception {
        // The cases are a missing opening brace, a missing closing brace and an escape with one
        // hex digit.
        String[] corrupt = {"a=1}", "{a=1", "{a=%4}"};
        for (int i = 0; i < corrupt.length; i++) {
            try {
                LogEntry.fromString(corrupt[i]);
                fail("parsed " + corrupt[i]);
            }
            catch (LogException expected) { }
        }
    }

    @Test
    public void streamedEntryReadsBackEqual() throws Exception {
        LogEntry entry = new LogEntry();
        // The "%" checks that the escaped form survives serialization and still decodes.
        entry.putString("s", "a%b");
        entry.putInt("i", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(entry);
        out.close();
        LogEntry back = (LogEntry)new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(entry, back);
        assertEquals("a%b", back.getString("s"));
        assertEquals(3, back.getInt("i"));
    }

    @Test
    public void copyDoesNotSeeTheOtherSidesWrite() {
        LogEntry original = new LogEntry();
        original.putString("k", "1");
        // Writes after copying, on either side, must not reach the other entry.
        LogEntry copy = new LogEntry(original);
        copy.putString("k", "2");
        assertEquals("1", original.getString("k"));

        LogEntry second = new LogEntry(original);
        original.putString("k", "3");
        assertEquals("1", second.getString("k"));
        assertEquals("2", copy.getString("k"));

        // remove and clear on copies must leave the original's "3" in place.
        new LogEntry(original).remove("k");
        new LogEntry(original).clear();
        assertEquals("3", original.getString("k"));
    }
}

package com.midadex.logging;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from String keys to String values held in stored, escaped form. Copies share one
 * SharedHashMap until one of them writes.
 */
public class LogEntry extends AbstractMap implements Externalizable {

    private SharedHashMap m_pairs;

    /**
     * Create an empty <code>LogEntry</code> instance.
     */
    public LogEntry() {
        // refCount 1 means this entry is the map's only user and may write to it directly.
        m_pairs = new SharedHashMap(4);
        m_pairs.refCount = 1;
    }

    /**
     * Create an empty <code>LogEntry</code> instance
     * with the specified initial capacity.
     * @param initialCapacity the initial capacity.
     */
    public LogEntry(int initialCapacity) {
        m_pairs = new SharedHashMap(initialCapacity);
        m_pairs.refCount = 1;
    }

    /**
     * Create a <code>LogEntry</code> instance from the 
     * specified <code>Map</code>.  The keys and values are converted to
     * <code>String</code>s by calling their <code>toString</code>
     * methods.
     * @param m the Map from which to create the <code>LogEntry</code>
     */
    public LogEntry(Map m) {
        m_pairs = new SharedHashMap(m.size());
        m_pairs.refCount = 1;
        Iterator i = m.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            // put escapes each value's '%', and its key must not contain spaces.
            this.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Create a <code>LogEntry</code> instance from another 
     * <code>LogEntry</code> instance. Both instances will share the
     * same underlying HashMap objects.
     * @param l the <code>LogEntry</code> from which to create the
     *     new <code>LogEntry</code>.
     */
    public LogEntry(LogEntry l) {
        // Shares the map and counts the extra user; the first write through either entry clones it
        // in putImpl.
        m_pairs = l.m_pairs;
        m_pairs.refCount++;
    }

    /**
     * Store a String value associated with the specified key
     * in the <code>LogEntry</code>.  The value will
     * be encoded, such that the character <code>%</code>
     * will be encoded as <code>%25</code>.
     * @param key the key to be associated with the value.
     * @param s the value to be stored.
     */
    public void putString(String key, String s) {
        // '%' is stored as "%25", so "50%" is stored as "50%25" and getString returns "50%".
        StringBuffer val = new StringBuffer();
        escapeSetAppend(val, s, "%");
        putImpl(key, val.toString());
    }

    /**
     * Get a String value associated with the specified key
     * in the <code>LogEntry</code>.  The value stored will
     * be decoded, such that %0A, for instance, will be decoded as
     * the character <code>\n</code>.
     * @param key the key associated with the retrieved value.
     * @return the value associated with the key, or null if 
     *     no such value exists.
     */
    public String getString(String key) {
        // Returns null for a missing key; descaping requires every '%' in the stored value to be
        // followed by two hex digits.
        String val = findString(key);
        if (val != null) {
            val = descape(val);
        }
        return val;
    }

    /**
     * Store an <code>int</code> value associated with the specified key
     * in the <code>LogEntry</code>.
     * @param key the key to be associated with the value.
     * @param d the int value to be stored.
     */
    public void putInt(String key, int d) {
        // Digits and '-' need no escaping, so getInt parses the stored text directly.
        putImpl(key, Integer.toString(d));
    }

    /**
     * Get an <code>int</code> value associated with the specified key
     * in the <code>LogEntry</code>.
     * @param key the key associated with the retrieved value.
     * @return the value associated with the key
     * @throws NumberFormatException if the value associated with the
     *     key cannot be converted to an int
     * @throws NullPointerException if no such key exists
     */
    public int getInt(String key) throws NumberFormatException, NullPointerException {
        // Reads the raw stored text without descaping.
        String sval = findString(key);
        if (sval == null) {
            throw new NullPointerException("No value associated with key '" + key + "'");
        }
        return Integer.parseInt(sval);
    }

    /**
     * Store a double value associated with the specified key
     * in the <code>LogEntry</code>.
     * @param key the key to be associated with the value.
     * @param d the double value to be stored.
     */
    public void putDouble(String key, double d) {
        putImpl(key, Double.toString(d));
    }

    /**
     * Get a double value associated with the specified key
     * in the <code>LogEntry</code>.
     * @param key the key associated with the retrieved value.
     * @return the value associated with the key
     * @throws NumberFormatException if the value associated with the
     *     key cannot be converted to a double
     * @throws NullPointerException if no such key exists
     */
    public double getDouble(String key) throws NumberFormatException, NullPointerException {
        String sval = findString(key);
        if (sval == null) {
            throw new NullPointerException("No value associated with key '" + key + "'");
        }
        return Double.parseDouble(sval);
    }

    /**
     * Associate a <code>List</code> of objects with the specified
     * key.  The items in the list must support the <code>toString</code>
     * method.  The elements will be comma-
     * separated with the exception that any occurrences of a ',' 
     * within items of the list will be encoded as %2C.
     * @param key the key to be associated with the list.
     * @param list the list to associate to the key.
     */
    public void putList(String key, List list) {
        //serialize the value
        //separate elements with a comma
        StringBuffer value = new StringBuffer();
        // Each element escapes ',' and '%', so ["a,b","c"] is stored as "a%2Cb,c". An empty list
        // is stored as "".
        if (list.size() > 0) {
            boolean first = true;
            Iterator i = list.iterator();
            while (i.hasNext()) {
                if (!first) {
                    value.append(',');
                }
                else {
                    first = false;
                }
                escapeSetAppend(value, i.next().toString(), ",%");
            }
        }
        putImpl(key, value.toString());
    }

    /**
     * Retrieve a <code>List</code> of 
     * <code>String</code> elements from the specified key. This method
     * does not restore the type of the original items in the
     * list.
     * @param key the key associated with the list in the LogEntry.
     * @return the List which has been associated with the given key.
     */
    public List getList(String key) {
        // The key must be present; a missing key ends in NullPointerException at indexOf.
        ArrayList al = new ArrayList();
        String value = findString(key);
        int i, j=0;
        // Splits on every ',', so "a,," gives ["a","",""] and "" gives [""].
        do {
            i = value.indexOf(',', j);
            if (i == -1) {
                i = value.length();
            }
            al.add(descape(value.substring(j, i)));
            j = i+1;
        }
        while (i != value.length());
        return al;
    }

    /**
     * AbstractMap builds get, size and containsKey from this set; the values it returns are in
     * stored, escaped form.
     */
    public Set entrySet() {
        return m_pairs.entrySet();
    }

    public Object remove(Object key) {
        // Copy on write, as in putImpl, so other sharers keep the pair.
        if (m_pairs.refCount > 1) {
            SharedHashMap newpairs
                = (SharedHashMap)m_pairs.clone();
            newpairs.refCount = 1;
            m_pairs.refCount--;
            m_pairs = newpairs;
        }
        return m_pairs.remove(key);
    }

    public void clear() {
        // A shared map is released rather than cleared, so other sharers keep their pairs.
        if (m_pairs.refCount > 1) {
            m_pairs.refCount--;
            m_pairs = new SharedHashMap(4);
        }
        m_pairs.clear();
    }

    public Object put(Object key, Object value) {
        if (key == null || value == null) {
            throw new NullPointerException();
        }
        StringBuffer s = new StringBuffer();
        escapeSetAppend(s, value.toString(), "%");
        return putImpl(key.toString(), s.toString());
    }

    private Object putImpl(String key, String value) {
        if (key == null || value == null) {
            throw new NullPointerException();
        }

        // Keys with spaces are rejected.
        if (key.indexOf(' ') != -1) {
            throw new IllegalArgumentException("Invalid Key: '" + key 
                + "'. Keys must not contain spaces.");
        }
        // Copy on write: this entry takes a private clone and releases one reference to the shared
        // map, so other sharers never see this write.
        if (m_pairs.refCount > 1) {
            SharedHashMap newpairs 
                = (SharedHashMap)m_pairs.clone();
            newpairs.refCount = 1;
            m_pairs.refCount--;
            m_pairs = newpairs;
        }
        return m_pairs.put(key, value);
    }

    /**
     * Example: key "a" with value "1" and key "b" with value "x=y" give "{a=1,b=x%3Dy}".
     */
    public String toString() {
        /*
        The result contains no newlines: the characters
        '=', ',', '%', '[', ']', '{', '}', '\n' and '\r' in keys and
        values are written as %-escapes and decoded again in fromString().

        The resulting format is:
    
          '{' [pairs] '}'

          where pairs are:
            pair [',' pairs]
        
          pair:
            key = value
        */

        StringBuffer pairs = new StringBuffer();

        pairs.append('{');

        // keys appear in lexical order
        List l = new ArrayList(entrySet());
        // Sorting by key makes equal maps produce identical strings whatever their hash order.
        Collections.sort(l, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((String)((Map.Entry)o1).getKey()).compareTo(
                    (String)((Map.Entry)o2).getKey());
            }
        });

        boolean isFirstPair = true;
        Iterator i = l.iterator();
        while (i.hasNext()) {
            if (!isFirstPair) {
                pairs.append(',');
            }
            else {
                isFirstPair = false;
            }

            Map.Entry pair = (Map.Entry)i.next();
            String k = (String)pair.getKey();
            String v = (String)pair.getValue();

            escapeSetAppend(pairs, k, "=,%[]{}\n\r");
            pairs.append('=');
            escapeSetAppend(pairs, v, "=,%[]{}\n\r");
        }

        pairs.append('}');

        return pairs.toString();
    }

    /**
     * Input must start with '{', and "{}" gives an empty entry. A key runs up to '=' and a value
     * runs up to ',' or '}', with %XX decoded in both; text after the closing '}' is ignored.
     * Running out of input before '}' throws LogException.
     */
    public static LogEntry fromString(String s) throws LogException, IOException {
        LogEntry entry = new LogEntry();
        StringReader r = new StringReader(s);

        int c;
        if ((c = r.read()) != '{') {
            throw new LogException("Corrupt log entry: expected "
                + "a '{' character: " + s);
        }

        StringBuffer val = new StringBuffer(200);
        StringBuffer key = new StringBuffer(100);

        while (true) {
            /*
	            '{' [pairs] '}'
		        pairs:
		            pair
		            pair ',' pairs
	            pair:
		            key '=' value
	            key:
	            	string
	    	    value:
	    	    	string
	    	    string:
	    		    any string containing printable characters other than '=', ','
                        with %XX hex escapes decoded
            */

            // parse key
            c = r.read();
            // "{}" is the text form of an empty entry.
            if (c == '}' && entry.isEmpty()) {
                break;
            }
            // key and val keep growing across pairs; the start indexes mark where the current
            // pair's text begins.
            int keyStartIndex = key.length();
            while (c != '=' && c != -1) {
                // decode %XX escapes
                if (c == '%') {
                    key.append(readEscapedChar(r));
                }
                else {
                    // save this key character
                    key.append((char)c);
                }
                c = r.read();
            }

            // parse value
            c = r.read();
            int valStartIndex = val.length();			
            while (c != ',' && c != '}' && c != -1) {
                // decode %XX escapes
                if (c == '%') {
                    val.append(readEscapedChar(r));
                }
                else {
                    // save this value char
                    val.append((char)c);
                }
                c = r.read();
            }

            String currentKey = key.substring(keyStartIndex);
            // The decoded value is already in stored form, so it is stored as it is.
            String currentVal = val.substring(valStartIndex);
            entry.putImpl(currentKey, currentVal);

            if (c == ',') {
                // there is at least one more pair to parse
                continue;
            }
            else if (c == -1) {
                throw new LogException("Corrupt log entry: expected "
                    + "a '}': " + s);
            }
            else {
                // we must be done parsing the entry
                break;
            }
        }
        
        return entry;
    }


    /**
     * Writes each listed character as '%' plus two uppercase hex digits of its low byte, so '='
     * becomes "%3D". All listed characters are ASCII, so no information is lost.
     */
    private static void escapeSetAppend(StringBuffer encoded, String s, String escapeChars) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            if (escapeChars.indexOf(ch) != -1) {
                encoded.append('%');
                encoded.append((char)int2hex((ch >> 4) & 0xf));
                encoded.append((char)int2hex(ch & 0xf));
            }
            else {
                encoded.append(ch);
            }
        }
    }

    private String descape(String s) {
        StringBuffer decoded = new StringBuffer();

        int n = s.length();
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            if (ch == '%') {
                ch = (char)(16*hex2int(s.charAt(i+1)) + hex2int(s.charAt(i+2)));
                i+= 2;
            }
            decoded.append(ch);
        }
        return decoded.toString();
    }

    /**
     * read() returns -1 at end of input, which hex2int rejects, so a truncated escape throws
     * LogException.
     */
    private static char readEscapedChar(Reader r) throws IOException, LogException {
        int c1 = hex2int(r.read());
        int c2 = hex2int(r.read());

        if (c1 >= 0 && c2 >= 0) {
            // we have a valid hex literal
            return (char)(c1*16 + c2);
        }
        else {
            throw new LogException("not a hex digit in % escape string");
        }
    }

    /**
     * Maps 0..15 to '0'..'9' and 'A'..'F'; 11 becomes 'B'.
     */
    private static int int2hex(int c) {
        // hex digit, lookup and return
        if (c < 10) {
            return ('0' + c);
        }
        else {
            return ('A' + c - 10);
        }
    }

    /**
     * Accepts either case; -1 signals a non-hex character or end of input.
     */
    private static int hex2int(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    private String findString(String key) {
        return (String)m_pairs.get(key);
    }

    /**
     * Compares stored, escaped values, so entries sharing one map are always equal; hashCode uses
     * the same map, which keeps the two consistent.
     */
    public boolean equals(Object o) {
        if (o instanceof LogEntry) {
            LogEntry e = (LogEntry)o;
            return e.m_pairs.equals(m_pairs);
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        return m_pairs.hashCode();
    }

    /**
     * Format: the pair count, then key and value for each pair. writeUTF fails with
     * UTFDataFormatException for strings over 65535 encoded bytes.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(m_pairs.size());
        if (m_pairs.size() > 0) {
            Iterator i = m_pairs.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                out.writeUTF((String)entry.getKey());
                out.writeUTF((String)entry.getValue());
            }
        }
    }

    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException 
    {
        // Releasing the old reference lets a remaining sharer write without cloning once it
        // becomes the sole user.
        if (m_pairs != null) {
            m_pairs.refCount--;
            m_pairs = null;
        }

        int n = in.readInt();
        m_pairs = new SharedHashMap(n);
        m_pairs.refCount = 1;
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            m_pairs.put(key, value);
        }
    }

    /*
    Shares a HashMap between LogEntry copies without copying it.
    Whenever there is a copy made of the object, the refcount is 
    incremented, so we know when its not necessary to create another 
    copy of the object.  See LogEntry.putImpl for the clone-copy on write.
    */
    private class SharedHashMap extends HashMap {
        /**
         * HashMap.clone is shallow, which is sufficient because keys and values are immutable
         * Strings. The clone copies refCount, which putImpl resets to 1.
         */
        public int refCount = 1;
        public SharedHashMap(int n) {
            super(n);
            this.refCount = 1;
        }
    }

}

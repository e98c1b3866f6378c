package com.alnovel.leapdrive.earthlink.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to load and save Property List files.
 * <pre>
 * Relationship between Java objects and Property List objects
 * ===========================================================
 * Type in Plist              Java object
 * ---------------------------------------------------------------------
 * Array<T>                   ArrayList<T>
 * Dictionary<String,T>       Map<String,T>
 * Data                       ByteArrayOutputStream
 * Date                       Date
 * (content in UTF8 form)     String
 * Integer                    Any Integer type (see below)
 * Real                       Double
 * Boolean                    Boolean
 * -----------------------------------------------------------------------
 * </pre>
 * Unless you really want to, you don't have to worry about explicitly
 * creating java objects of the right type. All you need to do is wrap the primitive
 * datatypes and Strings within the corresponding Object (For example new Integer(4)).
 * All the other objects are ArrayList's, Maps, or Date's.
 *
 * Integers of any type are saved as long values and loaded as Long.
 */

public class Plist {
    public static final String TAG = "Plist";
    
    /**
     * Loads a Property List XML file from the specified file.
     *
     * @param filename the file to load
     * @return an ArrayList or a Map depending on the contents of the file.  <code>null</code> if
     *         the content was malformed.
     * @throws FileNotFoundException if the specified file does not exist.
     */
    public static Object load(String filename)
    throws FileNotFoundException {
        return load(new File(filename));
    }
    
    /**
     * Loads a Property List XML file from the specified file.
     *
     * @param file the file to load
     * @return an ArrayList or a Map depending on the contents of the file.  <code>null</code> if
     *         the content was malformed.
     * @throws FileNotFoundException if the specified file does not exist.
     */
    public static Object load(File file)
    throws FileNotFoundException {
        return load(new BufferedInputStream(new FileInputStream(file)));
    }
    
    /**
     * Loads a Property List XML file from the specified stream.
     *
     * @param inputStream the stream to load from
     * @return an ArrayList or a Map depending on the contents of the stream.  <code>null</code> if
     *         the content was malformed.
     */
    public static Object load(InputStream inputStream)
    throws FileNotFoundException {
        // Setup xml parser.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        
        // Parse.
        Object result = null;
        // Any parser setup or parse failure is logged and yields null, so callers cannot tell
        // malformed XML from other errors.
        try {
            SAXParser sp = spf.newSAXParser();
            ParseListener parseListener = new ParseListener();
            // The parser calls startDocument first, so a document with no dict or array returns an
            // empty HashMap rather than null.
            sp.parse(inputStream, parseListener);
            result = parseListener.getResult();
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse xml file.", e);
        }
        return result;
    }
    
    /**
     * Saves an XML plist from the specified Map.
     *
     * @param plist the map to save to the file.
     */
    public static void save(Map<String, ?> plist, String file)
    throws IOException {
        save(plist, new File(file));
    }
    
    /**
     * Saves an XML plist from the specified Map.
     *
     * @param plist the map to save to the file.
     */
    public static void save(Map<String, ?> plist, File file)
    throws IOException {
        save(plist, new BufferedOutputStream(new FileOutputStream(file)));
    }
    
    /**
     * Saves an XML plist from the specified Map.
     *
     * @param plist the map to save to the stream.
     */
    public static void save(Map<String, ?> plist, OutputStream outputStream)
    throws IOException {
        // The whole document is built in memory and written in one call; the stream is flushed but
        // left open for the caller.
        StringBuilder builder = createHeader();
        saveMap(plist, builder);
        builder.append("</plist>");
        outputStream.write(builder.toString().getBytes("UTF-8"));
        outputStream.flush();
    }
    
    /**
     * Saves an XML plist from the specified ArrayList.
     *
     * @param plist the list to save to the file.
     */
    public static void save(ArrayList<?> plist, String file)
    throws IOException {
        save(plist, new File(file));
    }
    
    /**
     * Saves an XML plist from the specified ArrayList.
     *
     * @param plist the list to save to the file.
     */
    public static void save(ArrayList<?> plist, File file)
    throws IOException {
        save(plist, new BufferedOutputStream(new FileOutputStream(file)));
    }
    
    /**
     * Saves an XML plist from the specified ArrayList.
     *
     * @param plist the list to save to the stream.
     */
    public static void save(ArrayList<?> plist, OutputStream outputStream)
    throws IOException {
        StringBuilder builder = createHeader();
        saveArray(plist, builder);
        builder.append("</plist>");
        outputStream.write(builder.toString().getBytes("UTF-8"));
        outputStream.flush();
    }
    
    /**
     * Creates the common PList document header.
     */
    protected static StringBuilder createHeader() {
        // The DTD named here is never fetched on load, because ParseListener.resolveEntity returns
        // empty input.
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                 "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
                                 "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n");
    }
    
    /**
     * Saves an XML plist from the specified Map into a StringBuilder.
     * The opening <plist> and closing </plist> MUST be specified elsewhere.
     *
     * @param plist the map to save to the builder.
     */
    protected static void saveMap(Map<String, ?> plist, StringBuilder builder) {
        builder.append("<dict>");
        for (String key : plist.keySet()) {
            builder.append("<key>");
            builder.append(key);
            builder.append("</key>");
            saveItem(plist.get(key), builder);
        }
        builder.append("</dict>");
    }
    
    /**
     * Saves an XML plist from the specified ArrayList into a StringBuilder.
     * The opening <plist> and closing </plist> MUST be specified elsewhere.
     *
     * @param array the list to save to the builder.
     */
    protected static void saveArray(ArrayList<?> array, StringBuilder builder) {
        builder.append("<array>");
        for (Object entry : array) {
            saveItem(entry, builder);
        }
        builder.append("</array>");
    }
    
    /**
     * Writes a single value as the plist element matching its Java type.
     * Values of unsupported types are skipped.
     */
    protected static void saveItem(Object item, StringBuilder builder) {
        // Double is tested before Number so reals keep their fraction; other Number types such as
        // Float are narrowed to long, e.g. 2.5f is written as 2.
        if (item instanceof Map) {
            saveMap((Map) item, builder);
        } else if (item instanceof ArrayList) {
            // Only ArrayList is written as an array; a value of another List type matches no
            // branch and is skipped.
            saveArray((ArrayList) item, builder);
        } else if (item instanceof String) {
            builder.append("<string>");
            builder.append(Utils.replaceXMLReserverdSymbols((String) item));
            builder.append("</string>");
        } else if (item instanceof ByteArrayOutputStream) {
            // Loading decodes this element with Utils.hexStringToBytes, so that encoding and
            // Utils.bytesToHexString must stay paired.
            byte[] data = ((ByteArrayOutputStream) item).toByteArray();
            builder.append("<data>");
            builder.append(Utils.bytesToHexString(data));
            builder.append("</data>");
        } else if (item instanceof Double) {
            builder.append("<real>");
            builder.append(((Double) item).doubleValue());
            builder.append("</real>");
        } else if (item instanceof Number) {
            builder.append("<integer>");
            builder.append(((Number) item).longValue());
            builder.append("</integer>");
        } else if (item instanceof Boolean) {
            // Produces the empty elements <true/> and <false/>, which the parser reads by element
            // name.
            builder.append('<');
            builder.append(((Boolean) item).booleanValue());
            builder.append("/>");
        } else if (item instanceof Date) {
            // Both formats use a GMT calendar, so dates are written in UTC as yyyy-MM-ddTHH:mm:ssZ
            // and milliseconds are dropped.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
            dateFormat.setCalendar(cal);
            timeFormat.setCalendar(cal);
            
            builder.append("<date>");
            builder.append(dateFormat.format((Date) item));
            builder.append('T');
            builder.append(timeFormat.format((Date) item));
            builder.append('Z');
            builder.append("</date>");
        }
    }
    
    /**
     * The parser that decodes files.  The result is stored in this object and retrievable via the
     * getResult() method.  Each parse run starts with startDocument, which resets the state.
     */
    protected static class ParseListener extends DefaultHandler {
        public final static String ARRAY = "array";
        public final static String DICT = "dict";
        public final static String KEY = "key";
        public final static String STRING = "string";
        public final static String INTEGER = "integer";
        public final static String REAL = "real";
        public final static String DATE = "date";
        public final static String DATA = "data";
        public final static String TRUE = "true";
        public final static String FALSE = "false";
        private Object mResult;
        private StringBuffer mCurrentElementValue;
        private String mCurrentKey;
        private Stack mCollectionsStack;
        
        /**
         * Is invoked every time a new document XML stream is being parsed.
         */
        @Override
        public void startDocument()
        throws SAXException {
            // Initialize some state objects.
            mResult = new HashMap<String, Object>();
            // Holds the open dict and array collections; the top entry receives every value parsed
            // next.
            mCollectionsStack = new Stack<Object>();
            mCurrentElementValue = null;
            mCurrentKey = null;
        }
        
        /**
         * Keeps external entities and DTDs from being loaded.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Returning empty input for every external entity keeps the parser from loading the
            // DTD named in the header.
            return new InputSource(new StringReader(""));
        }
        
        /**
         * Returns the result of the current parse.
         *
         * @return the result of the current parse.
         */
        public Object getResult() {
            return mResult;
        }
        
        /**
         * Is invoked when the beginning of an XML element tag is encountered.
         * This method detects the start of a collection item.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
            // Only dict and array open collections; every other element just clears any pending
            // text.
            Object lastCollection = null;
            if (!mCollectionsStack.empty()) {
                lastCollection = mCollectionsStack.peek();
            }
            
            Object newCollection = null;
            if (localName.equals(DICT)) {
                // Dicts load as Hashtable, which rejects null keys, so a value inside a dict
                // without a preceding key throws.
                newCollection = new Hashtable<String, Object>();
                mCollectionsStack.push(newCollection);
            } else if (localName.equals(ARRAY)) {
                newCollection = new ArrayList<Object>();
                mCollectionsStack.push(newCollection);
            }
            
            // A nested collection goes into the parent dict under the pending key, or is appended
            // to the parent array when no key is pending.
            if (lastCollection != null && newCollection != null) {
                if (mCurrentKey != null) {
                    ((Map) lastCollection).put(mCurrentKey, newCollection);
                    mCurrentKey = null;
                } else {
                    ((ArrayList) lastCollection).add(newCollection);
                }
            } else if (lastCollection == null && newCollection != null) {
                // The outermost collection replaces the empty map set by startDocument as the
                // result.
                mResult = newCollection;
            }
            
            // Clears text seen before this tag so whitespace between elements does not prefix the
            // next value.
            mCurrentElementValue = null;
        }
        
        /**
         * Is invoked every time a PList element tag content is being passed to the parser.
         * This method is responsible for saving up the current literal value.
         *
         * @param chars  the source character array (data will only be valid during this method's call)
         * @param start  the start of the 'real' data
         * @param length is the length of the valid data within the 'chars' array
         */
        @Override
        public void characters(char[] chars, int start, int length)
        throws SAXException {
            // SAX may deliver one text node in several chunks, so text is accumulated until the
            // end tag.
            if (mCurrentElementValue == null) {
                mCurrentElementValue = new StringBuffer();
            }
            mCurrentElementValue.append(chars, start, length);
        }
        
        /**
         * Is invoked every time an XML element end tag is encountered.
         * This is where a literal value is evaluated.  The value is
         * then added to the corresponding collection.
         *
         * @param uri       the URI of the namespace for the element (if any)
         * @param localName the 'real' name of the element not prefixed with the namespace URI
         * @param qName     the qualified name of the element
         */
        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {
            // Closing a collection only pops it; it was linked to its parent when it was opened.
            if (localName.equals(DICT) || localName.equals(ARRAY)) {
                mCollectionsStack.pop();
            } else if (localName.equals(KEY)) {
                // Keys are trimmed, while string values below keep their whitespace.
                mCurrentKey = mCurrentElementValue.toString().trim();
            } else if (localName.equals(TRUE) || localName.equals(FALSE)) {
                Object currentCollection = mCollectionsStack.peek();
                // The element name is the value, so <true/> loads as true.
                boolean bval = (Boolean.parseBoolean(localName));
                if (currentCollection instanceof Map) {
                    ((Map) currentCollection).put(mCurrentKey, bval);
                } else {
                    ((ArrayList) currentCollection).add(bval);
                }
                // Each stored value consumes the pending key, so every dict value needs its own
                // key element.
                mCurrentKey = null;
            } else if (localName.equals(STRING)) {
                Object currentCollection = mCollectionsStack.peek();
                String value = "";
                if (mCurrentElementValue != null) {
                    // An empty <string/> delivers no characters and so loads as "".
                    value = Utils.putBackXMLReserverdSymbols(mCurrentElementValue.toString());
                }
                if (currentCollection instanceof Map) {
                    ((Map) currentCollection).put(mCurrentKey, value);
                } else {
                    ((ArrayList) currentCollection).add(value);
                }
                mCurrentKey = null;
            } else if (localName.equals(INTEGER)) {
                Object currentCollection = mCollectionsStack.peek();
                // Parsed as BigInteger and narrowed to the low 64 bits, e.g. 18446744073709551617
                // loads as 1.
                BigInteger iVal = new BigInteger(mCurrentElementValue.toString());
                if (currentCollection instanceof Map) {
                    ((Map) currentCollection).put(mCurrentKey, iVal.longValue());
                } else {
                    ((ArrayList) currentCollection).add(iVal.longValue());
                }
                mCurrentKey = null;
            } else if (localName.equals(REAL)) {
                Object currentCollection = mCollectionsStack.peek();
                if (currentCollection instanceof Map) {
                    ((Map) currentCollection).put(mCurrentKey, Double.valueOf(mCurrentElementValue.toString()));
                } else {
                    ((ArrayList) currentCollection).add(Double.valueOf(mCurrentElementValue.toString()));
                }
                mCurrentKey = null;
            } else if (localName.equals(DATE)) {
                Object currentCollection = mCollectionsStack.peek();
                String beforeParsing = mCurrentElementValue.toString().trim();
                // Drops the trailing Z and splits at T, turning yyyy-MM-ddTHH:mm:ssZ into
                // yyyy-MM-dd HH:mm:ss.
                String[] parts = beforeParsing.substring(0, beforeParsing.length() - 1).split("T");
                String parsable = parts[0] + " " + parts[1];
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsed as GMT to match the UTC form written by saveItem.
                Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
                formatter.setCalendar(cal);
                try {
                    Date date = formatter.parse(parsable);
                    if (currentCollection instanceof Map) {
                        ((Map) currentCollection).put(mCurrentKey, date);
                    } else {
                        ((ArrayList) currentCollection).add(date);
                    }
                    mCurrentKey = null;
                } catch (ParseException e) {
                    // A malformed date aborts the whole parse, and load then returns null.
                    throw new SAXException(e);
                }
            } else if (localName.equals(DATA)) {
                Object currentCollection = mCollectionsStack.peek();
                String beforeParsing = mCurrentElementValue.toString().trim();
                if (currentCollection instanceof Map) {
                    ((Map) currentCollection).put(mCurrentKey, Utils.hexStringToBytes(beforeParsing));
                } else {
                    ((ArrayList) currentCollection).add(Utils.hexStringToBytes(beforeParsing));
                }
                mCurrentKey = null;
            }
            // Reset after every end tag so the next element starts with no text.
            mCurrentElementValue = null;
        }
    }
}

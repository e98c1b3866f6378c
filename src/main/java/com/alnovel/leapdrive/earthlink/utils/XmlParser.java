/*
 * Builds nested maps from an XML stream through SAX callbacks. Each element becomes an entry in
 * its parent's map, keyed by its local name, holding a child map, or holding a string if trimmed
 * text is found at its end tag. Sibling elements that share a name are gathered into an ArrayList
 * in document order. The callbacks share a stack of open element names and walk from the root map
 * along it to reach the current parent. The map created when an OperationResult element first
 * appears under a parent is also kept for getOperationResult.
 */
package com.alnovel.leapdrive.earthlink.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler {
    
    public static final String TAG = "XmlParser";
    
    //The resulting hashMap
    private Map<String, Object> mResult;
    private StringBuffer        mCurrentElementValue;
    
    //names of the currently open elements, to save the value in the correct element
    private Stack<String> mOpenElements;
    
    private Map<String, Object> mOperationResult;
    
    /**
     * This object is the handler, so parse state lives in its fields and one instance serves one
     * parse at a time; returns null if parsing throws.
     */
    public Map<String, Object> parse(InputStream input) {
        // Setup XML parser.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        
        // Parse.
        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(input, this);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse xml file.", e);
            mResult = null;
        }
        
        return mResult;
    }
    
    public Map<String, Object> getResult() {
        return mResult;
    }
    
    public Map<String, Object> getOperationResult() {
        return mOperationResult;
    }
    
    @Override
    public void startDocument()
    throws SAXException {
        // Initialize some state objects.
        mResult = new HashMap<String, Object>();
        mOpenElements = new Stack<String>();
        mCurrentElementValue = null;
        mOperationResult = null;
    }
    
    // Keeps external entities and DTDs from being loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException {
        Map<String, Object> currentObject = mResult;
        
        // Stack iterates bottom first, so this walks from the root outward. Where an entry is a
        // list, its last item belongs to the most recently opened element of that name.
        for (String elementName : mOpenElements) {
            if (currentObject.get(elementName) instanceof Map) {
                currentObject = (Map<String, Object>) currentObject.get(elementName);
            } else {
                ArrayList<Object> array = (ArrayList<Object>) currentObject.get(elementName);
                currentObject = (Map<String, Object>) array.get(array.size() - 1);
            }
        }
        
        if (currentObject.containsKey(localName) == false) {
            Map<String, Object> child = new HashMap<String, Object>();
            currentObject.put(localName, child);
            
            // The stored map is the same object that child elements fill in later.
            if (localName.compareTo("OperationResult") == 0) mOperationResult = (Map<String, Object>) currentObject.get(localName);
        } else {
            // Repeated element: turn the entry (a map, or the first one's text) into a list
            if (!(currentObject.get(localName) instanceof ArrayList)) {
                ArrayList<Object> arr = new ArrayList<Object>();
                arr.add(currentObject.get(localName));
                currentObject.put(localName, arr);
            }
            // For example, a second <i> under <r> turns r's {i: {}} into {i: [{}, {}]}.
            Map<String, Object> child = new HashMap<String, Object>();
            ((ArrayList<Object>) currentObject.get(localName)).add(child);
        }
        
        mOpenElements.push(localName);
    }
    
    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
        if (mCurrentElementValue == null) {
            mCurrentElementValue = new StringBuffer();
        }
        
        mCurrentElementValue.append(ch, start, length);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Object currentObject = mResult;
        
        // The element is popped before the walk so that the walk stops at its parent, which holds
        // this element's entry.
        mOpenElements.pop();
        if (mCurrentElementValue == null) return;
        
        String stringValue = mCurrentElementValue.toString().trim();
        // Whitespace-only text returns early without clearing the buffer, so it is joined to the
        // next element's text and removed there by trim.
        if (stringValue.length() == 0) return;
        
        for (String elementName : mOpenElements) {
            if (((Map<String, Object>) currentObject).get(elementName) instanceof Map) {
                currentObject = ((Map<String, Object>) currentObject).get(elementName);
            } else {
                ArrayList<Object> array = (ArrayList<Object>) ((Map<String, Object>) currentObject).get(elementName);
                currentObject = array.get(array.size() - 1);
            }
        }
        
        if (currentObject instanceof Map) {
            // The last list item is the empty map added in startElement, and it is replaced by the
            // text. For example, <n>1</n><n>2</n> ends as n: ["1", "2"].
            if (((Map<String, Object>) currentObject).get(localName) != null && ((Map<String, Object>) currentObject).get(localName) instanceof ArrayList<?>) {
                ArrayList<String> array = (ArrayList<String>) ((Map<String, Object>) currentObject).get(localName);
                array.remove(array.size() - 1);
                array.add(stringValue);
            } else {
                ((Map<String, Object>) currentObject).put(localName, stringValue);
            }
        } else {
            ((ArrayList<Object>) currentObject).add(stringValue);
        }
        
        mCurrentElementValue = null;
        return;
    }
}

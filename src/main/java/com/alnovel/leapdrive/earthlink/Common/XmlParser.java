/*
 * Builds a tree of nested HashMaps from an XML stream, acting as its own SAX handler so the
 * callbacks fill the fields that parse then returns. startDocument resets the state. startElement
 * walks the stack of open element names from the root to the parent map and adds an empty map for
 * the new element, turning a repeated sibling name into an ArrayList. characters buffers text, and
 * endElement replaces the element's empty map, or the last list entry, with its trimmed text; for
 * example <a><b>1</b><b>2</b></a> yields {a={b=[1, 2]}}.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler
{
    public static final String TAG = "XmlParser";

    /**
     * Root of the tree, keyed by local names, so namespace prefixes are dropped.
     */
    private Map<String, Object> mResult;
    private Map<String, Object> mOperationResult;
    /**
     * Local names of the elements currently open, root first; iterating a Stack runs bottom to
     * top, which is the path from mResult down to the current parent.
     */
    private Stack<String> mRecursionArray;
    /**
     * Text gathered since the last value was stored; null means none has arrived.
     */
    private StringBuffer mCurrentElementValue;

    /**
     * Returns the tree, or null when the parser cannot be created or parsing fails, since mResult
     * is cleared in that case.
     */
    public Map<String, Object> parse(InputStream ins)
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // Do not resolve external entities; ignore parsers that don't know these features.
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            Log.w(TAG, "Unable to disable external entities.", e);
        }
        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(ins, this);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse xml file.", e);
            mResult = null;
        }

        return mResult;
    }

    public Map<String, Object> getResult()
    {
        return mResult;
    }

    /**
     * The map most recently created for an element named OperationResult during the last parse, or
     * null if none appeared.
     */
    public Map<String, Object> getOperationResult()
    {
        return mOperationResult;
    }

    @Override
    public void startDocument() throws SAXException
    {
        mResult = new HashMap<String, Object>();
        mRecursionArray = new Stack<String>();
        mCurrentElementValue = null;
        mOperationResult = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        Map<String,Object> insertionPoint = mResult;

        for (String recursionNode : mRecursionArray)
        {
            if (insertionPoint.get(recursionNode) instanceof Map) {
                insertionPoint = (Map<String,Object>)insertionPoint.get(recursionNode);
            } else {
                // A repeated ancestor is stored as a list, so the descent follows its last entry,
                // the map for the occurrence still open.
                ArrayList<Object> array = (ArrayList<Object>)insertionPoint.get(recursionNode);
                insertionPoint = (Map<String,Object>)array.get(array.size() - 1);
            }
        }

        // If the current key hasn't been found, insert a new map for it
        if (!insertionPoint.containsKey(localName))
        {
            HashMap<String, Object> newMap = new HashMap<String, Object>();
            insertionPoint.put(localName, newMap);

            // Only a newly created key sets mOperationResult; a second OperationResult under the
            // same parent takes the list branch and leaves the field on the first one.
            if (localName.compareTo("OperationResult") == 0) {
                mOperationResult = (Map<String,Object>)insertionPoint.get(localName);
            }
        }
        else {
            // If the element is already in the mResult structure, and the current value
            // isn't a list, create a list and put the current value into it.
            if (!(insertionPoint.get(localName) instanceof ArrayList)) {
                // On the first repeat of a name, the existing value, a map or the earlier
                // sibling's string, becomes the list's first entry, so order follows the document.
                ArrayList<Object> newList = new ArrayList<Object>();
                newList.add(insertionPoint.get(localName));
                insertionPoint.put(localName, newList);
            }
            // Insert a new map at the end of the list.
            HashMap<String, Object> newMap = new HashMap<String, Object>();
            ((ArrayList<Object>)insertionPoint.get(localName)).add(newMap);
        }

        // Pushed after insertion so later children and endElement see this element on the path.
        mRecursionArray.push(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mCurrentElementValue == null) {
            mCurrentElementValue = new StringBuffer();
        }
        mCurrentElementValue.append(ch, start, length);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        Object insertionPoint = mResult;
        // Popping first leaves only the ancestors on the stack, so the walk below stops at the map
        // that holds this element's key.
        mRecursionArray.pop();

        if (mCurrentElementValue != null) {
            String value = mCurrentElementValue.toString().trim();
            if (value.length() == 0) {
                // mCurrentElementValue isn't null, but if all its characters were whitespace, we're done.
                return;
            }

            // Navigate down to where the current element value should go.
            for (String recursionNode : mRecursionArray)
            {
                if (((Map<String,Object>)insertionPoint).get(recursionNode) instanceof Map) {
                    insertionPoint = ((Map<String,Object>)insertionPoint).get(recursionNode);
                } else {
                    ArrayList<Object> array = (ArrayList<Object>)((Map<String,Object>)insertionPoint).get(recursionNode);
                    insertionPoint = array.get(array.size() - 1);
                }
            }

            // For lists, we created an empty map at the end.
            // Since we now have a value for it, replace the empty map with the value.
            if (insertionPoint instanceof Map)
            {
                // A map or string under this key means a single occurrence, so the text simply
                // overwrites it.
                if (((Map<String,Object>)insertionPoint).get(localName) == null ||
                    !(((Map<String,Object>)insertionPoint).get(localName) instanceof ArrayList)) {
                    ((Map<String,Object>)insertionPoint).put(localName, value);
                }
                else {
                    ArrayList<Object> array = (ArrayList<Object>)((Map<String,Object>)insertionPoint).get(localName);
                    // The last entry is the empty map startElement added for this occurrence;
                    // swapping in the text keeps the order, as ["1", {}] becoming ["1", "2"].
                    array.remove(array.size() - 1);
                    array.add(value);
                }
            }
            else {
                ((ArrayList<Object>)insertionPoint).add(value);
            }

            // Clearing the buffer keeps this text from being prefixed to the next element's value.
            mCurrentElementValue = null;
        }
    }
}

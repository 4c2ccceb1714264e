/*
 * Turns a fixed-length record into XML, using field definitions read from an XML layout file. The
 * parsed layout is cached per file name in a static map shared by every instance, so each file is
 * normally parsed once. transform takes the first element under the layout root and hands its
 * children to transformFields. That method cuts each field out of inputBytes by start position and
 * length, or uses a constant, and transform then wraps the tags in a doc element led by the
 * TQ-FUNCTION tag.
 */
package MelvaRo.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transform a byte[] containing fixed length data into an XML stream, using the field layout
 * described by the inputxml configuration file.
 * 
 * @see MelvaRo.Utils
 *
 */
public class TransformFixedLengthToXML {

    static final Logger logger = Logger.getLogger(TransformFixedLengthToXML.class);

    byte[] inputBytes = null;
    String transaction = null;

    String inputXmlFile = null;
    /**
     * On a cache miss, two threads may both parse the same file; the later put simply replaces the
     * earlier document.
     */
    static Map<String, Document> docs = new ConcurrentHashMap<String, Document>();

    public TransformFixedLengthToXML(byte[] inputBytes, String transaction, String inputXmlFile) {
        this.inputBytes = inputBytes;
        this.transaction = transaction;
        this.inputXmlFile = inputXmlFile;
    }

    public byte[] transform(String function) throws Exception {
        long ta = System.currentTimeMillis();

        StringBuffer transformOut = new StringBuffer("");
        StringBuffer fieldOutput = new StringBuffer("");
        int occurs = 1;
        int level = 0;
        int tableLen = 0;
        int pos = 0;

        // Parse each inputXml file once and keep it cached by its name
        Document doc = docs.get(inputXmlFile);
        if (doc == null) {
            doc = XmlUtils.getDocument(inputXmlFile);
            docs.put(inputXmlFile, doc);
        }

        long tc = System.currentTimeMillis();
        logger.debug("Time to Parse " + inputXmlFile + " = " + (tc - ta));

        // The first element under the root holds the input field definitions
        Node docRoot = doc.getFirstChild();
        Node inputConversion = XmlUtils.getFirstElementChildNode(docRoot);
        NodeList list = inputConversion.getChildNodes();

        long t1 = System.currentTimeMillis();
        logger.debug("Time to Transform 1 = " + (t1 - tc));

        // Called with one occurrence, level 0 and table length 0, so no D wrapper is written and
        // each field's offset is just its start position minus one.
        pos = transformFields(list, fieldOutput, pos, occurs, level, tableLen);
        long t2 = System.currentTimeMillis();
        logger.debug("Time to Transform 2 = " + (t2 - t1));

        // build return object from string buffer
        transformOut.append("<?xml version='1.0'?><doc>");
        transformOut.append(XmlUtils.createTag("TQ-FUNCTION", function));
        transformOut.append(fieldOutput.toString());
        transformOut.append("</doc>");
        long tb = System.currentTimeMillis();
        byte[] temp = transformOut.toString().getBytes();
        logger.debug("Time to Transform 3 = " + (tb - t2) + "," + (tb - ta));
        return temp;
    }

    /**
     * Each field element is read by position: its first four element children give the tag name,
     * the 1-based start position, the length and the type, and a fifth gives a constant when start
     * and length are both 0. The returned value is pos, which this method never changes.
     */
    private int transformFields(NodeList list, StringBuffer out, int offset, int occurs,
        int level, int tableLen) throws Exception {
        int length = 0;
        int startpos = 0;
        String fldType = null;
        String tagName = null;
        String fldConstant = null;
        int pos = 0;
        long t1 = System.currentTimeMillis();
        for (int occurCnt = 0; occurCnt < occurs; occurCnt++) {
            if (level > 0) {
                out.append("<D" + level + ">");
            }

            for (int i = 0; i < list.getLength(); i++) {
                Node current = list.item(i);
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    Node thisNode = XmlUtils.getFirstElementChildNode(current);
                    long ta = System.currentTimeMillis();
                    // Each definition element's first child is read as its text, so an empty
                    // element makes getFirstChild return null and the call throws.
                    tagName = thisNode.getFirstChild().getNodeValue();
                    thisNode = XmlUtils.getNextElementNode(thisNode);
                    startpos = Integer.parseInt(thisNode.getFirstChild().getNodeValue());
                    thisNode = XmlUtils.getNextElementNode(thisNode);
                    length = Integer.parseInt(thisNode.getFirstChild().getNodeValue());
                    thisNode = XmlUtils.getNextElementNode(thisNode);
                    fldType = thisNode.getFirstChild().getNodeValue();
                    fldConstant = null;
                    // Is there a constant instead of field type/length
                    if (((startpos == 0)) && ((length == 0))) {
                        thisNode = XmlUtils.getNextElementNode(thisNode);
                        fldConstant = thisNode.getFirstChild().getNodeValue();
                    }

                    // Nested tables not supported yet
                    if (!fldType.equals("table")) {
                        String tagValue = null;
                        int currentOffset = 0;
                        if (fldConstant == null) {
                            // Start positions are 1-based: with offset 0, occurrence 2, table
                            // length 50 and start 5, the field begins at byte 0+100+5-1=104.
                            currentOffset = offset + (occurCnt * tableLen) + startpos - 1;
                            tagValue =
                                checkFormat(
                                    getValueFromBytes(inputBytes, currentOffset, length),
                                    fldType,
                                    length);
                        } else {
                            tagValue = fldConstant;
                        }
                        if (tagValue != null) {
                            out.append(XmlUtils.createTag(tagName, tagValue));
                            long tb = System.currentTimeMillis();
                        }
                    }
                }
            }
            if (level > 0) {
                out.append("</D" + level + ">");
            }
        }
        return pos;
    }

    /** Get a value from a byte array at a given position with length. */
    private String getValueFromBytes(byte[] input, int offset, int length) {
        // arraycopy throws if offset plus length runs past the input, and the bytes are decoded
        // with the platform default charset.
        byte[] fldValue = new byte[length];
        System.arraycopy(input, offset, fldValue, 0, length);

        return new String(fldValue);
    }

    /** Check format types go here eg. zoned, packed, date ccyymmdd etc. */
    private String checkFormat(String input, String type, int len) {
        String outString = input;
        if (type.equals("zoned")) {
            // A zoned field of length 6 holding 000123 becomes 123; text that is not an integer
            // throws NumberFormatException.
            outString = FixedLengthConversion.removeLeadingZeros(input, len);
        }
        return outString;
    }

}

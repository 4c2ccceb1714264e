package MelvaRo.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transform a byte[] containing XML data into a fixed length stream specified by the transform
 * configuration file. In order to successfully build the output correctly, make sure that the paths
 * specified in the transform file match the tag names in the input Xml document.
 * 
 * @see MelvaRo.Utils
 *
 */
public class TransformXMLToFixedLength {
    byte[] inputXML = null;
    String transformFile = null;
    Document transformDoc = null;

    public TransformXMLToFixedLength(byte[] inputXML, String transformFile) {
        this.inputXML = inputXML;
        this.transformFile = transformFile;
    }

    /**
     * The output definitions are the second element under the transform root. Fields are
     * concatenated with no separators and encoded in the platform charset.
     */
    public byte[] transform() throws Exception {
        StringBuffer transformOut = new StringBuffer("");
        StringBuffer fieldOutput = new StringBuffer("");

        Document inputDocument = XmlUtils.getDocument(inputXML);

        // Load the transform file; the output definitions are the second element under the root
        transformDoc = XmlUtils.getDocument(transformFile);
        Node docRoot = transformDoc.getFirstChild();
        Node outputConversion = XmlUtils.getNextElementNode(XmlUtils.getFirstElementChildNode(docRoot));
        NodeList list = outputConversion.getChildNodes();
        transformFields(list, fieldOutput, inputDocument);
        transformOut.append(fieldOutput);

        return transformOut.toString().getBytes();
    }

    /**
     * Each definition gives, in order, the path, the length and the type. "zoned" pads on the left
     * with zeros and never truncates ("42", 5 gives "00042"). Any other type pads on the right
     * with spaces and truncates ("AB", 4 gives "AB  ").
     */
    private int transformFields(NodeList list, StringBuffer out, Document doc) throws Exception {
        int fldLen = 0;
        String fldType = null;
        String xPath = null;

        for (int i = 0; i < list.getLength(); i++) {
            Node current = list.item(i);
            if (current.getNodeType() == Node.ELEMENT_NODE) {
                Node thisNode = XmlUtils.getFirstElementChildNode(current);
                xPath = thisNode.getFirstChild().getNodeValue();
                thisNode = XmlUtils.getNextElementNode(thisNode);
                fldLen = Integer.parseInt(thisNode.getFirstChild().getNodeValue());
                thisNode = XmlUtils.getNextElementNode(thisNode);
                fldType = thisNode.getFirstChild().getNodeValue().trim();

                // Nested tables not supported yet
                if (fldType.equals("zoned")) {
                    out.append(FixedLengthConversion.paddWithZeros(XmlUtils.getNodeText(doc, xPath), fldLen));
                } else {
                    out.append(FixedLengthConversion.fillString(XmlUtils.getNodeText(doc, xPath), fldLen, " "));
                }
            }
        }
        return 0;
    }
}

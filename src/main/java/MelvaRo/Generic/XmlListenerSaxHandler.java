/*
 * Maps the elements of one transaction message onto a GenSAXTransaction while SAX parses it. Text
 * collects in content, which each start tag clears, and is copied out at the matching end tag.
 * Everything inside DATA is rebuilt as XML text in dataSb instead, and dataDepth counts nested
 * DATA elements.
 */
package MelvaRo.Generic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of GenSAXTransaction: fills the transaction's source (SRC), destination (DST),
 * transactionType (TPE), transactionNumber (SEQ) and data (the inner XML of DATA).
 */
public class XmlListenerSaxHandler extends DefaultHandler {

    GenSAXTransaction transaction = null;
    StringBuffer content = new StringBuffer();
    StringBuffer dataSb = new StringBuffer();
    int dataDepth = 0;

    public XmlListenerSaxHandler(GenSAXTransaction transaction) {
        this.transaction = transaction;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (dataDepth > 0) {
            dataSb.append("<" + qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                dataSb.append(" " + attributes.getQName(i) + "=\"" + escape(attributes.getValue(i)) + "\"");
            }
            dataSb.append(">");
        }
        // The outer DATA tags are left out: at its start dataDepth is still 0, so nothing is
        // appended, and then the buffer is cleared. For <DATA><A x="1">b&amp;c</A></DATA>, data
        // becomes <A x="1">b&amp;c</A>.
        if (qName.equals("DATA") && dataDepth++ == 0) {
            dataSb.setLength(0);
        }
        content.setLength(0);
    }

    public void characters(char[] ch, int start, int length) {
        content.append(ch, start, length);
        if (dataDepth > 0) {
            dataSb.append(escape(new String(ch, start, length)));
        }
    }

    public void endElement(String uri, String localName, String qName) {
        // A nested DATA end brings the count to 1, not 0, so it falls through and is written back
        // as a closing tag; SRC and the other header tags inside DATA never set the transaction's
        // fields.
        if (qName.equals("DATA") && --dataDepth == 0) {
            transaction.data = dataSb.toString();
        } else if (dataDepth > 0) {
            dataSb.append("</" + qName + ">");
        } else if (qName.equals("SRC")) {
            transaction.source = content.toString().trim();
        } else if (qName.equals("DST")) {
            transaction.destination = content.toString().trim();
        } else if (qName.equals("TPE")) {
            transaction.transactionType = content.toString().trim();
        } else if (qName.equals("SEQ")) {
            transaction.transactionNumber = content.toString().trim();
        }
    }

    static String escape(String s) {
        // The ampersand is replaced first so that the entities added after it are not escaped
        // again; the parser hands over decoded text, and this turns it back into valid markup.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Replacement for mhg.dataMapper.definition.ElementMap of the maker's mhg.dataMapper library
 * (not to be had), written from its callers: the elements of one map file (see
 * DataDefinitionLoader), read from a fixed-length record (padding stripped) or from XML (the
 * first element of each tag, anywhere in the document) into a DataStore.
 */
package mhg.dataMapper.definition;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import mhg.dataMapper.data.DataStore;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ElementMap {

	public static class Element {
		public final String name, tag;
		public final int start, length;
		public final char pad;
		public final boolean right;

		Element(String name, String tag, int start, int length, char pad, boolean right) {
			this.name = name;
			this.tag = tag;
			this.start = start;
			this.length = length;
			this.pad = pad;
			this.right = right;
		}
	}

	public final List<Element> elements = new ArrayList<Element>();

	public DataStore readFromFixedLength(Reader reader) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = reader.read()) != -1;)
			sb.append((char) c);
		DataStore store = new DataStore(this);
		for (Element e : elements) {
			if (e.start < 0 || e.start >= sb.length())
				continue;
			String value = sb.substring(e.start, Math.min(e.start + e.length, sb.length()));
			int from = 0, to = value.length();
			if (e.right)
				while (from < to && value.charAt(from) == e.pad)
					from++;
			else
				while (to > from && value.charAt(to - 1) == e.pad)
					to--;
			store.addContainedDataElement(e.name, value.substring(from, to));
		}
		return store;
	}

	public DataStore readFromXml(Reader reader) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
		DataStore store = new DataStore(this);
		for (Element e : elements) {
			NodeList found = e.tag.isEmpty() ? null : doc.getElementsByTagName(e.tag);
			if (found != null && found.getLength() > 0)
				store.addContainedDataElement(e.name, found.item(0).getTextContent());
		}
		return store;
	}
}

/*
 * Replacement for mhg.dataMapper.definition.DataDefinitionLoader of the maker's mhg.dataMapper
 * library (not to be had), written from its callers (Medikredit.SingleLine.MkTransaction,
 * Medipos.MediposTransaction). loadMapping reads a map file of this project's own plain format:
 *   <map><element name="MEMB" start="26" length="19" pad=" " align="left" tag="MEMBER"/>...</map>
 * start/length place the element in the fixed-length record (left out: not in the record),
 * pad (default space) and align (left = padded on the right, the default; right = padded on the
 * left) say how it is padded there, tag names it in the XML (left out: not in the XML).
 */
package mhg.dataMapper.definition;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataDefinitionLoader {

	public ElementMap loadMapping(Reader reader) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(reader)).getElementsByTagName("element");
		ElementMap map = new ElementMap();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String pad = e.getAttribute("pad");
			map.elements.add(new ElementMap.Element(e.getAttribute("name"), e.getAttribute("tag"),
					e.hasAttribute("start") ? Integer.parseInt(e.getAttribute("start")) : -1,
					e.hasAttribute("length") ? Integer.parseInt(e.getAttribute("length")) : 0,
					pad.isEmpty() ? ' ' : pad.charAt(0), e.getAttribute("align").equals("right")));
		}
		return map;
	}
}

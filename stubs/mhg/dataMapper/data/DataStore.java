/*
 * Replacement for mhg.dataMapper.data.DataStore of the maker's mhg.dataMapper library (not to be
 * had), written from its callers: the values read through an ElementMap, by element name, written
 * out as flat XML (<tag>value</tag> in map order, no root element: the callers wrap it) or as the
 * map's fixed-length record (each element padded to its length, gaps as spaces).
 */
package mhg.dataMapper.data;

import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mhg.dataMapper.definition.ElementMap;

public class DataStore {

	private final ElementMap map;
	private final Map<String, String> values = new HashMap<String, String>();

	public DataStore(ElementMap map) {
		this.map = map;
	}

	/** Sets an element of the map; throws for a name the map doesn't know. */
	public void addDataElementIteratively(String name, String value) throws Exception {
		for (ElementMap.Element e : map.elements)
			if (e.name.equals(name)) {
				values.put(name, value);
				return;
			}
		throw new Exception("Element " + name + " is not in the map");
	}

	/** Sets or replaces a value; one the map doesn't know is kept but not written. */
	public void addContainedDataElement(String name, String value) {
		values.put(name, value);
	}

	public String getDataElementValue(String name) {
		return values.get(name);
	}

	public void writeToXml(Writer writer) throws Exception {
		for (ElementMap.Element e : map.elements) {
			String value = values.get(e.name);
			if (e.tag.isEmpty() || value == null)
				continue;
			value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			writer.write("<" + e.tag + ">" + value + "</" + e.tag + ">");
		}
	}

	public void writeToFixedLength(Writer writer) throws Exception {
		int size = 0;
		for (ElementMap.Element e : map.elements)
			size = Math.max(size, e.start + e.length);
		char[] record = new char[size];
		Arrays.fill(record, ' ');
		for (ElementMap.Element e : map.elements) {
			if (e.start < 0)
				continue;
			String value = values.get(e.name) == null ? "" : values.get(e.name);
			if (value.length() > e.length)
				value = value.substring(0, e.length);
			char[] field = new char[e.length];
			Arrays.fill(field, e.pad);
			value.getChars(0, value.length(), field, e.right ? e.length - value.length() : 0);
			System.arraycopy(field, 0, record, e.start, e.length);
		}
		writer.write(record);
	}
}

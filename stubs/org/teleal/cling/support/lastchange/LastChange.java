/* Stand-in for Cling: a parsed LastChange event, its values by instance. */
package org.teleal.cling.support.lastchange;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LastChange {
	private final Map<Integer, List<EventedValue>> instances = new HashMap<Integer, List<EventedValue>>();

	/**
	 * Cling hands the XML to the parser; this stub parses it itself and gives the parser only each
	 * element's name and val attribute.
	 */
	public LastChange(LastChangeParser parser, String xml) throws Exception {
		NodeList ids = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("InstanceID");
		for (int i = 0; i < ids.getLength(); i++) {
			Element id = (Element) ids.item(i);
			List<EventedValue> values = new ArrayList<EventedValue>();
			for (Node n = id.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					EventedValue v = parser.createValue(((Element) n).getTagName(), ((Element) n).getAttribute("val"));
					if (v != null)
						values.add(v);
				}
			}
			instances.put(Integer.valueOf(id.getAttribute("val")), values);
		}
	}

	public <EV extends EventedValue> EV getEventedValue(int instanceID, Class<EV> type) {
		List<EventedValue> values = instances.get(instanceID);
		if (values != null)
			for (EventedValue v : values)
				if (type.isInstance(v))
					return type.cast(v);
		return null;
	}
}

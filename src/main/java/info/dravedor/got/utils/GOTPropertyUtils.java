package info.dravedor.got.utils;

import org.dom4j.Element;

/**
 * Reads a dictionary element's settings, each a child &lt;Property name="…"&gt;value&lt;/Property&gt;.
 */
public abstract class GOTPropertyUtils {

	/**
	 * The trimmed value of the named Property, null when the element has none.
	 */
	public static String getPropertyValue(Element element, String name) {
		Element property = getProperty(element, name);
		// An empty Property yields an empty string, not null.
		return property == null ? null : property.getTextTrim();
	}

	/**
	 * An attribute of the named Property, null when the element has no such Property or attribute.
	 */
	public static String getPropertyAttributeValue(Element element, String name, String attribute) {
		Element property = getProperty(element, name);
		return property == null ? null : property.attributeValue(attribute);
	}

	private static Element getProperty(Element element, String name) {
		// Direct Property children only; the first with a matching name wins.
		for (Object child : element.elements("Property")) {
			Element property = (Element) child;
			// Calling equals on the argument skips Property elements that lack a name attribute.
			if (name.equals(property.attributeValue("name"))) {
				return property;
			}
		}
		return null;
	}
}

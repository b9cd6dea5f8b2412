/*
 * Builds `ef:metadata` XML element strings that carry an "add" or "clear" action for a key and
 * attribute. Key and attribute are always encoded as XML attribute values. The value is encoded as
 * XML content unless the caller turns that off.
 */
package com.ef.metadata;

import org.owasp.encoder.Encode;

public class Metadata {
	/**
	 * Escapes the value by default, so text such as "a<b" is emitted as "a&lt;b".
	 */
	public static final String add(final String key, final String attribute, final String value) {
		return add(key, attribute, value, true);
	}
	
	public static final String add(final String key, final String attribute, final String value, final boolean escapeValue) {
		return action("add", key, attribute, value, escapeValue);
	}
	
	public static final String clear(final String key, final String attribute) {
		// A clear always sends an empty body, so there is nothing to escape.
		return action("clear", key, attribute, "", false);
	}
	
	private static String action(final String action,
			  final String key,
			  final String attribute,
			  final String value,
			  final boolean escapeValue) {
		StringBuilder ret = new StringBuilder("<ef:metadata ");

		// The action is appended without encoding; only the literals "add" and "clear" reach it
		// from this class.
		ret.append("action='").append(action).append("' ");
		
		//
		// NOTE
		// Key and attribute are escaped for use as XML attribute values
		ret.append("key='").append(Encode.forXmlAttribute(key)).append("' ");
		ret.append("attribute='").append(Encode.forXmlAttribute(attribute)).append("'");

		ret.append(">");

		// When escapeValue is false the value is inserted verbatim, so the caller must supply
		// well-formed XML content.
		ret.append(escapeValue ? Encode.forXmlContent(value) : value);

		ret.append("</ef:metadata>");
		return ret.toString();
	}
}

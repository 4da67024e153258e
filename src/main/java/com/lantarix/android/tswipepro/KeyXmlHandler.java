/*
 * A SAX content handler that keeps the text of the source and key elements found inside a register
 * element. Flags record which elements are open while parsing, and getSource and getKey return the
 * values once parsing has finished. Both values stay empty if the elements are absent.
 */
package com.lantarix.android.tswipepro;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeyXmlHandler extends DefaultHandler {
	private boolean registerTag = false;
	private boolean sourceTag = false;
	private boolean keyTag = false;
	private String source = "";
	private String key = "";

	public String getSource() {
		return this.source;
	}

	public String getKey() {
		return this.key;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// This matches on localName, which SAX parsers fill in only when namespace processing is
		// on.
		if (localName.equals("register")) {
			registerTag = true;
		} else if (localName.equals("source")) {
			sourceTag = true;
		} else if (localName.equals("key")) {
			keyTag = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("register")) {
			registerTag = false;
		} else if (localName.equals("source")) {
			sourceTag = false;
		} else if (localName.equals("key")) {
			keyTag = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Text is kept only inside register. Each call replaces the stored value rather than
		// appending to it.
		if (registerTag) {
			if (sourceTag) {
				source = new String(ch, start, length);
			} else if (keyTag) {
				key = new String(ch, start, length);
			}
		}
	}
}

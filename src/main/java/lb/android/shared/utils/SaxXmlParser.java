/*
 * Parses an XML stream with SAX into an XmlElement tree under a made-up element named root. Start
 * events push an element, character events add text, and end events pop the element, store its
 * text and attach it to the element now on top. parse returns that root, or null when parsing
 * throws.
 */
package lb.android.shared.utils;

import android.os.Bundle;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlParser extends DefaultHandler {

	private InputStream xdata;
	private XmlElement dataRoot;
	private Stack<XmlElement> elements;
	private String currentElementValue = "";

	public SaxXmlParser(InputStream xmlData) {
		this.xdata = xmlData;
		this.elements = new Stack<XmlElement>();
	}

	public XmlElement parse() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			InputSource source = new InputSource(this.xdata);
			// Tells the parser to read the byte stream as UTF-8.
			source.setEncoding("UTF-8");
			factory.newSAXParser().parse(source, this);
			return this.dataRoot;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void startDocument() throws SAXException {
		this.currentElementValue = "";
		this.dataRoot = new XmlElement("root", "");
		this.elements.clear();
		this.elements.add(this.dataRoot);	
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		Bundle attribs = new Bundle();
		if (atts.getLength() > 0) {
			for (int i = 0; i < atts.getLength(); i++) {
				attribs.putString(atts.getLocalName(i), atts.getValue(i));
			}			
		}
		// Element names are stored in upper case, so lookups must compare against upper-case
		// names.
		this.elements.add(new XmlElement(localName.toUpperCase(), "", attribs));
		this.currentElementValue = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		XmlElement el = this.elements.pop();
		el.value = this.currentElementValue;
		// Text is reset here and at each start tag, so a parent with child elements keeps only the
		// text after its last child.
		this.currentElementValue = "";

		XmlElement parent = this.elements.lastElement();
		if (parent != null) {	
			parent.children.add(el);
		}
	}

	public void characters(char ch[], int start, int length) {
		this.currentElementValue = this.currentElementValue + new String(ch, start, length);
		
	}
	
	
}

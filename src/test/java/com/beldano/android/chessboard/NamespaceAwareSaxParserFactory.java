package com.beldano.android.chessboard;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JDK's SAX parser made namespace-aware, as the device's parser is by default: AndroidSVG
 * (the piece and marker images) matches elements by their local names. Named in the system
 * property javax.xml.parsers.SAXParserFactory by the tests that draw pieces.
 */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {

	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSaxParserFactory() {
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}

/*
 * Collects the src attribute of every element whose qualified name is MEDIA, in any letter case,
 * from an XML playlist. It uses a SAX parser built once in the constructor, with external entity
 * resolution turned off where the parser supports it.
 */
package com.dalsaza.airstream.httpserver;

import com.dalsaza.mediaserver.Log;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PlaylistParser extends DefaultHandler {
	private SAXParser parser; 
	/**
	 * Never cleared, so repeated parse calls on one instance add to this same list and return it.
	 */
	private ArrayList sources = new ArrayList();
	private String currentSource;
	private boolean inMedia = false; 
	public final void startElement(String nsUri, String strippedName,
			String tagName, Attributes attributes) {
		if (tagName.equalsIgnoreCase("MEDIA")) {
			// A MEDIA element without src adds null to the list.
			currentSource = attributes.getValue("src");
			sources.add(currentSource);

			inMedia = true;
		}
	}

	public final void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

	}

	public final void characters(char ch[], int start, int length) {
		if (this.inMedia) {
			Log.logInfo();
			Log.logInfo();
			inMedia = false;
		}

	}

	public PlaylistParser() {
		 try {
			SAXParserFactory factory
		     = SAXParserFactory.newInstance();
			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException | SAXException e) {
				// parser does not support these features
			}
		 SAXParser saxParser = factory.newSAXParser();
		  parser=saxParser;
		} catch (ParserConfigurationException e) {
			
		} catch (SAXException e) { 
			
		} 
		
	}
	
	
    public final ArrayList parse(String filePath) {
        
    	
    	// SAX and I/O errors are swallowed, so the caller gets whatever sources were gathered
    	// before the failure.
    	try { 
			parser.parse(filePath,this);
			
			 }
    	catch (SAXException se) {
    		
    	} catch (IOException ioe) {
    		
    	}
    	
    	return sources;
    }
}

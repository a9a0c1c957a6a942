// Stand-in for the iTunes library finder, which no registry serves: finds the library XML under
// user.home/Music/iTunes and checks that a file is an iTunes library (a plist with a Tracks dict).
package com.worldsworstsoftware.a.b;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class a_2 {

	private static final String[] NAMES = { "iTunes Library.xml", "iTunes Music Library.xml" };

	/** The path of the library XML, or of its usual name when none is there yet. */
	public static String a(com.worldsworstsoftware.b.a_2 listener) {
		File folder = new File(System.getProperty("user.home"), "Music" + File.separator + "iTunes");
		for (String name : NAMES) {
			File file = new File(folder, name);
			if (file.isFile()) {
				listener.a("found the iTunes library at " + file);
				return file.getPath();
			}
		}
		listener.a("no iTunes library in " + folder);
		return new File(folder, NAMES[0]).getPath();
	}

	/** Whether the file is a plist whose top dict holds a Tracks dict. */
	public static boolean a(String path, com.worldsworstsoftware.b.a_2 listener) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = factory.newDocumentBuilder().parse(new File(path));
			Element root = document.getDocumentElement();
			if (!"plist".equals(root.getTagName())) {
				return false;
			}
			NodeList keys = root.getElementsByTagName("key");
			for (int i = 0; i < keys.getLength(); i++) {
				Node key = keys.item(i);
				if ("Tracks".equals(key.getTextContent()) && key.getParentNode().getParentNode() == root) {
					Node value = key.getNextSibling();
					while (value != null && value.getNodeType() != Node.ELEMENT_NODE) {
						value = value.getNextSibling();
					}
					return value != null && "dict".equals(value.getNodeName());
				}
			}
			listener.a(path + " has no Tracks dict");
		} catch (Exception e) {
			listener.a(path + " is not readable as a plist: " + e);
		}
		return false;
	}
}

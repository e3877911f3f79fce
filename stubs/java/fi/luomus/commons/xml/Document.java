// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An XML document on the JDK's DOM, read through its elements.
 */
public class Document {

	private final org.w3c.dom.Document document;

	public Document(String xml) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XML", e);
		}
	}

	public Node getRootNode() {
		return new Node(document.getDocumentElement());
	}

	public static class Node {
		private final Element element;

		private Node(Element element) {
			this.element = element;
		}

		public List<Node> getChildNodes() {
			List<Node> children = new ArrayList<>();
			for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) children.add(new Node((Element) n));
			}
			return children;
		}

		/**
		 * The first child element with the name, or null.
		 */
		public Node getNode(String name) {
			for (Node child : getChildNodes()) {
				if (child.element.getTagName().equals(name)) return child;
			}
			return null;
		}

		public String getContents() {
			return element.getTextContent();
		}
	}

}

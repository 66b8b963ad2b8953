package ru.teltezo.clientuts;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the server's XML answers. Paths are XPath expressions evaluated from the given node:
 * absolute ("//UNIT"), relative ("ident") or attributes ("@t").
 */
public final class XMLUtil
{
	public static Node getNodeFromString(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
	/**-----------------------------------------------------------------------------------------*/

	/**
	 * The first node that matches, or null when none does.
	 */
	public static Node getNode(Node node, String xpath) throws XPathExpressionException
	{
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
	}
	/**-----------------------------------------------------------------------------------------*/

	/**
	 * The text of the first match: null when nothing matches, "" for an empty element.
	 */
	public static String getNodeText(Node node, String xpath) throws XPathExpressionException
	{
		Node found = getNode(node, xpath);

		return (found == null) ? null : getNodeText(found);
	}
	/**-----------------------------------------------------------------------------------------*/

	public static String getNodeText(Node node, String xpath, String default_value) throws XPathExpressionException
	{
		String text = getNodeText(node, xpath);

		return (text == null) ? default_value : text;
	}
	/**-----------------------------------------------------------------------------------------*/

	public static String getNodeText(Node node)
	{
		return node.getTextContent();
	}
	/**-----------------------------------------------------------------------------------------*/
}

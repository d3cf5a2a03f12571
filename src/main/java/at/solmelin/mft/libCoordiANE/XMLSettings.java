/*
 * Wraps one DOM node and reads values under it by XPath, returning defaults or null instead of
 * throwing. fromString parses text and roots the wrapper at the document's first child node.
 * select and nextSibling produce new wrappers for other nodes of the same tree. The typed getters
 * all go through evaluateXPath, and one static XPath object is shared by every instance.
 */
package at.solmelin.mft.libCoordiANE;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLSettings {

    private static final XPath xpath = XPathFactory.newInstance().newXPath();

    private final Node node;

    private XMLSettings(Node xmlNode) {
        node = xmlNode;
    }

    public static XMLSettings fromString(String xmlString) {
        Node node = null;

        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().
                    parse(new ByteArrayInputStream(xmlString.getBytes()));

            // A null node or a missing XPath object is turned into an exception so that both cases
            // share the null return below.
            node = doc.getChildNodes().item(0);
            if (node == null || xpath == null)
                throw new SAXException("cannot find root tag");
        } catch (Exception e) {
            Log.e("MFT.XMLSettings", "XMLSettings.createFromString: failed to parse xmlString: " + e);
            return null;
        }

        return new XMLSettings(node);
    }

    public XMLSettings select(String s) {
        Node n;
        try {
            // A null, empty or "/" path returns a new wrapper on the same node instead of
            // evaluating it.
            if (s == null || s.equals("") || s.equals("/"))
                n = node;
            else
                n = (Node)xpath.evaluate(s, node, XPathConstants.NODE);
            if (n == null)
                return null;

            return new XMLSettings(n);
        } catch (XPathExpressionException ignored) {
            return null;
        }
    }

    public String evaluateXPath(String s, String defVal) {
        if (node == null || s == null)
            return defVal;

        String v;
        try {
            // String evaluation yields "" when nothing matches, so callers see "" rather than
            // defVal. defVal is used only for an invalid expression.
            v = xpath.evaluate(s, node);
        } catch (XPathExpressionException e) {
            v = defVal;
        }

        return v;
    }

    public double getDouble(String s, double defVal) {
        if (node == null || s == null)
            return defVal;

        double d;
        try {
            // Double.parseDouble tolerates surrounding whitespace, so " 1.5 " gives 1.5, while ""
            // or "abc" fall back to defVal.
            d = Double.parseDouble(getString(s));
        } catch (NumberFormatException e) {
            d = defVal;
        }

        return d;
    }

    public int getInt(String s, int defVal) {
        if (node == null || s == null)
            return defVal;

        int v;
        try {
            // Integer.parseInt accepts no whitespace or fraction, so " 3" and "2.0" both return
            // defVal.
            v = Integer.parseInt(getString(s), 10);
        } catch (NumberFormatException e) {
            v = defVal;
        }

        return v;
    }

    public double getDoubleValue(String s) { return getDouble(s, 0.0); }

    public int getIntValue(String s) { return getInt(s, 0); }

    public String getString(String s) { return evaluateXPath(s, ""); }

    public XMLSettings nextSibling(String name) {
        if (node == null)
            return null;

        Node next = node.getNextSibling();
        // With a null name, the immediate sibling is returned, which may be a text node. With a
        // name, the walk skips every sibling whose node name differs.
        if (name != null) {
            while (next != null) {
                if (name.equals(next.getNodeName()))
                    break;
                next = next.getNextSibling();
            }
        }
        if (next == null)
            return null;

        return new XMLSettings(next);
    }

    @Override
    public String toString() {
        String s = "";

        if (node == null)
            return s;

        // convert node to string
        try {
            // Serializes the subtree without an XML declaration. Any transformer failure yields
            // "".
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            s = writer.toString();
        } catch (Exception ignore) { }

        return s;
    }

}

/*
 * Splits a system's page configuration XML into one file per page. exportPages parses the
 * configuration file, collects every Item element at any depth and passes each to writePage.
 * writePage copies the Item and adds UpPageId, NextPageId and PrevPageId, taken from the PageId of
 * its parent element and of its nearest Item siblings. It strips the copy's direct Item children
 * and writes the result as PAGEID.xml. The output directory is a static field set by exportPages
 * and read by pageFile, so pageFile depends on exportPages having run first.
 */
package app.media.xml;

import app.services.SystemsManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PageXmlExporter {

    private static File outputDir;

    /**
     * Returns the output file for a page and creates it empty if it is absent; a creation failure
     * is only printed, and the file is still returned.
     */
    private static File pageFile(int pageId) {
        File pageFile = new File(outputDir, pageId + ".xml");

        if (!pageFile.exists()) {
            try {
                if (!pageFile.createNewFile())
                    throw new IOException();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pageFile;
    }

    /**
     * Skips whitespace text, comments and other siblings that are not Item until it reaches the
     * next Item, and returns null when there is none.
     */
    private static Element findNextItem(Element node) {
        try {
            Node nextNode = node.getNextSibling();
            while (nextNode != null) {

                if (nextNode.getNodeName().equals("Item"))
                    return ((Element)nextNode);

                nextNode = nextNode.getNextSibling();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns null when the node is null, is not an element, or has a PageId that is missing or
     * not numeric, since getAttribute then gives a string parseInt rejects.
     */
    private static Integer parsePageId(Node ref) {
        try {
            return Integer.parseInt(((Element) ref).getAttribute("PageId"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like findNextItem, but walks backwards to the nearest preceding Item sibling.
     */
    private static Element findPreviousItem(Element node) {
        try {
            Node previousNode = node.getPreviousSibling();
            while (previousNode != null) {

                if (previousNode.getNodeName().equals("Item"))
                    return ((Element)previousNode);

                previousNode = previousNode.getPreviousSibling();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static void exportPages(int systemId) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        Document inDoc;
        // The +1 shifts the zero-based id, so system 0 reads and writes the files of system 1.
        outputDir = SystemsManager.getOptimizedDir(systemId + 1);
        File inputFile = SystemsManager.getLcdConfigFile(systemId + 1);

        //Parse document to read pages
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        // requireNonNull turns a missing configuration file into a NullPointerException here
        // rather than inside the parser.
        inDoc = dBuilder.parse(Objects.requireNonNull(inputFile));

        // Merges adjacent text nodes, so the sibling walks meet fewer text nodes between Items.
        inDoc.getDocumentElement().normalize();

        // Returns Items in document order at every depth, so nested pages get their own files too.
        NodeList nodes = inDoc.getElementsByTagName("Item");
        //Write found pages in separated files
        //Add other info in the root node
        for (int i = 0; i < nodes.getLength(); i++) {
            writePage((Element) nodes.item(i));
        }

    }

    private static void writePage(Element inputNode) throws ParserConfigurationException, TransformerException {
        Document outDoc = null;
        Integer pageId;
        try {
            // For the root Item the parent is the Document itself, which parsePageId turns into
            // null, so the root gets no UpPageId.
            Integer parentPageId = parsePageId(inputNode.getParentNode());
            Integer nextPageId = parsePageId(findNextItem(inputNode));
            Integer prevPageId = parsePageId(findPreviousItem(inputNode));

            // The deep clone leaves the input tree intact for the parent and sibling lookups of
            // the pages that follow.
            Node newNode = inputNode.cloneNode(true);

            if (parentPageId != null)
                ((Element) newNode).setAttribute("UpPageId", Integer.toString(parentPageId));

            if (nextPageId != null)
                ((Element) newNode).setAttribute("NextPageId", Integer.toString(nextPageId));

            if (prevPageId != null)
                ((Element) newNode).setAttribute("PrevPageId", Integer.toString(prevPageId));

            //Loop and remove child Item tag
            pageId = Integer.parseInt(((Element) newNode).getAttribute("PageId"));

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            outDoc = db.newDocument();

            // The list is live, so it is walked from the end: a removal shifts only the nodes
            // already seen.
            NodeList children = newNode.getChildNodes();
            for (int i = children.getLength() - 1; i >= 0; i--) {
                Node el = children.item(i);
                // Only direct children are checked, so an Item nested inside another child element
                // stays in the copy.
                if (el.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) el;
                    if (e.getTagName().equals("Item"))
                        newNode.removeChild(e);
                }
            }

            //Create the new document with the page node as root

            outDoc.appendChild(outDoc.importNode(newNode, true));

            // Output is indented and has no XML declaration; if two Items share a PageId, the
            // later one overwrites the earlier file.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(outDoc),
                    new StreamResult(pageFile(pageId)));

        } catch (ParserConfigurationException e) {
            // Both exceptions are printed and then rethrown unchanged to exportPages, which stops
            // the remaining pages.
            e.printStackTrace();
            throw e;
        } catch (TransformerException e) {
            e.printStackTrace();
            throw e;
        }
    }

}

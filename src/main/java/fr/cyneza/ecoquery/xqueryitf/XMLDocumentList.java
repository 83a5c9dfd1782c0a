/*
 * Builds a list of XMLData entries from the class-path resource databasefiles.xml and exposes it
 * as a Swing list model. initXMLList parses that description, walks to its root element, and adds
 * one XMLData for each direct child named file. The url attribute becomes a class-path resource
 * name and the name attribute becomes the display name. InternalListModel reads straight from the
 * shared vector. reset rebuilds the vector and fires removal then addition events so bound JLists
 * refresh.
 */
package fr.cyneza.ecoquery.xqueryitf;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLDocumentList {
	
	/**
	 * Entries keep their order in the description; initXMLList replaces the whole vector.
	 */
	Vector<XMLData> xmlDatas;

	public XMLDocumentList() throws IOException, ParserConfigurationException, SAXException, URISyntaxException{
		initXMLList();
	}
	
	static String databaseRelName = "databasefiles.xml";
	static String databaseDescElementName = "file";
	static String nameAttributeName = "name";
	static String urlAttributeName = "url";
	protected void initXMLList() throws IOException, ParserConfigurationException, SAXException, URISyntaxException {
		xmlDatas = new Vector<XMLData>();
		
		XMLData databaseDesc = new XMLData(databaseRelName, "Database description");
		
		Document databaseDoc = databaseDesc.getContentAsDocument();
		
		// skip to the root element of the description document
		Node mainNode = databaseDoc.getFirstChild();
		// Stops at the first Element, or at the last sibling when no Element follows.
		while (mainNode.getNextSibling() != null && !(mainNode instanceof Element)) {
			mainNode = mainNode.getNextSibling();
		}
		NodeList children =  mainNode.getChildNodes();
		for (int i = 0 ; i < children.getLength() ; i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Only direct children of the root are checked, and nested file elements are
				// ignored; getAttribute gives an empty string for a missing attribute.
				if (node.getNodeName().equals(databaseDescElementName)) {
					Element el = (Element) node;
					
					xmlDatas.add(new XMLData(el.getAttribute(urlAttributeName), el.getAttribute(nameAttributeName)));
				}
			}
		}
	}
	
	public void reset() throws IOException, ParserConfigurationException, SAXException, URISyntaxException {
		int size = xmlDatas.size();
		// The old range is announced as removed and the rebuilt one as added; for example, 3 old
		// entries give 0..2 removed.
		listModel.fireIntervalRemoved(this, 0, size - 1);
		
		initXMLList();
		
		size = xmlDatas.size();
		listModel.fireIntervalAdded(this, 0, size - 1);
	}
	
	public XMLData getDocument(int index) {
		return xmlDatas.elementAt(index);
	}
	
	/**
	 * Each call makes a new JList over the same model, so all of them show the same data.
	 */
	public JList getNewComponent() {
		return new JList(getListModel());
	}
	
	protected JList list;
	/**
	 * Created on first call and then returned each time.
	 */
	public JList getSharedComponent() {
		if (list == null) {
			list = getNewComponent();
		}
		
		return list;
	}
	
	
    protected class InternalListModel extends AbstractListModel {
		private static final long serialVersionUID = 1L;
		
		public int getSize() { 
            return xmlDatas.size();
        }

        public Object getElementAt(int index) {
            // The list shows each entry's name field, not its URL.
            return xmlDatas.elementAt(index).name;
        }

        /**
         * These overrides make the protected fire methods public, so XMLDocumentList can call them
         * from reset.
         */
        @Override
        public void fireContentsChanged(Object source, int index0, int index1) {
            super.fireContentsChanged(source, index0, index1);
        }
        
        @Override
        public void fireIntervalAdded(Object source, int index0, int index1) {
            super.fireIntervalAdded(source, index0, index1);
        }
        
        @Override
        public void fireIntervalRemoved(Object source, int index0, int index1) {
            super.fireIntervalRemoved(source, index0, index1);
        }
        
    }
    
    protected InternalListModel listModel = new InternalListModel();
    
    public ListModel getListModel() {
    	return listModel;
    }
}

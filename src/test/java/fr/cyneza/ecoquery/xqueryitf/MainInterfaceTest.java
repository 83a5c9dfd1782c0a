/*
 * Drives MainInterface without a window by finding its buttons and fields in the component tree,
 * filling the source and program text areas and clicking actions. It then checks the raw output
 * area, the rendered HTML text, the history list and the document list.
 */
package fr.cyneza.ecoquery.xqueryitf;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Document;

import org.junit.Before;
import org.junit.Test;

/**
 * Les tâches de l'interface, à travers MainInterface telle que Main la construit (sans fenêtre).
 */
public class MainInterfaceTest {

	protected MainInterface itf;

	@Before
	public void setUp() throws Exception {
		// A fresh instance before each test keeps history entries and text area contents from
		// carrying over between tests.
		itf = new MainInterface( null );
	}

	/**
	 * Cherche dans l'interface le premier composant d'une classe donnée, dont le texte vaut text si text n'est pas null.
	 */
	protected static <T extends Component> T find( Container c, Class<T> type, String text ) {
		for( Component child : c.getComponents() ) {
			// The depth-first search returns the first match in component order; when text is
			// given the child is cast to AbstractButton, so label matching only works for buttons.
			if( type.isInstance( child ) && ( text == null || text.equals( ((AbstractButton)child).getText() ) ) ) {
				return type.cast( child );
			}
			if( child instanceof Container ) {
				T found = find( (Container)child, type, text );
				if( found != null ) {
					return found;
				}
			}
		}
		return null;
	}

	protected void run( String action, String data, String program ) {
		itf.sourceTextArea.setText( data );
		itf.programTextArea.setText( program );
		// Buttons are found by their label, so action must match the displayed text, such as XSLT
		// or XQuery.
		find( itf.getGUIComponent(), AbstractButton.class, action ).doClick();
	}

	protected String html() throws Exception {
		// Returns the plain text of the rendered document, without tags, so assertions see what
		// the viewer displays.
		Document doc = itf.htmlViewer.htmlView.getDocument();
		return doc.getText( 0, doc.getLength() );
	}

	@Test
	public void documentListShowsNamesAndLoadsDeclaredCharset() throws Exception {
		ListModel model = itf.xmlDocList.getListModel();
		assertEquals( 2, model.getSize() );
		assertEquals( "Livres", model.getElementAt( 0 ) );
		assertEquals( "Communes", model.getElementAt( 1 ) );
		// Entry 1 is the Communes document, and Hérault and Béziers only come out intact if its
		// declared charset was used to decode it.
		itf.loadDocument( itf.xmlDocList.getDocument( 1 ) );
		assertTrue( itf.sourceTextArea.getText().contains( "<commune departement=\"Hérault\">Béziers</commune>" ) );
	}

	@Test
	public void loadByURL() throws Exception {
		File file = File.createTempFile( "donnees", ".xml" );
		file.deleteOnExit();
		Files.write( file.toPath(), "<a>éè</a>".getBytes( StandardCharsets.UTF_8 ) );
		// The first JTextField in the tree is taken as the URL field; the file is written in UTF-8
		// so the accents check the decoding.
		find( itf.getGUIComponent(), JTextField.class, null ).setText( file.toURI().toURL().toString() );
		find( itf.getGUIComponent(), AbstractButton.class, "Charger" ).doClick();
		assertEquals( "<a>éè</a>", itf.sourceTextArea.getText() );
	}

	@Test
	public void xslt() throws Exception {
		run( "XSLT", "<livres><titre>Les Misérables</titre></livres>",
				"<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><html><body><p><xsl:value-of select='//titre'/></p></body></html></xsl:template>"
				+ "</xsl:stylesheet>" );
		String raw = itf.outputTextArea.getText();
		// The raw output must start with a trace element that closes before the transformation
		// result.
		assertTrue( raw, raw.startsWith( "<trace" ) && raw.indexOf( "</trace>" ) < raw.indexOf( "<p>Les Misérables</p>" ) );
		assertTrue( html(), html().contains( "Les Misérables" ) );

		// An invalid stylesheet element makes compilation fail, and the output must carry a
		// configuration error header followed by the processor message.
		run( "XSLT", "<a/>", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:bad/></xsl:stylesheet>" );
		raw = itf.outputTextArea.getText();
		assertTrue( raw, raw.startsWith( "Erreur de configuration:\n" ) );
		assertTrue( raw, raw.contains( "Failed to compile stylesheet" ) );
	}

	@Test
	public void xquery() throws Exception {
		run( "XQuery", "<livres><titre>Madame Bovary</titre></livres>", "<p>{ string(//titre) }</p>" );
		assertTrue( itf.outputTextArea.getText(), itf.outputTextArea.getText().contains( "<p>Madame Bovary</p>" ) );
		assertTrue( html(), html().contains( "Madame Bovary" ) );

		// An undeclared variable must show the processor's error message in the output area
		// instead of throwing.
		run( "XQuery", "<a/>", "$été" );
		assertTrue( itf.outputTextArea.getText(), itf.outputTextArea.getText().contains( "Variable $été has not been declared" ) );
	}

	@Test
	public void history() {
		run( "XQuery", "<a/>", "1 + 1" );
		run( "XQuery", "<a/>", "string-join(('un', 'deux', 'trois', 'quatre'), ' ')" );
		ListModel model = itf.getHistoryModel();
		assertEquals( 2, model.getSize() );
		// Newest runs come first, numbered in run order, and the long program keeps only its first
		// 30 characters after the number prefix.
		assertEquals( "2. string-join(('un', 'deux', 'tr", model.getElementAt( 0 ) );
		assertEquals( "1. 1 + 1", model.getElementAt( 1 ) );
		// Index 1 of the model is the older run, so loading it restores 1 + 1 without the number
		// prefix.
		itf.setProgramSourceFromHistory( 1 );
		assertEquals( "1 + 1", itf.programTextArea.getText() );
	}

	@Test
	public void htmlViewRules() throws Exception {
		itf.htmlViewer.setContent( "<?xml version=\"1.0\"?>\n<html><body><p>Bonjour</p></body></html>" );
		// The XML declaration must not appear as text in the viewer.
		assertFalse( html(), html().contains( "xml version" ) );
		assertTrue( html(), html().contains( "Bonjour" ) );
		StringBuilder big = new StringBuilder( "<html><body>" );
		// Builds content just past 20000 characters, which must be replaced by the too-big notice
		// instead of being rendered.
		while( big.length() <= 20000 ) {
			big.append( "<p>texte</p>" );
		}
		itf.htmlViewer.setContent( big.toString() );
		assertTrue( html(), html().contains( "Document résultat trop gros ..." ) );
	}

	@Test
	public void reloadListAnnouncesAndKeepsEntries() {
		final StringBuilder events = new StringBuilder();
		ListModel model = itf.xmlDocList.getListModel();
		model.addListDataListener( new ListDataListener() {
			public void intervalAdded( ListDataEvent e ) { events.append( "ajout " + e.getIndex1() + ";" ); }
			public void intervalRemoved( ListDataEvent e ) { events.append( "retrait " + e.getIndex1() + ";" ); }
			public void contentsChanged( ListDataEvent e ) { events.append( "changement;" ); }
		} );
		// Reloading must announce a removal and then an addition of an interval ending at index 1,
		// not a contents change, and keep both names.
		itf.getReloadDatabaseAction().actionPerformed( null );
		assertEquals( "retrait 1;ajout 1;", events.toString() );
		assertEquals( 2, model.getSize() );
		assertEquals( "Communes", model.getElementAt( 1 ) );
	}
}

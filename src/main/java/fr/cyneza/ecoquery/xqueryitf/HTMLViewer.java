package fr.cyneza.ecoquery.xqueryitf;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Cette classe représente un composant graphique
 * capable d'afficher une chaîne de caractères
 * représentant une page HTML.
 * 
 * Le composant est juste un conteneur contenant un JEditorPane.
 *
 */
public class HTMLViewer {
	
	/**
	 * Le composant à retourner par getComponent().
	 */
	protected JComponent display;
	
	/**
	 * Le JEditorPane chargé de l'affichage proprement dit.
	 */
	protected JEditorPane htmlView;
	
	/**
	 * Un label pour afficher l'URL du lien quand le curseur se positionne dessus.
	 */
	protected JLabel linkLabel;
	/**
	 * Configuration du JEditorPane.
	 */
	protected void makeComponent() {
		// Called lazily from getComponent(). setContent() uses htmlView and linkLabel created
		// here, so getComponent() must have run before any content is set.
		htmlView = new JEditorPane();
		htmlView.setContentType("text/html; charset=UTF-8");
		htmlView.addHyperlinkListener( getHyperlinkListener() );
		htmlView.setEditable( false );

		// A single space rather than empty text keeps the label's height, so the layout does not
		// shift when a link is hovered.
		linkLabel = new JLabel( " " );
		
		JPanel internalPane = new JPanel( new BorderLayout() );
		internalPane.add( new JScrollPane( htmlView ), BorderLayout.CENTER );
		internalPane.add( linkLabel, BorderLayout.SOUTH );

		display = internalPane;
	}
	
	/**
	 * Retourne le composant d'affichage de la page HTML.
	 */
	public JComponent getComponent() {
		if(display == null ) {
			makeComponent();
		}
		return display;
	}
	
	/**
	 * Retourne un HyperlinkListener utilisé pour afficher
	 * l'URL cible du lien lorsque la souris survole le lien hypertext.
	 */
	protected HyperlinkListener	getHyperlinkListener() {
		return new HyperlinkListener() {

			public void hyperlinkUpdate(HyperlinkEvent e) { 
				if (HyperlinkEvent.EventType.ENTERED.equals(e.getEventType())) {
					// L'utilisateur a survolé un lien
					if( e.getURL() == null ) {
						linkLabel.setText( "URL non résolue: " + e.getDescription());
					}
					else {
						linkLabel.setText( e.getURL().toString());
					}
				} else if (HyperlinkEvent.EventType.EXITED.equals(e.getEventType())) {
					// L'utilisateur a quitté un lien
					linkLabel.setText( " " );
				}
			}
		};
	}

	/**
	 * Affiche du contenu html.
	 */
	public void setContent( String content ) {
		final int MAX_SIZE = 20000;
		// The XML declaration line is stripped and the newline itself is kept. If there is no
		// newline the content is left as it is.
		if( content.startsWith( "<?xml" ) ) {
			// Supprime la première ligne
			int newline = content.indexOf("\n");
			if( newline != -1 ) {
				content = content.substring( newline );
			}
		}
		// The limit is checked after the declaration is stripped: a 20001-character result shows
		// only the message.
		if( content.length() > MAX_SIZE ) {
			htmlView.setText( "Document résultat trop gros ...");
		}
		else {
			htmlView.setText( content );
		}
		// Supprime l'indicateur d'hyperlink
		linkLabel.setText( " " );
	}
}

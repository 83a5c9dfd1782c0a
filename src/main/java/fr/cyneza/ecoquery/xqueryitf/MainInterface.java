/*
 * Builds and runs a Swing workbench for trying XSLT and XQuery programs against an XML document
 * typed in or loaded from a list or a URL. A run first empties the shared byte buffer resultStream
 * and pushes the program text into the history. It then writes the engine's output, or the error
 * text, into that buffer and copies the buffer into the raw and HTML result tabs. The constructor
 * must call initPrinters before configureEngines, because the XSLT trace listener is bound to
 * resultPrinter at that point. Cut, copy and paste act on whichever tracked text component last
 * had focus, as recorded by a global focus listener.
 */
package fr.cyneza.ecoquery.xqueryitf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trace.XSLTTraceListener;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.SAXException;

public class MainInterface {
	
	// Nombre d'espaces à afficher pour représenter une tabulation.
	private static final int TAB_SIZE = 4;
	
	/**
	 * Row and column counts passed to the JTextArea constructors. historyWidth is the maximum
	 * number of program characters shown in each history entry.
	 */
	protected static int inputWidth = 40;
	protected static int inputHeight = 25;
	protected static int outputWidth = 40;
	protected static int outputHeight = 25;
	protected static int historyWidth = 30;

	protected JTextArea sourceTextArea;
	protected JTextArea programTextArea;
	protected JTextArea outputTextArea;
	protected JTextArea traceTextArea;
	protected JPanel mainPanel;
	
	/**
	 * Le JSplitPane qui partage l'affichage en deux
	 * (gauche : à l'entrée, droite : à la sortie).
	 */
	protected JSplitPane areaPane;
	
	/**
	 * Le JSplitPane qui partage la partie de gauche en deux
	 * (haut : données XML, bas : programme).
	 */
	protected JSplitPane inputPane;
	
	/**
	 * Constante : message de statut arrivé à son résultat (ou à sa fin).
	 */
	protected static String TERMINE = "Terminé";
	
	/**
	 * Le statut actuel du programme.
	 */
	protected String currentStatus = TERMINE;
	
	/**
	 * Le gestionnaire de documents XML téléchargés.
	 */
	protected XMLDocumentList xmlDocList;
	
	/**
	 * Le HTMLViewer chargé d'afficher les pages HTML résultats.
	 */
	protected HTMLViewer htmlViewer;
	
	/**
	 * La frame d'affichage à utiliser pour afficher
	 * les boîtes de dialogue par exemple.
	 */
	protected JFrame mainFrame;
	
	/**
	 * Construit une l'interface utilisateur de l'application.
	 * Cette interface n'est pas visible par défaut.
	 */
	public MainInterface( JFrame mainFrame ) throws IOException, ParserConfigurationException, SAXException, URISyntaxException {
		// The order matters. The text areas built here are read by every later step, and the
		// printers must exist before the engines are configured.
		this.mainFrame = mainFrame;
		xmlDocList = new XMLDocumentList();
		htmlViewer = new HTMLViewer();
		buildInterface( );
		initPrinters();
		configureEngines();
	}

	
	/**
	 * Ces composants sont utilisés pour gérer la zone de focus.
	 */
	protected Vector<Object> focusComponents = new Vector<Object>();
	/**
	 * resultStream collects every byte of output and error text for one run. resultPrinter writes
	 * UTF-8 text into the same buffer.
	 */
	protected ByteArrayOutputStream resultStream;
	protected PrintStream resultPrinter;
	

	/* Gestion de la zone de focus */
	
	protected JTextComponent lastFocused;
	
	/**
	 * The listener sees focus changes across the whole application. It records a component only
	 * when that component is in focusComponents, so moving focus to a button or menu leaves
	 * lastFocused on the text component the user was working in. All four components added to
	 * focusComponents are JTextComponent instances, which is why the cast holds.
	 */
	protected void setFocusHandling() {
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				// When focus leaves the window, the new value is null. That case is skipped, so
				// lastFocused keeps its last target.
				if ("focusOwner".equals(prop) && e.getNewValue() != null) {
					if( focusComponents.contains( e.getNewValue() ) ) {
						lastFocused = (JTextComponent)e.getNewValue();
					}
				} 
			}
		} );
	}
	
	// {{{  Gestion de l'interface
	/**
	 * Construit tous les composants de l'interface utilisateur.
	 */
	protected void buildInterface( )
	throws IOException, ParserConfigurationException, SAXException, URISyntaxException {
		
		// Panel principal
		mainPanel = new JPanel( new BorderLayout() );
		
		JPanel buttonPane = new JPanel( new FlowLayout() );
		buttonPane.add( new JButton( getRunXSLTAction()) );
		buttonPane.add( new JButton( getRunXQueryAction()) );
		mainPanel.add( buttonPane , BorderLayout.SOUTH );
		
		// Création des champs d'entrées

		// champ d'entrée : document xml
		inputPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
		// JTextArea takes rows first and then columns, so inputHeight and inputWidth go in that
		// order.
		sourceTextArea = new JTextArea( inputHeight, inputWidth );
		sourceTextArea.setTabSize( TAB_SIZE );
		// Registering the component here lets the focus listener record it, which makes it a
		// target for the Edit menu actions.
		focusComponents.add( sourceTextArea );
		inputPane.setTopComponent( getScrollTitledContainer( sourceTextArea, "Données" ) );
		// champ d'entrée : programme
		programTextArea = new JTextArea( inputHeight, inputWidth );
		programTextArea.setTabSize( TAB_SIZE );
		focusComponents.add( programTextArea );
		inputPane.setBottomComponent( getScrollTitledContainer( programTextArea, "Programme" ) );
		// Création de la zone de sortie.
		outputTextArea = new JTextArea( outputHeight, outputWidth );
		outputTextArea.setTabSize( TAB_SIZE );
		focusComponents.add( outputTextArea );

		areaPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );

		// Zone de sortie de droite
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab( "Brut", new JScrollPane( outputTextArea ) );
		// getComponent also creates the viewer's internal editor pane and link label. setContent
		// uses both later without checking for null, so this call must come before any run.
		tabbedPane.addTab( "HTML", htmlViewer.getComponent()  );
		areaPane.setLeftComponent( inputPane );
		areaPane.setRightComponent( getTitledComponent(tabbedPane, "Résultat") );
		// The pane has no size yet at this point. reformLayout applies the same proportion again
		// after the frame has been packed.
		areaPane.setDividerLocation( 0.5 );
		mainPanel.add( areaPane, BorderLayout.CENTER );

		// Création de la liste de documents
		Box listsBox = new Box( BoxLayout.Y_AXIS );
		final JList docList = xmlDocList.getNewComponent();
		MouseAdapter mouseListener =
			new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The document is loaded only on a double click. On an empty list
					// locationToIndex returns -1, and that case is ignored.
					if( e.getClickCount()==2 ) {
						int index = docList.locationToIndex(e.getPoint());
						try {
							if( index != -1 )
								loadDocument( xmlDocList.getDocument( index ) );
						}
						catch(IOException e1) {
							// The error can come from getDocument or from reading the document's
							// content in loadDocument. Either way it is shown as a dialog instead
							// of being thrown out of the mouse handler.
							IOError( "Erreur d'entrée sortie lors du chargement du document:\n"
									+ e1.getMessage() );
						}
					}
				}
			};
		docList.addMouseListener( mouseListener );
		listsBox.add( getScrollTitledContainer( docList, "Documents" ) );
		
		// The model reads the history list directly, newest entry first. A list index is therefore
		// also a history index, and setProgramSourceFromHistory relies on that.
		final JList historyList = new JList( getHistoryModel() );
		historyList.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if( e.getClickCount() == 2 ) {
					int index = historyList.locationToIndex( e.getPoint() );
					if( index != -1 ) {
						setProgramSourceFromHistory( index );
					}
				}
			}
		});
		listsBox.add( getScrollTitledContainer( historyList, "Historique" ) );
		// Ajoute les listes à gauche
		JPanel sourcesPane = new JPanel( new FlowLayout() );
		sourcesPane.add( listsBox );
		mainPanel.add( sourcesPane, BorderLayout.WEST);
		
		// Création de la zone en haut pour charger un document
		JPanel loadPane = new JPanel( new FlowLayout() );
		loadPane.add( new JLabel( "URL d'un document XML à charger: ") );
		 final JTextField loadURLField = new JTextField(30);
		 focusComponents.add( loadURLField );
		loadPane.add( loadURLField) ;
		Action loadURL =
			new AbstractAction("Charger") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					try {
						// The field text is used twice: once as the URL and once as the second
						// XMLData argument. MalformedURLException is a subclass of IOException, so
						// it has to be caught first to get its own message.
						loadDocument( new XMLData(new URL(loadURLField.getText()), loadURLField.getText() ) );
					} catch (MalformedURLException e1) {
						IOError( "Erreur dans l'URL: " + e1.getMessage() );
					} catch (IOException e1) {
						IOError( e1 );
					} catch( Throwable e1 ) {
						IOError( "Erreur: " + e1.getMessage() );
					}
				}
			};
		loadPane.add( new JButton( loadURL ) );
		mainPanel.add( loadPane, BorderLayout.NORTH );
		
		// The focus listener is installed last, after every tracked component has been added to
		// focusComponents.
		setFocusHandling();
	}
	
	/**
	 * Assigne les valeurs 0.5 (position de la ligne de partage
	 * telle que la zone gauche soit égale à la zone de droite). 
	 */
	public void reformLayout( ) {
		// Splitting at 0.5 gives the input side and the result side equal width, and gives the
		// data area and program area equal height.
		areaPane.setDividerLocation( 0.5 );
		inputPane.setDividerLocation( 0.5 );
	}
	
	/**
	 * Wraps the component in a scroll pane and then in a titled panel, for content that can grow,
	 * such as text areas and lists.
	 */
	private static JComponent getScrollTitledContainer( JComponent cp, String title ) {
		JScrollPane scroll = new JScrollPane( cp );
		return getTitledComponent( scroll, title );
	}
	
	private static JComponent getTitledComponent( JComponent cp, String title ) {
		JPanel panel = new JPanel( new BorderLayout() );
		panel.setBorder( BorderFactory.createTitledBorder( title ) );
		panel.add( cp , BorderLayout.CENTER);
		return panel;
	}
	
	// {{{ Gestion des MessageDialog
	
	private void IOError( String message ) {
		// Every loading error uses this one dialog, parented on mainFrame and carrying the same
		// title.
		JOptionPane.showMessageDialog( mainFrame, message,  "Erreur de chargement", JOptionPane.ERROR_MESSAGE );
	}
	private void IOError( Exception e ) {
		IOError( "Erreur d'entrée/sortie: " + e.getMessage() );
	}
	
	//}}}
	
	public JComponent getGUIComponent() {
		return mainPanel;
	}
	
	//}}}
	
	//{{{  Generation du résultat
	/*
	 * Création et gestion des PrintStream.
	 */
	protected void initPrinters() {
		// Auto-flush is off. This matters little because the underlying ByteArrayOutputStream
		// keeps whatever reaches it until resetPrinters empties it.
		resultStream = new ByteArrayOutputStream();
		resultPrinter = new PrintStream( resultStream, false, StandardCharsets.UTF_8 );
	}
	
	/**
	 * Réinitialise les PrintStream.
	 */
	protected void resetPrinters () {
		// The flush comes first so that any text the printer still holds reaches resultStream
		// before reset discards it. Without this, output from the previous run could show up in
		// the next one.
		resultPrinter.flush();
		resultStream.reset();
	}
	
	/**
	 * Affiche le résultat dans l'interface utilisateur.
	 * Ceci ne doit être fait qu'une fois le processus de transformation terminé.
	 */
	protected void outputResults( )  {
		// The raw and HTML tabs get the same text. The bytes are decoded as UTF-8, the engine's
		// default output encoding and the one resultPrinter writes.
		outputTextArea.setText( resultStream.toString( StandardCharsets.UTF_8 ) );
		// setContent removes a leading <?xml declaration line and shows a placeholder message when
		// the text is longer than 20000 characters. The HTML tab can therefore differ from the raw
		// tab.
		htmlViewer.setContent(  resultStream.toString( StandardCharsets.UTF_8 ) );
	}
	
	//}}}

	//{{{ History

	// History
	LinkedList<String> history = new LinkedList<>();

	protected HistoryListModel historyListModel;
	/**
	 * The factory is created once in configureEngines, and each XSLT run compiles its stylesheet
	 * through it. queryConfiguration below is likewise shared by every XQuery run.
	 */
	protected TransformerFactory transformerFactory;

	protected Configuration queryConfiguration;
	protected StaticQueryContext staticQueryContext;
	protected Action runXSLTAction, runXqueryAction,quitAction, reloadDatabaseAction,resetDocListAction;
	protected Action paste, cut, copy;

	/**
	 * Entries are numbered so that the newest one, at index 0, gets the highest number. With three
	 * entries, index 0 shows as "3. " and index 2 as "1. ", each followed by at most historyWidth
	 * characters of the program.
	 */
	public class HistoryListModel extends AbstractListModel {
		public Object getElementAt(int index) {
			String item = history.get( index );
			int historyIndex = history.size() - index;
			return historyIndex + ". " + item.substring( 0, Math.min(historyWidth, item.length()) );
		}

		public int getSize() {
			return history.size();
		}	
		/**
		 * The new entry always goes to the front, so the added interval is the single row at index
		 * 0.
		 */
		public void itemAdded() {
			fireIntervalAdded(this, 0, 0 );
		}
	}
	public HistoryListModel getHistoryModel() {
		if( historyListModel == null ) {
			historyListModel = new HistoryListModel();
		}
		return historyListModel;
	}

	/**
	 * The item has to be in the list before the model fires its event, because the JList reads the
	 * new size and element as soon as it is notified.
	 */
	public void addHistoryItem( String source ) {
		history.addFirst(source);
		getHistoryModel().itemAdded();
	}

	/**
	 * Both run methods call this before running, so every run adds an entry, including runs that
	 * fail and runs that repeat the previous program.
	 */
	public void addHistoryItem() {
		addHistoryItem( programTextArea.getText() );
	}

	public String getHistoryItem( int index ) {
		return history.get(index);
	}

	/**
	 * Only the program area is replaced. The XML data area keeps its current content.
	 */
	public void setProgramSourceFromHistory(int historyIndex) {
		programTextArea.setText( getHistoryItem( historyIndex ) );
	}

	//}}}

	//{{{ Moteur de transformation

	protected void configureEngines() {
		//{{{ Configuration du moteur Saxon
		transformerFactory = TransformerFactory.newInstance();
		// The trace listener writes to resultPrinter, so trace lines end up in the same buffer as
		// the transformation result and appear in both result tabs. This is why initPrinters has
		// to run first.
		XSLTTraceListener tl = new XSLTTraceListener( );
		tl.setOutputDestination(resultPrinter);
		transformerFactory.setAttribute("http://saxon.sf.net/feature/traceListener", tl);
		//}}}

		// Moteur XQuery de Saxon
		queryConfiguration = new Configuration();
	}

	/**
	 * Exécute le programme de transformation XSLT.
	 */
	protected void runXSLT() {
		// The buffer is emptied before the program text is read, so a run shows only its own
		// output or errors.
		resetPrinters();
		addHistoryItem();

		String document = sourceTextArea.getText();
		String stylesheet = programTextArea.getText();

		try {
			// The stylesheet is compiled again from the text area on every run, and the result is
			// written through resultPrinter into resultStream.
			Transformer transformer = transformerFactory.newTransformer( new StreamSource( new StringReader( stylesheet ) ) );
			transformer.transform(
					new StreamSource( new StringReader( document ) ),
					new StreamResult( resultPrinter ) );
		} catch (TransformerConfigurationException e1) {
			// Erreur de configuration
			resultPrinter.print("Erreur de configuration:\n");
			// The wrapped exception's message, when there is one, is printed before the
			// exception's own message.
			if( e1.getException() != null ) {
				resultPrinter.println( e1.getException().getMessage() );
			}
			resultPrinter.println( e1.getMessage() );
		} catch (TransformerException e) {
			// Erreur de transformation
			if( e.getCause() != null ) {
				resultPrinter.println( e.getCause().getMessage() );
			}
			resultPrinter.print( e.getMessage() );
		}

		// This call is reached on success and on either error, so error text appears in the result
		// tabs the same way as normal output.
		outputResults();
	}

	/**
	 * Exécute le programme XQuery.
	 */
	protected void runXQuery() {
		resetPrinters();
		addHistoryItem();

		String document = sourceTextArea.getText();
		String queryString = programTextArea.getText();

		try {
			// A new static context is built on each run, on top of the shared configuration.
			// Because the query is compiled before the document is parsed, an error in the query
			// is reported even when the document is also invalid.
			staticQueryContext = new StaticQueryContext( queryConfiguration );
			XQueryExpression query = staticQueryContext.compileQuery( queryString );
			DocumentInfo documentInfo = staticQueryContext.buildDocument( new StreamSource( new StringReader( document )) );
			DynamicQueryContext dynamicQueryContext = new DynamicQueryContext( queryConfiguration );
			// The parsed document becomes the context item, so a query path such as /a is
			// evaluated against the data area's content.
			dynamicQueryContext.setContextItem( documentInfo );

			// Query output goes straight into resultStream. Error messages go through
			// resultPrinter into the same buffer.
			query.run(dynamicQueryContext, new StreamResult( resultStream ), null );
		} catch (XPathException e) {
			resultPrinter.println(e.getMessage());
		} catch( Throwable t ) {
			resultPrinter.println(t.getMessage());
		}
		outputResults();
	}
	// }}}

	// {{{ Actions

	public Action getRunXSLTAction() {
		// Each action is created on first request and kept, so the button and any menu item built
		// from it share one instance.
		if( runXSLTAction == null ) {
			runXSLTAction = new AbstractAction("XSLT") {
				private static final long serialVersionUID = 2704718459789154806L;
				public void actionPerformed(ActionEvent e) {
					runXSLT();
				}
			};
		}
		return runXSLTAction;
	}

	public Action getRunXQueryAction() {
		if( runXqueryAction == null ) {
			runXqueryAction = new AbstractAction("XQuery") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					runXQuery();
				}
			};
		}
		return runXqueryAction;
	}

	public Action getQuitAction() {
		if( quitAction == null ) {
			quitAction = new AbstractAction("Quitter") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					// Both the Quitter menu item and closing the window end here and stop the
					// whole process.
					System.exit(0);
				}
			};
		}
		return quitAction;
	}

	public Action getReloadDatabaseAction() {
		if( reloadDatabaseAction == null ) {
			reloadDatabaseAction = new AbstractAction("Recharger la liste" ) {
				public void actionPerformed(ActionEvent e) {
					try {
						// Each checked exception from rebuilding the document list is shown in the
						// loading error dialog.
						xmlDocList.reset();
					} catch (IOException e1) {
						IOError( e1 );
					} catch (ParserConfigurationException e1) {
						IOError( e1 );
					} catch (SAXException e1) {
						IOError( e1 );
					} catch( URISyntaxException e1 ) {
						IOError( e1 );
					}
				}
			};
		}
		return reloadDatabaseAction;
	}

	/**
	 * Charge le document donné dans la zone d'entrée de l'interface.
	 * @param document le document à charger.
	 */
	public void loadDocument( XMLData document ) throws IOException {
		// The data area's text is replaced by the document's content. The program and result areas
		// are left unchanged.
		sourceTextArea.setText( document.getContentAsString() );
	}

	public Action getPasteAction() {
		if( paste == null ) {
			paste = new AbstractAction( "Coller" ) {

				public void actionPerformed(ActionEvent e) {
					// lastFocused stays null until a tracked text component has had focus. Until
					// then, this action does nothing.
					if( lastFocused != null ) {
						lastFocused.paste();
					}
				}
			};
		}
		return paste;
	}
	public Action getCutAction() {
		if( cut == null ) {
			cut = new AbstractAction( "Couper" ) {

				public void actionPerformed(ActionEvent e) {
					if( lastFocused != null ) {
						lastFocused.cut();
					}
				}
			};
		}
		return cut;
	}
	public Action getCopyAction() {
		if( copy == null ) {
			copy = new AbstractAction( "Copier" ) {

				public void actionPerformed(ActionEvent e) {
					if( lastFocused != null ) {
						lastFocused.copy();
					}
				}
			};
		}
		return copy;
	}
	// }}}
}

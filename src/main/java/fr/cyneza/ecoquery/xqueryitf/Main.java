/*
 * Starts the application by building a frame around a MainInterface, adding File and Edit menus
 * whose items reuse that interface's actions, and then showing the frame. Any checked exception
 * from building the interface is reported in a dialog, and in that case the frame is never made
 * visible.
 */
package fr.cyneza.ecoquery.xqueryitf;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Main {
	
	/**
	 * Point d'entrée de la classe. Construit une interface graphique et la rend visible.
	 * @param args les paramètres de l'application.
	 */
	public static void main( String []args ) {
		final JFrame mainFrame = new JFrame("Interface XSLT/XQuery");
        try {
			// The frame does not close by itself. The window listener below handles closing by
			// running the quit action, which ends the process through System.exit(0).
			mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			final MainInterface itf = new MainInterface( mainFrame );
			mainFrame.getContentPane().add(itf.getGUIComponent());
			// Both windowClosing and windowClosed run the same quit action, so closing the window
			// and choosing Quitter in the menu have the same effect.
			mainFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					itf.getQuitAction().actionPerformed(new ActionEvent(this,0,"") );
				}
				@Override
				public void windowClosing(WindowEvent e) {
					itf.getQuitAction().actionPerformed(new ActionEvent(this,0,"") );
				}

			});
	        JMenu fileMenu = new JMenu("Fichier");
			fileMenu.add( new JMenuItem( itf.getReloadDatabaseAction() ) );
			JMenuItem menuitem = new JMenuItem( itf.getQuitAction() );
			// CTRL_MASK with VK_Q gives the Ctrl+Q shortcut. The Edit items below get Ctrl+C,
			// Ctrl+X and Ctrl+V the same way.
			KeyStroke ctrlQKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK);
			menuitem.setAccelerator( ctrlQKeyStroke );
	        fileMenu.add( menuitem );
	        // Menu édition
	        JMenu editMenu = new JMenu("Edition");
			// These items call the interface's copy, cut and paste actions. Those actions work on
			// the last tracked text component that had focus, because the menu itself takes focus
			// when used.
			menuitem = new JMenuItem( itf.getCopyAction() );
			KeyStroke ctrlCKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK);
			menuitem.setAccelerator( ctrlCKeyStroke );
			editMenu.add( menuitem );
			menuitem = new JMenuItem( itf.getCutAction() );
			KeyStroke ctrlXKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK);
			menuitem.setAccelerator( ctrlXKeyStroke );
			editMenu.add( menuitem );
			menuitem = new JMenuItem( itf.getPasteAction() );
			KeyStroke ctrlVKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK);
			menuitem.setAccelerator( ctrlVKeyStroke );
			editMenu.add( menuitem );
	        JMenuBar menubar = new JMenuBar();
	        menubar.add( fileMenu );
	        menubar.add( editMenu );
	        mainFrame.setJMenuBar(menubar);
			// pack gives the components their sizes first, so the proportional divider positions
			// that reformLayout sets have real widths and heights to work from.
			mainFrame.pack();
			itf.reformLayout();
			mainFrame.setVisible(true);
		} catch (IOException e) {
			JOptionPane.showMessageDialog( null, "Erreur d'entrée/sortie lors du chargement des fichiers XML");
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			JOptionPane.showMessageDialog( null, "Erreur de configuration du parser XML");
			e.printStackTrace();
		} catch (SAXException e) {
			JOptionPane.showMessageDialog( null, "Erreur dans un fichier XML");
			e.printStackTrace();
		} catch( URISyntaxException e ) {
			JOptionPane.showMessageDialog( null, "Erreur dans l'URL d'un fichier XML");
			e.printStackTrace();
		}
	}
}

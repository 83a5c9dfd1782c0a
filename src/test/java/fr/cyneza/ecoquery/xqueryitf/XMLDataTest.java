package fr.cyneza.ecoquery.xqueryitf;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;

public class XMLDataTest {

	/**
	 * Sans déclaration d'encodage lisible, le texte est décodé avec le charset par défaut.
	 */
	@Test
	public void encodingFallsBackToDefaultCharset() throws Exception {
		String[] firstLines = {
			"<racine>",
			"<?xml version=\"1.0\" encoding=\"X-INCONNU\"?>",
			"<?xml version=\"1.0\" encoding=\"ISO 8859 1\"?>",
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1",
		};
		for( String firstLine : firstLines ) {
			String text = firstLine + "\n<texte>Les Misérables, été</texte>\n";
			File file = File.createTempFile( "encodage", ".xml" );
			file.deleteOnExit();
			Files.write( file.toPath(), text.getBytes( Charset.defaultCharset() ) );
			assertEquals( firstLine, text, new XMLData( file.toURI(), "test" ).getContentAsString() );
		}
	}
}

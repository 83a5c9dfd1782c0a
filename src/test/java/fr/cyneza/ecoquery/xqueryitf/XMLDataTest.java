/*
 * Writes temporary files and compares the string XMLData decodes with the text that was written,
 * so a wrong charset choice corrupts the accented characters and fails the comparison.
 */
package fr.cyneza.ecoquery.xqueryitf;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class XMLDataTest {

	/**
	 * Sans déclaration d'encodage, le texte est décodé en UTF-8 ; avec un nom d'encodage illisible,
	 * avec le charset par défaut (ISO-8859-1 pendant les tests, voir pom.xml).
	 */
	@Test
	public void encodingFallsBackToUTF8OrDefaultCharset() throws Exception {
		String utf8Text = "<racine>\n<texte>Les Misérables, été</texte>\n";
		File utf8File = File.createTempFile( "encodage", ".xml" );
		utf8File.deleteOnExit();
		Files.write( utf8File.toPath(), utf8Text.getBytes( StandardCharsets.UTF_8 ) );
		assertEquals( utf8Text, new XMLData( utf8File.toURI(), "test" ).getContentAsString() );

		// An unknown name, a name with spaces instead of hyphens, and a declaration cut before its
		// closing quote all count as unreadable.
		String[] firstLines = {
			"<?xml version=\"1.0\" encoding=\"X-INCONNU\"?>",
			"<?xml version=\"1.0\" encoding=\"ISO 8859 1\"?>",
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1",
		};
		for( String firstLine : firstLines ) {
			String text = firstLine + "\n<texte>Les Misérables, été</texte>\n";
			File file = File.createTempFile( "encodage", ".xml" );
			file.deleteOnExit();
			// Written in the default charset, so the expected string only comes back when XMLData
			// falls back to that charset.
			Files.write( file.toPath(), text.getBytes( Charset.defaultCharset() ) );
			assertEquals( firstLine, text, new XMLData( file.toURI(), "test" ).getContentAsString() );
		}
	}
}

/*
 * Loads an XML resource from a URL and caches it as text and as a parsed DOM. On first use the URL
 * stream is wrapped in a ForkInputStream that yields two streams. The first is probed for the
 * declared encoding, and the second is then decoded in full with that charset.
 * getContentAsDocument parses the cached text, so it calls getContentAsString first, and both
 * results are kept for later calls. One DocumentBuilderFactory is created lazily, shared by all
 * instances, and has external entity features turned off.
 */
package fr.cyneza.ecoquery.xqueryitf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLData {
	protected String name;
	private URL url;
	
	/**
	 * Both caches stay null until their getter first runs, then are reused.
	 */
	private String stringContent;
	private Document documentNode;
	
	public URL getURL() {
		return url;
	}
	/**
	 * toURL throws MalformedURLException when the URI is not absolute.
	 */
	public XMLData(final URI uri, final String name) throws MalformedURLException {
		this(uri.toURL(), name);
	}
	
	public XMLData(final URL url, final String name) {
		this.url = url;
		this.name = name;
	}
	
	public XMLData(final String filename, final String name) {
		// The class loader resolves the name from the class path root and returns null when no
		// such resource exists.
		url = this.getClass().getClassLoader().getResource(filename);
		this.name = name;
	}
	
	/**
	 * Reads only the first line, decoded as UTF-8. It gives UTF-8, the XML default, when that line
	 * is not a declaration with encoding=, and the default charset when the name is unknown or
	 * malformed. Example: encoding='iso-8859-1' gives the quote ' and the value ISO-8859-1.
	 */
	private static Charset findEncoding(InputStream is) throws IOException {
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = bf.readLine();
			if (line == null || (!line.startsWith("<?")) || (!line.contains("encoding="))) {
				return Charset.forName("UTF-8");
			}
			int encStart = line.indexOf("encoding=") + "encoding=".length();
			// the quote character that delimits the encoding value
			String limit = line.substring(encStart, encStart + 1);
			// Skips the opening quote so the value begins after it.
			encStart++;
			// The value ends at the next matching quote; if there is none, indexOf gives -1,
			// substring throws IndexOutOfBoundsException, and the default charset is returned.
			String enc = line.substring(encStart, line.indexOf(limit, encStart));
			enc = enc.toUpperCase();
			return Charset.forName(enc);
		} catch (UnsupportedCharsetException e) {
			return Charset.defaultCharset();
		} catch (IllegalCharsetNameException e) {
			return Charset.defaultCharset();
		} catch (IndexOutOfBoundsException e) {
			return Charset.defaultCharset();
		}
	}
	
	public String getContentAsString() throws IOException {
		if (stringContent == null) {
			// to run several time on the same stream
			ForkInputStream fis = new ForkInputStream(url.openStream());
			InputStream testStream = fis.getNewInputStream();
			InputStream readerStream = fis.getNewInputStream();
			
			// to get encoding
			Charset encoding = findEncoding(testStream);
			
			// The probe stream is closed as soon as the encoding is known; the full text comes
			// from readerStream.
			testStream.close();
			
			Reader r = new InputStreamReader(readerStream, encoding);
			
			int nb_read = 0;
			char[] buffer = new char[100];
			StringWriter contentWriter = new StringWriter();
			// Reads in 100-char chunks until read returns -1; a return of 0 writes nothing and the
			// loop continues.
			do {
				nb_read = r.read(buffer);
				if (nb_read > 0) {
					contentWriter.write(buffer, 0, nb_read);
				}
			} while (nb_read != -1);
			
			// Caching the text means later calls neither reopen the URL nor probe the encoding
			// again.
			stringContent = contentWriter.toString();
			fis.close();
		}
		
		return stringContent;
	}
	
	protected static DocumentBuilderFactory documentBuilderFactory;
	public Document getContentAsDocument() throws ParserConfigurationException, SAXException, IOException {
		if (documentNode == null) {
			// Only the first call from any instance configures the factory; later calls reuse it.
			if (documentBuilderFactory == null) {
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setExpandEntityReferences(false);
			}
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			
			// Parsing a StringReader uses the charset already chosen by findEncoding, not the
			// parser's own byte-level detection.
			documentNode = docBuilder.parse(new InputSource( new StringReader( getContentAsString() )));
		}
		
		return documentNode;
	}
}

/*
 * Any call to getCodeBase throws an Error rather than returning a URL.
 */
package fr.cyneza.ecoquery.xqueryitf;

import java.net.URL;

/**
 * Cette classe est obsolète.
 *
 */
public class JnlpInfo {
	public static URL getCodeBase() {
		throw new Error("getCodeBase ne devrait plus etre appele");
	}
}

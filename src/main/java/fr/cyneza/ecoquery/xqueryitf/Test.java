/*
 * Declares an entry point whose main method does nothing and returns.
 */
package fr.cyneza.ecoquery.xqueryitf;

public class Test {

	public static void main(String[] args) throws Exception  {
	}

}

/*
 * Tests ForkInputStream, which splits one source stream into several InputStreams that each
 * deliver every source byte, and checks that a closed branch refuses further reads.
 */
package fr.cyneza.ecoquery.xqueryitf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ForkInputStreamTest {

	@Test
	public void outputsReadSameBytesAtDifferentPaces() throws IOException {
		byte[] source = new byte[200];
		// Values 100 to 299 wrap to negative bytes above 127, so the checks mask with 0xFF to
		// match the 0 to 255 range of read().
		for( int i = 0; i < source.length; i++ ) {
			source[i] = (byte)( i + 100 );
		}
		ForkInputStream fork = new ForkInputStream( new ByteArrayInputStream( source ) );
		InputStream fast = fork.getNewInputStream();
		InputStream slow = fork.getNewInputStream();
		for( int i = 0; i < source.length; i++ ) {
			assertEquals( source[i] & 0xFF, fast.read() );
		}
		assertEquals( -1, fast.read() );
		// The slow branch starts reading only after the fast one hit end of stream, so the fork
		// must have kept all 200 bytes for it.
		for( int i = 0; i < source.length; i++ ) {
			assertEquals( source[i] & 0xFF, slow.read() );
		}
		assertEquals( -1, slow.read() );
		fork.close();
	}

	@Test( expected = IOException.class )
	public void closedOutputFailsToRead() throws IOException {
		ForkInputStream fork = new ForkInputStream( new ByteArrayInputStream( new byte[] { 1, 2 } ) );
		InputStream output = fork.getNewInputStream();
		output.close();
		output.read();
	}
}

/*
 * Tests ByteQueue's absolute indexing: positions count from the first byte ever put, so popping
 * raises the first index instead of renumbering the remaining bytes.
 */
package fr.cyneza.ecoquery.xqueryitf;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteQueueTest {

	@Test
	public void growthKeepsAbsoluteIndices() {
		ByteQueue queue = new ByteQueue( 4 );
		for( int i = 0; i < 3; i++ ) {
			queue.put( (byte)i );
		}
		assertEquals( 0, queue.pop() );
		assertEquals( 1, queue.pop() );
		// La queue commence à l'index 2 et déborde deux fois de sa capacité.
		for( int i = 3; i < 12; i++ ) {
			queue.put( (byte)i );
		}
		assertEquals( 2, queue.getIndexOfFirst() );
		assertEquals( 11, queue.getIndexOfLast() );
		// Each index from 2 to 11 must still return the byte put at that position, which is the
		// value i itself, even after the buffer grew twice.
		for( int i = 2; i < 12; i++ ) {
			assertEquals( i, queue.get( i ) );
		}
	}

	@Test
	public void indexOutsideQueueOrEmptyPopFails() {
		ByteQueue queue = new ByteQueue();
		queue.put( (byte)7 );
		assertEquals( 7, queue.pop() );
		// After the only byte is popped, index 0 is already consumed and index 1 not yet written,
		// so both must throw IllegalArgumentException.
		for( int index : new int[] { 0, 1 } ) {
			try {
				queue.get( index );
				fail( "index " + index );
			} catch( IllegalArgumentException e ) {
				// attendu
			}
		}
		// Popping an empty queue only has to throw some RuntimeException.
		try {
			queue.pop();
			fail();
		} catch( RuntimeException e ) {
			// attendu
		}
	}
}

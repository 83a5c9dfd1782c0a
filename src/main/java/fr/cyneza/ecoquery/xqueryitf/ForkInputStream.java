package fr.cyneza.ecoquery.xqueryitf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Cette classe permet de « répliquer » un flux d'entrée.
 * Le principe : le flux d'entrée est lu une seule fois,
 * mais les données lues sont stockées dans
 * une ByteQueue, pour lecture par d'autres flux.
 * 
 * Tant qu'il existe au moins un flux consommateur, les données
 * lues à partir de la source doivent être préservées dans la ByteQueue.
 * 
 * Les flux répliqués sont créés par une succession d'appels à getNewInputStream().
 *
 */
public class ForkInputStream {

	/**
	 * Le flux d'entrée.
	 */
	protected InputStream source;
	/**
	 * Le vecteur des flux de sorties générés à l'aide de getNewInputStream().
	 */
	protected Vector<InternalInputStream> outputs;
	/**
	 * La queue des octets lus à partir de la source mais n'ayant pas encore été
	 * consommés par tous les flux de sortie.
	 */
	protected ByteQueue queue;
	/**
	 * Cette valeur est à vrai lorsque le flux d'entrée est arrivé à sa fin.
	 */
	protected boolean atEnd = false;
	/**
	 * Cette valeur est à vrai lorsque le flux a été fermé.
	 */
	protected boolean isClosed = false;
	
	/**
	 * Construit un nouvel ForkInputStream.
	 * Aucune lecture n'est faite sur le flux d'entrée.
	 * @param src le flux d'entrée source.
	 */
	public ForkInputStream( InputStream src ) {
		source = src;
		outputs = new Vector<InternalInputStream>();
		queue = new ByteQueue();
	}
	
	/**
	 * Retourne l'octet présent à un index dans la séquence (séquence = flux d'entrée).
	 * @param index un index.
	 * @return un octet, entre 0 et 255, ou -1 dans le cas où index correspond à une position en fin de flux d'entrée.
	 */
	protected int getByteAt( int index ) throws IOException {
		// Bytes before the queue head were dropped once every output had read them, so they cannot
		// be returned any more.
		if( index < queue.getIndexOfFirst() ) {
			throw new IllegalArgumentException("Invalid index: " +index);
		}
		// The source is read one byte at a time, only as far as the requested index. Once atEnd is
		// set the source is never read again.
		while( index > queue.getIndexOfLast() && ! atEnd ) {
			int theByte = source.read();
			if( theByte == -1 ) {
				atEnd = true;
			}
			else {
				queue.put( (byte)theByte );
			}
		}
		if( index > queue.getIndexOfLast() && atEnd )
			return -1;
		// Masking turns the signed byte back into 0–255, e.g. (byte)0xE9 is -23 and gives 233, so
		// a data byte never looks like the -1 end marker.
		return queue.get(index) & 0xFF;
	}
	
	/**
	 * Retourne un nouveau flux d'entrée correspondant à une réplication du flux d'entrée donné
	 * au constructeur.
	 * @return un InputStream réplicant le flux d'entrée.
	 */
	public InputStream getNewInputStream()  {
		if( isClosed ) {
			throw new IllegalStateException("The ForkStream is closed");
		}
		// A new output starts at the current queue head, so bytes already dropped from the queue
		// are not replayed to it.
		InternalInputStream iis = new InternalInputStream();
		outputs.add( iis );
		return iis;
	}
	
	/**
	 * Ferme tous les flux d'entrée générés par getNewInputStream, ainsi
	 * que le flux d'entrée source.
	 */
	public void close() throws IOException {
		isClosed = true;
		// outputs is swapped before the loop because each iis.close() removes itself from outputs,
		// which would change the vector while it is being iterated.
		Vector<InternalInputStream> v = outputs;
		outputs = new Vector<InternalInputStream>();
		for( InternalInputStream iis : v ) {
			iis.close();
		}
		source.close();
	}
	
	/**
	 * Cette classe intérieure gère les flux de sortie.
	 *
	 */
	protected class InternalInputStream extends InputStream {
		/**
		 * Index du prochain élément à lire.
		 */
		protected int offset;
		/**
		 * La valeur vaut vrai lorsque le flux a été fermé.
		 */
		protected boolean closed = false;

		/**
		 * Construit un nouvel input stream. La première lecture
		 * est faite au premier octet présent dans la ByteQueue.
		 */
		public InternalInputStream() {
			offset = queue.getIndexOfFirst();
		}

		/**
		 * Lit un octet dans la séquence et retire de la queue les octets lus par tous les flux.
		 */
		public int read() throws IOException {
			if( closed ) {
				throw new IOException("Stream closed");
			}
			int result = getByteAt( offset );
			// At end of input offset does not move, so every later read returns -1 again.
			if( result != -1 ) {
				offset++;
				// Enlève les octets déjà lus de la queue
				int minOffset = Integer.MAX_VALUE;
				// The head byte is dropped only when every open output has read past it. At most
				// one byte is popped per read.
				for( InternalInputStream ios: outputs ) {
					if( minOffset > ios.offset ) {
						minOffset = ios.offset;
					}
				}
				if( minOffset > queue.getIndexOfFirst() ) {
					queue.pop();
				}
			}
			return result;
		}

		/**
		 * Retire le flux de sortie de la liste outputs.
		 */
		@Override
		public void close() throws IOException {
			// Removal happens only on the first close, so closing twice is harmless; a read after
			// close throws IOException.
			if( ! closed ) {
				outputs.removeElement( this );
			}
			closed = true;
			super.close();
		}
	}
}

package fr.cyneza.ecoquery.xqueryitf;

/**
 * Cette classe définit une « queue d'octets », qui correspond à une séquence continue de données binaires.
 * Elle permet d'accumuler dans un buffer les données lues d'un InputStream et qui n'ont pas encore
 * été prises en compte par tous les flux de ForkInputstream, et de ne pas jeter ces données.
 * 
 * En effet, le ForkInputStream doit pouvoir répliquer le flux d'entrée en plusieurs flux de sortie :
 * les lectures de ces flux de sortie peuvent se produire à des moments différents, mais l'intégralité
 * des données doit pouvoir finalement être lue sur tous les flux de sortie.
 * 
 * ByteQueue centralise donc l'accumulation des octets de manière à libérer l'espace utilisé
 * dès que tous les flux de sortie ont fini de le consommer.
 *
 */
public class ByteQueue {

	/**
	 * data is a circular buffer read at absolute index modulo its length. offset is the absolute
	 * index of the first byte and only ever grows, so an index handed out stays valid until that
	 * byte is popped.
	 */
	protected byte []data;
	protected int offset;
	protected int currentSize;
	
	/**
	 * Construit une nouvelle ByteQueue avec une capacité par défaut (50).
	 */
	public ByteQueue() {
		this(50);
	}
	
	/**
	 * Construit une nouvelle ByteQueue d'une capacité donnée.
	 * @param size la capacité initiale.
	 */
	public ByteQueue(int size ) {
		data = new byte[size];
		offset = 0;
		currentSize = 0;
	}
	
	/**
	 * Retourne l'octet présent à un index donné.
	 * @param abs un index.
	 * @return l'octet présent à cet index (une IllegalArgumentException est levée si l'index n'est pas dans la queue).
	 */
	public byte get(int abs){
		// Only absolute indices from offset to offset + currentSize - 1 are stored; lower ones
		// have already been popped.
		if( abs >= offset && abs < offset + currentSize  ) {
			return data[abs % data.length];
		}
		throw new IllegalArgumentException( "Wrong index: " + abs);
	}
	
	/**
	 * Ajoute une valeur à la queue.
	 * @param b une valeur d'octet.
	 */
	public void put( byte b ) {
		// When the buffer is full its capacity doubles, e.g. 50 then 100. Each byte is recopied at
		// its absolute index modulo the new length, so get() keeps answering for the same indices.
		if( currentSize >= data.length ) {
			// Augmente la taille du tampon.
			byte []newData = new byte[ 2 * data.length ];
			for( int i = 0; i < currentSize; i++ ) {
				int pos = offset + i;
				newData[pos % newData.length] = data[pos % data.length];
			}
			data = newData;
		}
		data[(offset + currentSize) % data.length] = b;
		currentSize++;
	}
	
	/**
	 * Dépile l'élément en tête de la queue et le retourne.
	 */
	public byte pop() {
		// Popping advances offset, so the popped index is never readable again.
		if( currentSize <= 0 ) {
			throw new RuntimeException("Cannot pop an empty queue");
		}
		byte b = get(offset);
		offset++;
		currentSize--;
		return b;
	}

	/**
	 * Retourne l'index du premier élément présent dans la queue.
	 * @return l'index du premier élément.
	 */
	public int getIndexOfFirst() { return offset; }
	/**
	 * Retourne l'index du dernier élément. Note : le contenu de cet index
	 * n'a peut-être pas encore été lu.
	 * @return l'index du dernier élément.
	 */
	public int getIndexOfLast() { return offset + currentSize - 1; }

}

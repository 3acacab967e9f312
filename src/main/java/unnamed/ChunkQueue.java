package unnamed;

import java.util.Vector;

/**
 * The out-queue of <code>Chunk</code> chunks that GameConnection's writer thread sends, first
 * in, first out. Each call is atomic on a lock of the queue's own, so the writer never waits on
 * the queue object itself: callers lock the queue object to keep the chunks of one message
 * together.
 */
public final class ChunkQueue
{
	private final Vector chunks = new Vector();

	/** Adds a chunk at the tail. */
	public final void enqueue( Chunk chunk )
	{
		// Vector.addElement locks the Vector itself, the same lock dequeue takes.
		chunks.addElement( chunk );
	}

	/** Removes and returns the chunk at the head, or null when the queue is empty. */
	public final Chunk dequeue()
	{
		// The check, read and removal share one lock, so two callers cannot take the same head.
		synchronized( chunks ) {
			if( chunks.isEmpty() ) {
				return null;
			}
			Chunk chunk = ( Chunk )chunks.elementAt( 0 );
			chunks.removeElementAt( 0 );
			return chunk;
		}
	}

	public final boolean isEmpty()
	{
		return chunks.isEmpty();
	}
}

package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>ChunkReader handles reading and parsing of the data from stream
 * into <code>Chunk</code> object.
 *
 */
public final class ChunkReader
{

	/**
	 * Hidden constructor.
	 */
	private ChunkReader()
	{
	}

	/**
	 * <p>Codomains:</p>
	 * <p>positive integer - count of bytes have been read</p>
	 * <p><code>-1</code> - reading unsuccessful</p>
	 *
	 * @param is input stream from which to read
	 * @param buffer buffer into which to copy the bytes. will be filled with the data read from stream<br>
	 * buffer.length has to be greater than 0.
	 *
	 *  @return number of read bytes or <code>-1</code> (the stream is empty)
	 *  @throws IOException if an I/O error occurs.
	 *  @see	<code>java.io.InputStream#read(byte[] b)</code>
	 */
	private static int readFully( InputStream is, byte buffer[] ) throws IOException
	{
		int offset = 0;
		int read = 0;

		// Loops because read may return fewer bytes than asked for; stops on a full buffer or end
		// of stream.
		while( ( read = is.read( buffer, offset, buffer.length - offset ) ) >= 0 ) {
			offset += read;
			if( offset >= buffer.length ) {
				break;
			}
		}

		// Bytes read before end of stream are dropped: a partly filled buffer also gives -1.
		return ( read < 0 ) ? -1 : buffer.length;
	}

	public static Chunk readChunk( InputStream is ) throws IOException, EOFException
	{
		byte nameBuffer[] = new byte[ 2 ];
		byte typeBuffer[] = new byte[ 1 ];
		byte sizeBuffer[] = new byte[ 4 ];
		byte dataBuffer[] = null;

		if( readFully( is, nameBuffer ) < 0 ) {
			throw new EOFException( "EOF while chunk NAME reading" );
		}

		// The name is 2 bytes, little-endian.
		int chunk_name = ( nameBuffer[ 0 ] & 0xFF ) | ( ( nameBuffer[ 1 ] & 0xFF ) << 8 );

		if( readFully( is, typeBuffer ) < 0 ) {
			throw new EOFException( "EOF while chunk TYPE reading" );
		}

		int chunk_type = ( typeBuffer[ 0 ] & 0xFF );

		if( readFully( is, sizeBuffer ) < 0 ) {
			throw new EOFException( "EOF while chunk LENGTH reading" );
		}

		// Little-endian 32-bit size; a set top bit makes it negative, which isValid must reject
		// before allocation.
		int chunk_size = ( sizeBuffer[ 0 ] & 0xFF ) | ( ( sizeBuffer[ 1 ] & 0xFF ) << 8 ) | ( ( sizeBuffer[ 2 ] & 0xFF ) << 16 ) | ( ( sizeBuffer[ 3 ] & 0xFF ) << 24 );

		// Check if chunk size is OK
		if( !Chunk.isValid( chunk_type, chunk_size ) ) {

			throw new IOException( "Invalid chunk size; " + "chunk name: " + chunk_name + ", chunk type: " + Chunk.typeName( chunk_type ) + ", chunk size: " + chunk_size );
		}

		dataBuffer = new byte[ chunk_size ];
		if( readFully( is, dataBuffer ) < 0 ) {
			throw new EOFException( "EOF while chunk DATA reading" );
		}

		// Parse the data as chunk's value.
		switch( chunk_type ) {
			case 1: // boolean
				// Only byte value 1 means true; any other value reads as false.
				return new Chunk( chunk_name, dataBuffer[ 0 ] == 1 );
			case 2: // byte
				return new Chunk( chunk_name, dataBuffer[ 0 ] );
			case 3: // short
				short sh = ( short )( ( dataBuffer[ 0 ] & 0xFF ) | ( ( dataBuffer[ 1 ] & 0xFF ) << 8 ) );
				return new Chunk( chunk_name, sh );
			case 4: // int
				int n = ( dataBuffer[ 0 ] & 0xFF ) | ( ( dataBuffer[ 1 ] & 0xFF ) << 8 ) | ( ( dataBuffer[ 2 ] & 0xFF ) << 16 ) | ( ( dataBuffer[ 3 ] & 0xFF ) << 24 );
				return new Chunk( chunk_name, n );
			case 5: // long
				long value = dataBuffer[ 0 ] & 0xFF;
				for ( int i = 1; i < 8; i++ ) {
					// Eight little-endian bytes; the long cast comes before the shift so bytes
					// 4..7 are not lost.
					value |= ( long )( dataBuffer[ i ] & 0xff ) << ( i * 8 );
				}
				return new Chunk( chunk_name, value );
			case 6: // string
				String s = TextUtil.bytesToString( dataBuffer );
				return new Chunk( chunk_name, s );
			case 7: // byte array
				return new Chunk( chunk_name, dataBuffer );
			default:
				throw new IOException( "Invalid chunk type: " + chunk_type );
		}
	}
}

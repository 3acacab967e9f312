package unnamed;

/**
 * Generic ByteStream channel interface <p>
 *
 * ByteChannel offers an interface to a variety of connected channels.
 * It is similar to standard java I/O java.io.InputStream and java.io.OutputStream,
 * but offers a limited set of methods.
 */
public interface ByteChannel
{

	/**
	 * Flush every pending data send before and close the channel
	 */
	public void flush();

	/**
	 * @param buf an array of byte where to store pending read data
	 * @return the number of byte read or zero if no data available
	 */
	int read( byte[] buf );

	/**
	 * Writes buf to the channel and returns an int count.
	 */
	public int write( byte[] buf );

        /**
         * 
         * @return count of bytes in stream that are available for reading
         */
        public int available();
}

package unnamed;

/**
 * Interface Layout - containing offsets that are used across the app.
 */
public interface Layout
{
	/**
	 * Shared offsets; their meaning comes from the classes that read them.
	 */
	static final int[] offsets = new int[]
			{
	1,
	80,
	115,
	};
}

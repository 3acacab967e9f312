/*
 * Creates mutable column/row pairs; each call to of returns a new Point.
 */
package unnamed;

public final class Point {
	public int col;
	public int row;
	private Point() {
	}
	private static synchronized Point create() {
		return new Point();
	}
	public static synchronized Point of(int c, int r) {
		Point point = create();
		point.col = c;
		point.row = r;
		return point;
	}
}

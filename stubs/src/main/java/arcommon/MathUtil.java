package arcommon;

/** Stand-in for the maker's private library class, written from this project's callers: geometry helper. */
public class MathUtil {

	/** The Euclidean distance between (x1, y1) and (x2, y2). */
	public static double xyDiffToLength(int x1, int y1, int x2, int y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
}

package arcommon;

/** Stand-in for the maker's private library class, written from this project's callers: small int-array helpers. */
public class ArrayUtil {

	/** Returns a new array with the elements in reverse order. */
	public static int[] reverse(int[] array) {
		int[] result = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[array.length - 1 - i];
		}
		return result;
	}

	/** The smallest element of a non-empty array. */
	public static int min(int[] array) {
		int min = array[0];
		for (int value : array) {
			min = Math.min(min, value);
		}
		return min;
	}

	/** The largest element of a non-empty array. */
	public static int max(int[] array) {
		int max = array[0];
		for (int value : array) {
			max = Math.max(max, value);
		}
		return max;
	}
}

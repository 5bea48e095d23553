// Stand-in for the host application's core library (fr.cea.impact.core): math helpers.
package fr.cea.impact.core.utils.maths;

public final class MathUtil {
	private MathUtil() {
	}

	/**
	 * 0..n-1, for index loops.
	 */
	public static int[] count(int n) {
		int[] result = new int[n];
		for (int i = 0; i < result.length; i++) {
			result[i] = i;
		}
		return result;
	}
}

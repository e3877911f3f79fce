// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {

	@SafeVarargs
	public static <T> Set<T> set(T... values) {
		return new HashSet<>(List.of(values));
	}

	public static double pythagoras(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Rounds to the nearest multiple of step.
	 */
	public static double round(double value, double step) {
		return Math.round(value / step) * step;
	}

}

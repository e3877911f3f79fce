// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.containers;

/**
 * A fixed-column line. Columns are 1-based; columns past the end of the line give what there is,
 * or "".
 */
public class Card {

	private final String line;

	public Card(String line) {
		this.line = line;
	}

	public String v(int start, int length) {
		int from = Math.min(start - 1, line.length());
		return line.substring(from, Math.min(from + length, line.length()));
	}

	public String v(int column) {
		return v(column, 1);
	}

	@Override
	public String toString() {
		return line;
	}

}

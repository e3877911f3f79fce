// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.containers.rdf;

public class Qname {

	private final String id;

	public Qname(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}

}

// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.taxonomy;

import fi.luomus.commons.containers.rdf.Qname;

public class Taxon {

	private final Qname qname;
	private String scientificName;

	/**
	 * The second id is not used by this program, which always passes null.
	 */
	public Taxon(Qname qname, Qname checklist) {
		this.qname = qname;
	}

	public Taxon setScientificName(String scientificName) {
		this.scientificName = scientificName;
		return this;
	}

	public Qname getQname() {
		return qname;
	}

	public String getScientificName() {
		return scientificName;
	}

}

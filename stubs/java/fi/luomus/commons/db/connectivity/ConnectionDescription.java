// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.db.connectivity;

public class ConnectionDescription {

	private final String url;
	private final String username;
	private final String password;

	public ConnectionDescription(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String url() {
		return url;
	}

	public String username() {
		return username;
	}

	public String password() {
		return password;
	}

}

// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URIBuilder {

	private final StringBuilder uri;
	private char separator;

	public URIBuilder(String uri) {
		this.uri = new StringBuilder(uri);
		this.separator = uri.contains("?") ? '&' : '?';
	}

	public URIBuilder addParameter(String name, Object value) {
		uri.append(separator).append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
		separator = '&';
		return this;
	}

	public URI getURI() {
		return URI.create(uri.toString());
	}

}

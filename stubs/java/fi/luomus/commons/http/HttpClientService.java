// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.http;

import fi.luomus.commons.json.JSONArray;
import fi.luomus.commons.json.JSONObject;
import fi.luomus.commons.xml.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Reads a response body on Apache HttpClient. A status other than 200 throws with that status.
 */
public class HttpClientService {

	private final CloseableHttpClient client;

	public HttpClientService() {
		client = HttpClients.createDefault();
	}

	/**
	 * Sends HTTP basic authentication with the given credentials on every request.
	 */
	public HttpClientService(String url, String username, String password) {
		String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		client = HttpClients.custom().setDefaultHeaders(List.of(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + credentials))).build();
	}

	public JSONObject contentAsJson(HttpGet request) throws IOException {
		return new JSONObject(content(request));
	}

	public JSONArray contentAsJsonArray(HttpGet request) throws IOException {
		return new JSONArray(content(request));
	}

	public Document contentAsDocument(HttpGet request) throws IOException {
		return new Document(content(request));
	}

	private String content(HttpGet request) throws IOException {
		try (CloseableHttpResponse response = client.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new HttpResponseException(status, request.getURI() + " answered " + status);
			}
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}

	public void close() throws IOException {
		client.close();
	}

}

// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.config;

import fi.luomus.commons.db.connectivity.ConnectionDescription;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads a properties file with the keys url, username and password.
 */
public class ConfigReader {

	private final Properties properties = new Properties();

	public ConfigReader(String propertiesFile) throws IOException {
		try (Reader reader = new FileReader(propertiesFile)) {
			properties.load(reader);
		}
	}

	public ConnectionDescription connectionDescription() {
		return new ConnectionDescription(properties.getProperty("url"), properties.getProperty("username"), properties.getProperty("password"));
	}

}

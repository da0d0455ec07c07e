// The host's part: loads the connector, sets its parameters from a properties file and prints each
// entry that it reports, until it returns null.
import com.ibm.di.connector.ConnectorInterface;
import com.ibm.di.connector.ExchangeChangelogConnector;
import com.ibm.di.entry.Entry;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class ExchangeChangelogExample {
	public static void main(String[] args) throws Exception {
		Properties params = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			params.load(reader);
		}
		ConnectorInterface connector = new ExchangeChangelogConnector();
		// Each key in the file becomes a connector parameter.
		for (String name : params.stringPropertyNames()) {
			connector.setParam(name, params.getProperty(name));
		}
		connector.initialize(null);
		connector.selectEntries();
		Entry entry;
		// Null ends the loop only after the connector has waited its timeout with no new change.
		while ((entry = connector.getNextEntry()) != null) {
			System.out.println(entry);
		}
	}
}

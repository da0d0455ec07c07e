// Stand-in for the host that loads connectors: the calls that the host makes on a connector.
package com.ibm.di.connector;

import com.ibm.di.entry.Entry;

public interface ConnectorInterface {
	void setParam(String name, String value);

	void initialize(Object iniObj) throws Exception;

	void selectEntries() throws Exception;

	Entry getNextEntry() throws Exception;
}

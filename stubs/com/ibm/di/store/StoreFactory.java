// Stand-in for the host that loads connectors: hands out the persistent property store.
package com.ibm.di.store;

import java.io.File;

public class StoreFactory {
	public static PropertyStore getDefaultPropertyStore() {
		return new PropertyStore(new File(System.getProperty("propertyStore.file", "propertystore.ser")));
	}
}

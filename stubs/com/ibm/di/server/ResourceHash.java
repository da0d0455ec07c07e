// Stand-in for the host that loads connectors: messages from a resource bundle.
package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceHash {
	private final ResourceBundle mBundle;

	public ResourceHash(String bundle) {
		mBundle = ResourceBundle.getBundle(bundle);
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(mBundle.getString(key), args);
	}
}

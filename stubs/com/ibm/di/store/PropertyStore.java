// Stand-in for the host that loads connectors: a persistent property store, a map kept in a file
// by Java serialization.
package com.ibm.di.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class PropertyStore {
	private final File mFile;

	PropertyStore(File file) {
		mFile = file;
	}

	public Object getProperty(String name) throws IOException, ClassNotFoundException {
		return load().get(name);
	}

	public void setProperty(String name, Object value) throws IOException, ClassNotFoundException {
		HashMap<String, Object> map = load();
		map.put(name, value);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile))) {
			out.writeObject(map);
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> load() throws IOException, ClassNotFoundException {
		if (!mFile.exists()) {
			return new HashMap<>();
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile))) {
			return (HashMap<String, Object>) in.readObject();
		}
	}
}

// Stand-in for the host that loads connectors: an entry of attributes, each a list of values.
package com.ibm.di.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Entry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TreeMap<String, List<Object>> mAttributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Object getObject(String name) {
		List<Object> values = mAttributes.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public String getString(String name) {
		Object value = getObject(name);
		return value == null ? null : value.toString();
	}

	public void setAttribute(String name, Object value) {
		List<Object> values = new ArrayList<>();
		values.add(value);
		mAttributes.put(name, values);
	}

	public void addAttributeValue(String name, Object value) {
		mAttributes.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
	}

	public Entry clone(Entry source) {
		Entry copy = new Entry();
		for (Map.Entry<String, List<Object>> attr : source.mAttributes.entrySet()) {
			copy.mAttributes.put(attr.getKey(), new ArrayList<>(attr.getValue()));
		}
		return copy;
	}

	public String toString() {
		return mAttributes.toString();
	}
}

// Stand-in for the host that loads connectors: the LDAP connector base class, on JNDI.
package com.ibm.di.connector;

import com.ibm.di.entry.Entry;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LDAPConnector {
	private final Map<String, String> mParams = new HashMap<>();
	private String[] mModes;
	private LdapContext mLdapContext;

	public LDAPConnector() {
	}

	public void setModes(String[] modes) {
		mModes = modes;
	}

	public void setParam(String name, String value) {
		mParams.put(name, value);
	}

	public String getParam(String name) {
		return mParams.get(name);
	}

	public void initialize(Object iniObj) throws Exception {
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getParam("ldapUrl"));
		String user = getParam("ldapUsername");
		if (user != null && !user.isEmpty()) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, getParam("ldapPassword"));
		}
		String extra = getParam("jndiExtraProviderParams");
		if (extra != null) {
			for (String line : extra.split("\\R")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					env.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		mLdapContext = new InitialLdapContext(env, null);
	}

	public LdapContext getLdapContext() {
		return mLdapContext;
	}

	public Entry entry2at(SearchResult result) throws NamingException {
		Entry entry = new Entry();
		NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
		while (attrs.hasMore()) {
			Attribute attr = attrs.next();
			for (int i = 0; i < attr.size(); i++) {
				entry.addAttributeValue(attr.getID(), attr.get(i));
			}
		}
		return entry;
	}

	public void logmsg(String msg) {
		System.out.println(msg);
	}

	public boolean debugMode() {
		return "true".equalsIgnoreCase(getParam("debug"));
	}

	public void debug(String msg) {
		if (debugMode()) {
			System.out.println(msg);
		}
	}
}

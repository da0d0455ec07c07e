// Stand-in for the Exchange directory, which cannot be had here: an UnboundID in-memory LDAP
// server that keeps usn-created, usn-changed, is-Deleted and highestCommittedUSN as the real
// directory does. Deleted entries stay as tombstones, seen only with the show-deleted control.
package exchange;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.schema.Schema;

import java.net.InetAddress;

public class ExchangeDirectory extends InMemoryOperationInterceptor {
	private static final String SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

	private static final String[] SCHEMA = {
			"dn: cn=schema",
			"objectClass: top",
			"objectClass: subschema",
			"attributeTypes: ( 1.3.6.1.4.1.32473.1.1.1 NAME 'usn-created' EQUALITY integerMatch ORDERING integerOrderingMatch"
					+ " SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
			"attributeTypes: ( 1.3.6.1.4.1.32473.1.1.2 NAME 'usn-changed' EQUALITY integerMatch ORDERING integerOrderingMatch"
					+ " SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
			"attributeTypes: ( 1.3.6.1.4.1.32473.1.1.3 NAME 'is-Deleted' EQUALITY booleanMatch"
					+ " SYNTAX 1.3.6.1.4.1.1466.115.121.1.7 SINGLE-VALUE )",
			"objectClasses: ( 1.3.6.1.4.1.32473.1.2.1 NAME 'exchangeUsnObject' AUXILIARY"
					+ " MAY ( usn-created $ usn-changed $ is-Deleted ) )" };

	private InMemoryDirectoryServer mServer;
	/**
	 * The counter exists only in memory and starts at 0 for each server, so USNs begin again at 1
	 * after every start. A real directory keeps its USNs in its database across restarts.
	 */
	private int mHighestUsn = 0;

	private synchronized String nextUsn() {
		return String.valueOf(++mHighestUsn);
	}

	private synchronized String highestUsn() {
		return String.valueOf(mHighestUsn);
	}

	public static InMemoryDirectoryServer start(int port, String baseDn) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(SCHEMA))));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), port,
				null));
		ExchangeDirectory interceptor = new ExchangeDirectory();
		config.addInMemoryOperationInterceptor(interceptor);
		interceptor.mServer = new InMemoryDirectoryServer(config);
		interceptor.mServer.startListening();
		return interceptor.mServer;
	}

	@Override
	public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
		AddRequest add = request.getRequest().duplicate();
		String usn = nextUsn();
		add.addAttribute("objectClass", "exchangeUsnObject");
		add.replaceAttribute("usn-created", usn);
		add.replaceAttribute("usn-changed", usn);
		request.setRequest(add);
	}

	@Override
	public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
		ModifyRequest modify = request.getRequest().duplicate();
		modify.addModification(new Modification(ModificationType.REPLACE, "usn-changed", nextUsn()));
		request.setRequest(modify);
	}

	/** Leaves a tombstone instead of removing the entry, and answers success. */
	@Override
	public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
		mServer.modify(request.getRequest().getDN(), new Modification(ModificationType.REPLACE, "is-Deleted", "TRUE"),
				new Modification(ModificationType.REPLACE, "usn-changed", nextUsn()));
		throw new LDAPException(ResultCode.SUCCESS);
	}

	@Override
	public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
		SearchRequest search = request.getRequest().duplicate();
		if (search.removeControl(SHOW_DELETED_OID) == null) {
			search.setFilter(Filter.createANDFilter(search.getFilter(), Filter.createNOTFilter(Filter.createEqualityFilter(
					"is-Deleted", "TRUE"))));
		}
		request.setRequest(search);
	}

	@Override
	public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
		if (result.getSearchEntry().getDN().isEmpty()) {
			Entry rootDse = result.getSearchEntry().duplicate();
			rootDse.setAttribute(new Attribute("highestCommittedUSN", highestUsn()));
			result.setSearchEntry(rootDse);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3890;
		String baseDn = args.length > 1 ? args[1] : "o=Example";
		InMemoryDirectoryServer server = start(port, baseDn);
		System.out.println("Exchange directory stand-in for " + baseDn + " listening on ldap://localhost:"
				+ server.getListenPort());
		Thread.currentThread().join();
	}
}

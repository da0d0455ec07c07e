/*
 * Checks what the connector reports against an in-memory directory that starts each test holding
 * o=Example, Alice and Bob. Each connector gets a short sleep interval and timeout, and each
 * reported entry is reduced to a "changeType name" string. A position is kept either in a USN file
 * or in the default property store under an iteratorStateKey. Most tests build a second connector,
 * or restart one, to see what position the first left behind.
 */
package com.ibm.di.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.ALState;
import com.ibm.di.store.StoreFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import exchange.ExchangeDirectory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs the connector as the host does, against the directory stand-in. */
class ExchangeChangelogConnectorTest {
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("exchangechglogconnector");

	@TempDir
	Path dir;

	private InMemoryDirectoryServer server;
	private LDAPConnection ldap;
	private String usnFile;

	@BeforeEach
	void startDirectory() throws Exception {
		// Port 0 lets the listener take any free port, which connector() reads back with
		// getListenPort.
		server = ExchangeDirectory.start(0, "o=Example");
		ldap = server.getConnection();
		// The base entry must exist before the people under it, and the interceptor numbers adds
		// in order, so o=Example gets USN 1, Alice 2 and Bob 3.
		ldap.add("dn: o=Example", "objectClass: organization", "o: Example");
		add("Alice");
		add("Bob");
		usnFile = dir.resolve("usn.properties").toString();
		// StoreFactory reads this property, so each test's property store lives in its own
		// temporary folder and no stored position carries over between tests.
		System.setProperty("propertyStore.file", dir.resolve("store.ser").toString());
	}

	@AfterEach
	void stopDirectory() {
		ldap.close();
		// Passing true also closes connections that are still open, including any the connector
		// under test left behind.
		server.shutDown(true);
	}

	private void add(String cn) throws Exception {
		ldap.add("dn: cn=" + cn + ",o=Example", "objectClass: person", "cn: " + cn, "sn: " + cn);
	}

	private void modify(String cn) throws Exception {
		ldap.modify("cn=" + cn + ",o=Example", new Modification(ModificationType.REPLACE, "sn", "changed"));
	}

	private void delete(String cn) throws Exception {
		ldap.delete("cn=" + cn + ",o=Example");
	}

	/** A connector with its parameters set (name, value, ...) and initialized. */
	private ExchangeChangelogConnector connector(String... params) throws Exception {
		ExchangeChangelogConnector connector = new ExchangeChangelogConnector();
		connector.setParam("ldapUrl", "ldap://localhost:" + server.getListenPort());
		connector.setParam("ldapSearchBase", "o=Example");
		connector.setParam("sleepInterval", "1");
		connector.setParam("timeout", "1");
		// params is taken as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. The pairs are set after the defaults, so a name given
		// here, such as timeout, is the value set last.
		for (int i = 0; i < params.length; i += 2) {
			connector.setParam(params[i], params[i + 1]);
		}
		connector.initialize(null);
		return connector;
	}

	private static String describe(Entry entry) {
		// The base entry has no cn, so it is described by its o value and shows as "add Example".
		String name = entry.getString("cn") != null ? entry.getString("cn") : entry.getString("o");
		return entry.getString("changeType") + " " + name;
	}

	/** What the connector reports after selectEntries, until getNextEntry returns null. */
	private static List<String> drain(ExchangeChangelogConnector connector) throws Exception {
		List<String> reported = new ArrayList<>();
		// Stops at the first null, which the connector returns once it has waited out its timeout
		// with nothing new.
		for (Entry entry = connector.getNextEntry(); entry != null; entry = connector.getNextEntry()) {
			reported.add(describe(entry));
		}
		return reported;
	}

	private static List<String> run(ExchangeChangelogConnector connector) throws Exception {
		connector.selectEntries();
		return drain(connector);
	}

	@Test
	void fullSynchronizationReportsLiveEntriesAsAdds() throws Exception {
		// Carol is deleted before any run, leaving a tombstone. A full sync from 0 must list only
		// the live entries, in the order of their USNs 1, 2 and 3.
		add("Carol");
		delete("Carol");
		assertEquals(List.of("add Example", "add Alice", "add Bob"), run(connector("iteratorStateKey", "k", "startAt", "0")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "false", "true" })
	void laterRunReportsModifiesAndDeletes(String deletedAttributeVisible) throws Exception {
		// The first run only records a position past Bob in the file. The second run must see
		// Alice's modify (USN 4) and Bob's delete (USN 5) with either deletedAttributeVisible
		// value.
		run(connector("usnFileName", usnFile));
		modify("Alice");
		delete("Bob");
		assertEquals(List.of("modify Alice", "delete Bob"),
				run(connector("usnFileName", usnFile, "deletedAttributeVisible", deletedAttributeVisible)));
	}

	@Test
	void usnFileIsWrittenEveryStepAndIsTheOnlySourceRead() throws Exception {
		// This connector reads only the base entry, so both the file and the store under k stand
		// just past USN 1.
		ExchangeChangelogConnector first = connector("usnFileName", usnFile, "iteratorStateKey", "k");
		first.selectEntries();
		assertEquals("add Example", describe(first.getNextEntry()));
		// The store under k now holds the same position; the file alone moves on from here.
		assertEquals(List.of("add Alice", "add Bob"), run(connector("usnFileName", usnFile)));
		// The file now stands past Bob while the store under k is still past USN 1. An empty
		// result shows that the position comes from the file, not the store.
		assertEquals(List.of(), run(connector("usnFileName", usnFile, "iteratorStateKey", "k")));
	}

	@Test
	void positionInPropertyStoreLastsForTheNextConnector() throws Exception {
		// After this full run, the position past Bob sits in store.ser. A new connector with key k
		// and no startAt must resume from it and report only the modify, which is USN 4.
		run(connector("iteratorStateKey", "k", "startAt", "0"));
		assertTrue(Files.exists(dir.resolve("store.ser")));
		modify("Alice");
		assertEquals(List.of("modify Alice"), run(connector("iteratorStateKey", "k")));
	}

	@Test
	void startAtEndOfDataSkipsExistingEntries() throws Exception {
		assertEquals(List.of(), run(connector("iteratorStateKey", "k", "startAt", "EOD")));
		add("Dave");
		// The position stored by the first EOD run wins over startAt EOD here. If EOD were applied
		// again, Dave (USN 4) would be skipped.
		assertEquals(List.of("add Dave"), run(connector("iteratorStateKey", "k", "startAt", "EOD")));
	}

	@Test
	void waitsForChangesUntilTimeout() throws Exception {
		ExchangeChangelogConnector connector = connector("iteratorStateKey", "k", "startAt", "EOD", "timeout", "3");
		connector.selectEntries();
		Thread writer = new Thread(() -> {
			try {
				// The one-second delay makes getNextEntry wait for a change that arrives during
				// its sleep loop.
				Thread.sleep(1000);
				add("Dave");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		assertEquals("add Dave", describe(connector.getNextEntry()));
		writer.join();
		long start = System.currentTimeMillis();
		assertNull(connector.getNextEntry());
		// Only a lower bound well under the 3-second timeout is checked, which leaves room for
		// timing slack.
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}

	@Test
	void nonNumericWaitValuesWarnAndFallBack() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The warnings are printed while the connector is initialized, so output is captured only
		// around connector(). The finally block restores System.out even if building fails.
		System.setOut(new PrintStream(printed, true));
		ExchangeChangelogConnector connector;
		try {
			connector = connector("iteratorStateKey", "k", "startAt", "EOD", "sleepInterval", "x", "timeout", "y");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(message("CONNECTOR.EXCHANGECHGLG.SLEEPINTERVAL.WARN", "x", "0")));
		assertTrue(printed.toString().contains(message("CONNECTOR.EXCHANGECHGLG.TIMEOUT.WARN", "y", "5")));
		connector.selectEntries();
		long start = System.currentTimeMillis();
		assertNull(connector.getNextEntry());
		// The 4.5-second bound matches the fallback timeout of 5 from the warning, rather than the
		// invalid "y".
		assertTrue(System.currentTimeMillis() - start >= 4500);
	}

	@Test
	void restartResumesFromCheckpointOnce() throws Exception {
		ExchangeChangelogConnector first = connector("usnFileName", usnFile);
		first.selectEntries();
		first.getNextEntry();
		first.getNextEntry();
		// The checkpoint is taken after Example and Alice, so it points just before Bob. Draining
		// then moves the first connector's file past Bob.
		Entry checkpoint = first.getCheckpointInformation();
		drain(first);

		ExchangeChangelogConnector restarted = connector("usnFileName", usnFile);
		restarted.prepareForRestart(new ALState(), checkpoint, 0);
		assertEquals(List.of("add Bob"), run(restarted));
		// The checkpoint is applied only to the first selectEntries after the restart. The second
		// run resumes from the file, which is now past Bob.
		assertEquals(List.of(), run(restarted));
	}

	@Test
	void setUsnValuesMovesThePosition() throws Exception {
		ExchangeChangelogConnector first = connector("usnFileName", usnFile);
		run(first);
		Entry position = first.getUsnValues();
		add("Dave");
		// A separate file keeps the first connector's position from reaching this one. Only
		// setUsnValues, called after selectEntries, moves it past Bob, so Dave (USN 4) alone is
		// reported.
		ExchangeChangelogConnector second = connector("usnFileName", dir.resolve("other.properties").toString());
		second.selectEntries();
		second.setUsnValues(position);
		assertEquals(List.of("add Dave"), drain(second));
	}

	@Test
	void configurationErrorsStopSelectEntries() throws Exception {
		// Each connector initializes without error, so these configuration checks happen in
		// selectEntries. The cases are: no USN storage given, startAt "1", and a key with nothing
		// stored and no startAt.
		assertSelectFails(message("CONNECTOR.EXCHANGECHGLG.USN.STORAGE.NOT.SPECIFIED"), connector("startAt", "0"));
		assertSelectFails(message("CONNECTOR.EXCHANGECHGLG.ERROR.INVALID.START.AT.PARAMETER", "1"),
				connector("iteratorStateKey", "k", "startAt", "1"));
		assertSelectFails(message("CONNECTOR.EXCHANGECHGLG.ERROR.START.AT.PARAMETER.NOT"), connector("iteratorStateKey", "k"));
	}

	@Test
	void badPositionDataIsRefusedOrFallsBack() throws Exception {
		ExchangeChangelogConnector connector = connector("usnFileName", usnFile);
		assertThrows(Exception.class, () -> connector.prepareForRestart(new ALState(), null, 0));
		Entry incomplete = connector.getUsnValues();
		// In the Entry stub, setAttribute with null stores a one-element list holding null, so
		// getObject gives null and the attribute counts as missing.
		incomplete.setAttribute("END_USN", null);
		Exception e = assertThrows(Exception.class, () -> connector.setUsnValues(incomplete));
		assertEquals(message("CONNECTOR.EXCHANGECHGLG.USN.ENTRY.DOES.NOT.CONTAIN.ATTRIBUTE", "END_USN"), e.getMessage());

		// The file is overwritten after initialize but before selectEntries, so this run reads it.
		// An unparsable START_USN makes the run fall back to a full sync.
		Files.writeString(Path.of(usnFile), "START_USN=not a number\n");
		assertEquals(List.of("add Example", "add Alice", "add Bob"), run(connector));
	}

	private static String message(String key, Object... args) {
		return MessageFormat.format(MESSAGES.getString(key), args);
	}

	private static void assertSelectFails(String expected, ExchangeChangelogConnector connector) {
		// The message is compared exactly, so the arguments formatted in by message() must match
		// the connector's.
		assertEquals(expected, assertThrows(Exception.class, connector::selectEntries).getMessage());
	}
}

package com.ibm.di.connector;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.ALState;
import com.ibm.di.server.CheckpointRestartInterface;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.server.Trace;
import com.ibm.di.store.StoreFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;

/**
 * Iterator that reports adds, modifies and deletes in an Exchange directory. It walks usn-created
 * and then usn-changed across a mask <mStartUsn,mEndUsn> and saves its position after every step.
 */
public class ExchangeChangelogConnector extends LDAPConnector implements ConnectorInterface, CheckpointRestartInterface {
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp \n" + "(c) Copyright Example Corp. 2003, 2006"
			+ "     All Rights Reserved. \n"
			+ "US Government Users Restricted Rights - Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

	private static final String PROPERTIES_FILE = "exchangechglogconnector";

	public static final String PARAM_LDAP_SEARCH_BASE = "ldapSearchBase";
	public static final String PARAM_USN_FILE_NAME = "usnFileName";
	public static final String PARAM_USN_STORE_PARAM_NAME = "iteratorStateKey";
	public static final String PARAM_START_AT = "startAt";
	public static final String PARAM_DELETED_ATTRIBUTE_VISIBLE = "deletedAttributeVisible";
	public static final String PARAM_SLEEP_INTERVAL = "sleepInterval";
	public static final String PARAM_TIMEOUT = "timeout";

	private static final String START_AT_ZERO = "0";
	private static final String START_AT_END_OF_DATA = "EOD";

	public final static String ATTR_CHANGE_TYPE = "changeType";
	public final static String CHANGE_TYPE_ADD = "add";
	public final static String CHANGE_TYPE_MODIFY = "modify";
	public final static String CHANGE_TYPE_DELETE = "delete";

	public final static String EXCHANGE_ATTR_USN_CHANGED = "usn-changed";
	public final static String EXCHANGE_ATTR_USN_CREATED = "usn-created";
	public final static String EXCHANGE_ATTR_IS_DELETED = "is-Deleted";

	public final static String EXCHANGE_ATTR_HIGHEST_COMMITTED_USN = "highestCommittedUSN";

	public final static String PROP_START_USN = "START_USN";
	public final static String PROP_END_USN = "END_USN";
	public final static String PROP_CURRENT_USN_CREATED = "CURRENT_USN_CREATED";
	public final static String PROP_CURRENT_USN_CHANGED = "CURRENT_USN_CHANGED";

	private static final String PROP_USN_HEADER = "USN values needed for the next synchonization with Exchange Directory Service";

	private static final long RETURNED_ENTRIES_COUNT_LIMIT = 1; // maximum number of entries per retrieval from Exchange

	private int mStartUsn = 0; // lowest USN for retrieving from the Exchange directory
	private int mEndUsn = 0; // highest USN for retrieving from the Exchange directory
	private int mCurrentUsnCreated = 0; // value of next created attribute to be checked
	private int mCurrentUsnChanged = 0; // value of next changed attribute to be checked

	private Entry mRestartProps = null; // Restart Properties
	private boolean mDeletedAttributeVisible = false;
	private int mSleepInterval = 0; // sleep interval in seconds
	private int mTimeout = 0; // timeout waiting for the next changed entry, in seconds

	private String mUsnFileName = null; // file for storing the start and end USN values
	private String mUsnStoreParamName = null; // name of the persistent property store attribute for storing the start and end USN values
	private String mStartAt = null; // 0 or EOD

	private SearchControls mSearchConstraints;

	private Control mShowDeletedControl = null;
	private Control[] mCtrlArray = null;

	private static ResourceHash sResHash = new ResourceHash(PROPERTIES_FILE);

	public ExchangeChangelogConnector() {
		super();
		Trace.entrymid(this, "ExchangeChangelogConnector");
		setModes(new String[] { "Iterator" });
		Trace.exitmid(this, "ExchangeChangelogConnector");
	}

	public void initialize(Object iniObj) throws Exception {
		Trace.entrymin(this, "initialize", iniObj);
		// Asks for objectGUID and objectSid as binary values. This is set before super.initialize
		// runs.
		setParam("jndiExtraProviderParams", "java.naming.ldap.attributes.binary:objectGUID objectSid");

		super.initialize(iniObj);

		mUsnFileName = getParam(PARAM_USN_FILE_NAME);
		if (mUsnFileName != null && mUsnFileName.trim().length() == 0) {
			mUsnFileName = null;
		}

		mUsnStoreParamName = getParam(PARAM_USN_STORE_PARAM_NAME);
		if (mUsnStoreParamName != null && mUsnStoreParamName.trim().length() == 0) {
			mUsnStoreParamName = null;
		}

		mStartAt = getParam(PARAM_START_AT);
		if (mStartAt != null && mStartAt.trim().length() == 0) {
			mStartAt = null;
		}

		// A missing or non-numeric value becomes 0 with a warning, and negatives are clamped to 0.
		// 0 disables sleeping in getNextEntry.
		String sleepIntervalStr = getParam(PARAM_SLEEP_INTERVAL);
		try {
			mSleepInterval = Integer.parseInt(sleepIntervalStr);
		} catch (NumberFormatException nfe) {
			mSleepInterval = 0;
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.SLEEPINTERVAL.WARN", new Object[] { sleepIntervalStr,
					mSleepInterval + "" }));
		}
		if (mSleepInterval < 0) {
			mSleepInterval = 0;
		}

		// A missing or non-numeric value becomes 5 seconds. A negative value becomes 0, which
		// getNextEntry treats as no timeout.
		String timeoutStr = getParam(PARAM_TIMEOUT);
		try {
			mTimeout = Integer.parseInt(timeoutStr);
		} catch (NumberFormatException nfe) {
			mTimeout = 5; // 5 seconds
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.TIMEOUT.WARN", new Object[] { timeoutStr, mTimeout + "" }));
		}
		if (mTimeout < 0) {
			mTimeout = 0;
		}

		String deletedAttrVisParam = getParam(PARAM_DELETED_ATTRIBUTE_VISIBLE);
		// Only "true", in any case, enables this. It decides whether deletes are detected from the
		// entry's is-Deleted value or by a second search.
		mDeletedAttributeVisible = (deletedAttrVisParam != null && deletedAttrVisParam
				.equalsIgnoreCase("true"));

		mSearchConstraints = new SearchControls();
		mSearchConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// retrieveEntry reads only the first result, so one entry per search is all it can use.
		mSearchConstraints.setCountLimit(RETURNED_ENTRIES_COUNT_LIMIT); // maximum number of entries retrieved in one iteration

		mShowDeletedControl = new ShowDeletedControl();

		Trace.entrymin(this, "initialize");
	}

	private void getUsnValuesFromEntry(Entry restartProps) throws Exception {
		Trace.entrymax(this, "getUsnValuesFromEntry", restartProps);

		mStartUsn = getUsnIntValue(restartProps, PROP_START_USN);
		mEndUsn = getUsnIntValue(restartProps, PROP_END_USN);
		mCurrentUsnCreated = getUsnIntValue(restartProps, PROP_CURRENT_USN_CREATED);
		mCurrentUsnChanged = getUsnIntValue(restartProps, PROP_CURRENT_USN_CHANGED);

		Trace.exitmax(this, "getUsnValuesFromEntry");
	}

	/**
	 * packUsnValues stores Integer objects. Any other object is parsed from its string form, and a
	 * missing attribute throws.
	 */
	private int getUsnIntValue(Entry restartProps, String attrName) throws Exception {
		Trace.entrymax(this, "getUsnIntValue", restartProps, attrName);

		Object usnObject = restartProps.getObject(attrName);
		if (usnObject == null) {
			throw new Exception(sResHash.getString("CONNECTOR.EXCHANGECHGLG.USN.ENTRY.DOES.NOT.CONTAIN.ATTRIBUTE", attrName));
		}
		if (usnObject instanceof Integer) {
			Trace.exitmax(this, "getUsnIntValue");
			return ((Integer) usnObject);
		}
		Trace.exitmax(this, "getUsnIntValue");
		return Integer.parseInt(usnObject.toString());
	}

	private void setZeroUsnValues() {
		Trace.entrymax(this, "setZeroUsnValues");

		mStartUsn = 0;
		mEndUsn = 0;
		mCurrentUsnCreated = 0;
		mCurrentUsnChanged = 0;

		Trace.exitmax(this, "setZeroUsnValues");
		logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.USN.VALUES.SET.TO.ZERO.FULL.SYNCHRONIZATION"));
	}

	private void logUsnValues() {
		Trace.entrymax(this, "logUsnValues");

		logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PROP.START.USN.NAME.VALUE", new Object[] { String
				.valueOf(mStartUsn) }));
		logmsg(sResHash
				.getString("CONNECTOR.EXCHANGECHGLG.PROP.END.USN.NAME.VALUE", new Object[] { String.valueOf(mEndUsn) }));
		logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PROP.CURRENT.USN.CREATED.NAME.VALUE", new Object[] { String
				.valueOf(mCurrentUsnCreated) }));
		logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PROP.CURRENT.USN.CHANGED.NAME.VALUE", new Object[] { String
				.valueOf(mCurrentUsnChanged) }));

		Trace.exitmax(this, "logUsnValues");
	}

	private void debugUsnValues() {
		if (debugMode()) {
			debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PROP.START.USN.NAME.VALUE", new Object[] { String
					.valueOf(mStartUsn) }));
			debug(sResHash
					.getString("CONNECTOR.EXCHANGECHGLG.PROP.END.USN.NAME.VALUE", new Object[] { String.valueOf(mEndUsn) }));
			debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PROP.CURRENT.USN.CREATED.NAME.VALUE", new Object[] { String
					.valueOf(mCurrentUsnCreated) }));
			debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PROP.CURRENT.USN.CHANGED.NAME.VALUE", new Object[] { String
					.valueOf(mCurrentUsnChanged) }));
		}
	}

	/**
	 * Source order: restart data first, then the USN file, then the persistent store key, then
	 * startAt. A USN file, when set, is the only source read even if a store key is also set, but
	 * storeUSNForNextSynch writes to both.
	 */
	protected void getStartUsnValues() throws Exception {
		Trace.entrymax(this, "getStartUsnValues");

		if (mRestartProps != null) {
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.CONNECTOR.IS.RESTARTING.WILL.GET"));
			try {
				getUsnValuesFromEntry(mRestartProps);
			} catch (Exception e) {
				String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.COULD.NOT.RETRIEVE.USN.VALUES.FROM.RESTART.DATA", e
						.toString());
				logmsg(msg);
				Trace.exception(this, "getStartUsnValues", e, msg);
				throw e;
			}

			// Restart data applies to one selectEntries only; later selections read the file or
			// the store.
			mRestartProps = null; // use restart properties only once - do not use in next selectEntries method invocation

			Trace.exitmax(this, "getStartUsnValues");
			return;
		}

		// Exchange Server keeps two important attributes updated on every entry
		// - usn-created - Update Sequence Number that is set to a value of highestCommittedUSN when one was created.
		// - usn-changed - Update Sequence Number that is updated to a value of highestCommittedUSN when one is changed.

		// This means at any time we have a mask (intervals of values of Update Sequence of Numbers) containing
		// <mStartUSN,mEndUSN> interval and cannot receive entries with usn-created <= mStartUSN (checkpointed) and also
		// cannot receive entries with usn-changed <= mEndUSN

		if (mUsnFileName != null) { // get USN values from a file
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.WILL.READ.START.USN.VALUES.FROM.FILE", mUsnFileName));
			try {
				Properties prop = new Properties();

				FileInputStream fis = new FileInputStream(mUsnFileName);
				prop.load(fis);
				try {
					fis.close();
				} catch (IOException e) {
					String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.COULD.NOT.CLOSE.USN.PROPERTIES.FILE", new Object[] {
							mUsnFileName, e.toString() });
					debug(msg);
					Trace.exception(this, "getStartUsnValues", e, msg);
					// we can continue, the error is non fatal
				}

				// A missing key makes parseInt throw. Like any other read failure, this ends in
				// the catch below, which falls back to zeros and a full synchronization instead of
				// an error.
				mStartUsn = Integer.parseInt(prop.getProperty(PROP_START_USN));
				mEndUsn = Integer.parseInt(prop.getProperty(PROP_END_USN));
				mCurrentUsnCreated = Integer.parseInt(prop.getProperty(PROP_CURRENT_USN_CREATED));
				mCurrentUsnChanged = Integer.parseInt(prop.getProperty(PROP_CURRENT_USN_CHANGED));
			} catch (Exception e) {
				String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.COULD.NOT.READ.START.USN.VALUES.FROM.FILE",
						new Object[] { mUsnFileName, e.toString() });
				logmsg(msg);
				Trace.exception(this, "getStartUsnValues", e, msg);

				// if we are here, we cannot read from the file - set to zero
				setZeroUsnValues();
			}

			Trace.exitmax(this, "getStartUsnValues");
			return;
		}

		// Reached only without a USN file, so the store key is required here.
		if (mUsnStoreParamName == null) {
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.ITERATOR.STATE.STORE.PARAMETER"));
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.AT.LEAST.ONE.OF.THE.PARAMETERS"));
			throw new Exception(sResHash.getString("CONNECTOR.EXCHANGECHGLG.USN.STORAGE.NOT.SPECIFIED"));
		}

		// get USN values from persistent parameter store
		Entry usnEntry = null;
		try {
			usnEntry = (Entry) StoreFactory.getDefaultPropertyStore().getProperty(mUsnStoreParamName);
		} catch (Exception e) {
			String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.ON.ACCESS.TO.THE.PERSISTENT.PARAMETER.STORE", e
					.toString());
			logmsg(msg);
			Trace.exception(this, "getStartUsnValues", e, msg);
			throw e;
		}
		if (usnEntry != null) { // USN values found for the specified persistent parameter store key
			if (debugMode()) {
				debug(sResHash.getString(
						"CONNECTOR.EXCHANGECHGLG.WILL.READ.START.USN.VALUES.FROM.PERSISTENT.PARAMETER.STORE.PARAMETER",
						mUsnStoreParamName));
			}
			try {
				getUsnValuesFromEntry(usnEntry);
			} catch (Exception e) {
				String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.COULD.NOT.RETRIEVE.START.USN.VALUES.FROM.PERSISTENT.PARAMETER",
						new Object[] { mUsnStoreParamName, e.toString() });
				logmsg(msg);
				Trace.exception(this, "getStartUsnValues", e, msg);
				throw e;
			}
		} else { // USN values not found for the specified persistent parameter store key - use the startAt parameter if specified
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PARAMETER.NOT.FOUND", mUsnStoreParamName));
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.WILL.USE.THE.START.AT.PARAMETER"));

			if (mStartAt == null) { // no startAt parameter => exception
				throw new Exception(sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.START.AT.PARAMETER.NOT"));
			}
			// use startAt = 0 or EOD
			if (mStartAt.equalsIgnoreCase(START_AT_ZERO)) { // full synchronization (from the very beginning)
				setZeroUsnValues();
			} else if (mStartAt.equalsIgnoreCase(START_AT_END_OF_DATA)) { // don't synchronize the existing data, just the
				// future changes
				try {
					// Starting one past the current highest committed USN skips all existing data.
					// The end of 0 triggers the adjustment in selectEntries.
					mStartUsn = getHighestCommittedUsn() + 1;
					mEndUsn = 0;
					mCurrentUsnCreated = 0;
					mCurrentUsnChanged = 0;
					logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.SYNCHRONIZATION.FROM.END.OF.DATA"));
				} catch (Exception e) {
					String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.SYNCHRONIZATION.FROM.END.OF.DATA.REQUESTED", e
							.toString());
					logmsg(msg);
					Trace.exception(this, "getStartUsnValues", e, msg);
					throw e;
				}
			} else { // invalid startAt parameter value => exception
				String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.INVALID.START.AT.PARAMETER", mStartAt);
				logmsg(msg);
				throw new Exception(msg);
			}
		}

	}

	public void selectEntries() throws Exception {
		Trace.entrymax(this, "selectEntries");

		getStartUsnValues();

		if (debugMode()) {
			debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.START.USN.VALUES"));
			debugUsnValues();
		}

		// Restored counters can be out of step with the mask. The checks below realign them, which
		// may deliver again some entries from the current mask. For startAt=EOD the start is the
		// highest committed USN plus 1 with an end of 0, so the first check sets the end to that
		// USN, one below the start. For startAt=0 all values stay 0, so the first mask is <0,0>
		// and the next is <1,highest committed USN>.
		boolean wereValuesAdjusted = false;

		// do some checking reg. values
		if (mEndUsn < mStartUsn) { // when the end USN is lower than the start USN (no mask) then take the highest committed
			// number and set to mEndUSN
			mEndUsn = getHighestCommittedUsn();
			mCurrentUsnCreated = mStartUsn;
			mCurrentUsnChanged = 0;
			wereValuesAdjusted = true;
		}
		// A created counter past the end is never a valid add position, so additions restart from
		// the start of the mask.
		if (mCurrentUsnCreated > mEndUsn) { // when current value is not valid then synch from the start of the mask
			if (debugMode()) {
				debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.INITIAL.PROP.CURRENT.USN.CREATED"));
			}

			mCurrentUsnCreated = mStartUsn;
			mCurrentUsnChanged = 0;
			wereValuesAdjusted = true;
		}
		// With both counters below the start, neither phase has a valid position, so additions
		// restart at the start of the mask.
		if (mCurrentUsnCreated < mStartUsn && mCurrentUsnChanged < mStartUsn) {
			if (debugMode()) {
				debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.BOTH.PROP.CURRENT.USN.CHANGED"));
			}

			mCurrentUsnCreated = mStartUsn;
			mCurrentUsnChanged = 0;
			wereValuesAdjusted = true;
		}

		if (debugMode() && wereValuesAdjusted) {
			debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.START.USN.VALUES.INTERNALLY.ADJUSTED"));
			debugUsnValues();
		}

		// The control is marked critical and is sent on every later request of this context, so
		// that entries with is-Deleted=TRUE can match the searches.
		mCtrlArray = new Control[] { mShowDeletedControl };

		getLdapContext().setRequestControls(mCtrlArray);

		Trace.exitmax(this, "selectEntries");
	}

	protected int getHighestCommittedUsn() throws Exception {
		Trace.entrymax(this, "getHighestCommittedUsn");

		int hcomUsn = -1;

		Attributes attrs = getLdapContext().getAttributes("");
		if (attrs != null) {
			Attribute hcomUsnAttr = attrs.get(EXCHANGE_ATTR_HIGHEST_COMMITTED_USN);
			if (hcomUsnAttr != null) {
				Object hcomUsnVal = hcomUsnAttr.get();
				hcomUsn = Integer.parseInt(hcomUsnVal.toString());
			}
		}
		// -1 stays only when the attribute is absent, and that is treated as fatal. A non-numeric
		// value throws from the parse above instead.
		if (hcomUsn == -1) { // could not get the highest committed usn value
			logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.COULD.NOT.GET.HIGHEST.COMMITTED.USN.I"));
			throw new Exception(sResHash.getString("CONNECTOR.EXCHANGECHGLG.COULD.NOT.GET.HIGHEST.COMMITTED.USN.E"));
		}

		Trace.exitmax(this, "getHighestCommittedUsn", hcomUsn);
		return hcomUsn;
	}

	protected Entry retrieveEntry(String filter) throws NamingException {
		Trace.entrymax(this, "retrieveEntry", filter);

		Entry result = null;

		if (debugMode()) {
			debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.LDAP.SEARCH.QUERY", filter));
		}

		try {
			NamingEnumeration searchResults = getLdapContext().search(getParam(PARAM_LDAP_SEARCH_BASE), filter,
					mSearchConstraints);
			if (searchResults.hasMore()) {
				result = entry2at((SearchResult) searchResults.next());
			}
			searchResults.close();
		} catch (PartialResultException pre) {
			Trace.exception(this, "retrieveEntry", pre, "partialresult");
			if (debugMode()) {
				debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.PARTIAL.RESULT.EXCEPTION.CAUGHT", pre.toString()));
			}
			result = null;
		}

		Trace.exitmax(this, "retrieveEntry", result);
		return result;
	}

	/**
	 * Loops until an entry is found or the timeout passes, and returns null after a timeout. Each
	 * returned entry carries changeType add, modify or delete.
	 */
	public Entry getNextEntry() throws Exception {
		Trace.entrymin(this, "getNextEntry");

		Entry nextEntry = null;

		long startTime = System.currentTimeMillis();
		boolean timeouted = false;
		int sleepIntervalCount = 0;

		do {
			boolean wasFound = false;

			if (mCurrentUsnCreated >= mStartUsn) { // we have to or might have still some entries to retrieve by the usn-create
				// search

				/*
				 * When looking for the ADDs, the mCurrentUsnCreated <= mEndUsn condition fits. Should the end USN be lesser than
				 * start USN then is for sure mCurrentUsnCreated > mEndUsn. NOTE: The case when mCurrentUsnCreated between
				 * mStartUsn and mEndUsn is prevented in the checkpoint/restart section of selectEntries method.
				 * 
				 * When mEndUsn > mStartUsn then the equation whether mCurrentUsnCreated > mEndUsn is false or true depending on
				 * the current value of mCurrentUsnCreated. When false, we have to proceed with searching for another addition
				 * entry. There might have been newly created entries. When true, we have to switch to searching for
				 * modifications and deletions right away.
				 */
				if (mStartUsn <= mEndUsn) { // look for additions where mCurrentUsnCreated <= mEndUsn
					// Each search probes exactly one usn-created value, so a mask of N USNs can
					// cost up to N searches before an entry turns up.
					while (nextEntry == null && mCurrentUsnCreated <= mEndUsn) {
						// get only the entries that are NOT marked as deleted or were deleted AFTER this mask of USNs
						String filter = "(&(" + EXCHANGE_ATTR_USN_CREATED + "=" + mCurrentUsnCreated + ")" + "(!(&("
								+ EXCHANGE_ATTR_IS_DELETED + "=TRUE)(" + EXCHANGE_ATTR_USN_CHANGED + "<=" + mEndUsn + "))))";

						// The filter leaves out entries that were marked deleted at or before
						// mEndUsn, so an object added and deleted within one mask is never
						// reported. The counter moves on whether or not an entry was found, so
						// after a hit it names the next USN to check.
						nextEntry = retrieveEntry(filter);
						mCurrentUsnCreated++;
					}
				}

				// since the mCurrentUsnCreated is the next value to check for retrieval the condition for checking the additions
				// states as follows
				boolean needToSwitchToModifySearch = (nextEntry == null || (mCurrentUsnCreated > mEndUsn));

				if (nextEntry == null) { // no entry was found for the current value of usn-created
					wasFound = false;
				} else { // entry was found for the current value of usn-created
					wasFound = true;
					nextEntry.addAttributeValue(ATTR_CHANGE_TYPE, CHANGE_TYPE_ADD);

					if (mCurrentUsnCreated > mEndUsn) {
						// the next value for the usn-created is out of the current <mStartUsn, mEndUsn> mask - we HAVE TO
						// SWITCH to searching the modified entries
						needToSwitchToModifySearch = true;
					}
				}

				if (needToSwitchToModifySearch) { // we have to switch to search for the modifications/deletes
					// Dropping below mStartUsn makes the check at the top of the loop fail, so the
					// next pass runs the modify/delete branch. Example: mask <100,150> gives
					// created 99 and changed 100.
					mCurrentUsnCreated = mStartUsn - 1; // DO NOT ASK FOR ADDITIONS USN VALUES INSIDE THE MASK
					mCurrentUsnChanged = mStartUsn; // switched to search for the first modified entry that might be valid

					/*
					 * IMPORTANT NOTE: It is possible that by setting the mCurrentUsnCreated to cross the beginning of the mask
					 * we skip some not-yet-viewed inserts inside the mask. This is not an error, because such entry will be
					 * visible in the change-searches for the next masks.
					 */
				}

				// The counters are saved before the entry is returned, so a restart resumes at the
				// next USN that has not been checked.
				storeUSNForNextSynch(); // store current usn-create and usn-changed values that must be used for the next
				// synchronization
			} else { // Modifications - we have to or might have still some entries to retrieve by the usn-changed search

				/*
				 * When looking for the MODIFICATION, the mCurrentUsnChanged <= mEndUsn condition is really used. Should the end
				 * USN be lesser than start USN then is the condition false. NOTE: The case when mCurrentUsnCreated between
				 * mStartUsn and mEndUsn is prevented in the checkpoint/restart section of selectEntries method.
				 * 
				 * When mEndUsn > mStartUsn then the equation whether mCurrentUsnChanged > mEndUsn is false or true depending on
				 * the current value of mCurrentUsnChanged. When false, we have to proceed with searching for another modified
				 * entry. When true, we have to switch to the next mask right away.
				 */

				if (mStartUsn <= mEndUsn) { // look for modifications and deletions where mCurrentUsnChanged <= mEndUsn
					// Each search probes exactly one usn-changed value, walking from
					// mCurrentUsnChanged up to mEndUsn.
					while (nextEntry == null && mCurrentUsnChanged <= mEndUsn) {
						// Only entries created before the mask qualify, because entries created
						// inside it were already reported as adds. Example: mStartUsn 100 gives
						// usn-created<=99.
						String filter = "(&(" + EXCHANGE_ATTR_USN_CHANGED + "=" + mCurrentUsnChanged + ")" + "("
								+ EXCHANGE_ATTR_USN_CREATED + "<=" + (mStartUsn - 1) // entries created before the mask
								+ "))";

						nextEntry = retrieveEntry(filter);
						mCurrentUsnChanged++;
					}
				}

				// the condition for the modifications/deletions is as follows
				boolean needToSwitchToNextMask = (nextEntry == null || (mCurrentUsnChanged > mEndUsn));

				if (nextEntry == null) { // no entry was found for the current value of usn-changed
					wasFound = false;
				} else { // we found an entry - so we will return it - but several checks must be performed
					wasFound = true;

					String changetype = null;
					if (!mDeletedAttributeVisible) { // distinguishing between modification and delete! USING USN-CREATED
						// mCurrentUsnChanged was already advanced past the hit, so
						// mCurrentUsnChanged - 1 is the USN of the entry just found. The same USN
						// is searched again with is-Deleted=TRUE, and a match means the change was
						// a delete. This path is used when the is-Deleted value is not read from
						// the entry itself.
						String deleteFilter = new StringBuffer("(&").append("(").append(EXCHANGE_ATTR_USN_CHANGED).append("=").append(
								(mCurrentUsnChanged - 1)).append(")").append("(&").append("(").append(EXCHANGE_ATTR_IS_DELETED)
								.append("=TRUE)").append("(").append(EXCHANGE_ATTR_USN_CREATED).append("<=").append((mStartUsn - 1))
								.append("))").append(")").toString();
						Entry delEntry = retrieveEntry(deleteFilter);
						if (delEntry == null) { // MODIFICATION - OPERATION/ATTRIBUTE DELETES NOT CONSIDERED !!!
							changetype = CHANGE_TYPE_MODIFY;
						} else {
							changetype = CHANGE_TYPE_DELETE;
						}
					} else { // distinguishing between modification and delete! USING IS_DELETED
						String isDeleted = nextEntry.getString(EXCHANGE_ATTR_IS_DELETED);
						if (isDeleted != null && isDeleted.equalsIgnoreCase("TRUE")) {
							changetype = CHANGE_TYPE_DELETE;
						} else {
							changetype = CHANGE_TYPE_MODIFY; // MODIFICATION - OPERATION/ATTRIBUTE DELETES NOT CONSIDERED !!!
						}
					}

					nextEntry.addAttributeValue(ATTR_CHANGE_TYPE, changetype);
					if (mCurrentUsnChanged > mEndUsn) { // we got to the end of the mask
						needToSwitchToNextMask = true;
					}
				}

				if (needToSwitchToNextMask) { // restart the search from the new mask and use new end usn value
					// The next mask starts just after the old end. Example: old <100,150> with a
					// highest committed USN of 170 gives <151,170>, created 151 and changed 0. If
					// that USN has not moved, the end (150) is below the start (151), so both
					// search loops are skipped until a sleep raises mEndUsn.
					mStartUsn = mEndUsn + 1;
					mEndUsn = getHighestCommittedUsn();
					mCurrentUsnCreated = mStartUsn; // we search the additions and changes with the same mask interval
					mCurrentUsnChanged = 0; // take the first one that comes

					// This counts mask switches in this call. Sleeping starts at the second
					// switch, and the reset after the sleep sets the count to 1, so every later switch
					// without an entry is a sleep point.
					sleepIntervalCount++;
				}

				storeUSNForNextSynch(); // store current usn-create and usn-changed values that must be used for the next
				// synchronization
			}

			if (!wasFound) { // no entry was found for the current USN value ... we will need to switch to the next search or
				// finish if the timeout was reached
				nextEntry = null;

				if (sleepIntervalCount >= 2) { // go to sleep after second iteration
					if (mSleepInterval > 0) { // we should really sleep
						long nowTime = System.currentTimeMillis();

						// not timeouted, so should wait more time
						if (mTimeout == 0 || (mTimeout > 0 && ((nowTime + (mSleepInterval * 1000)) - startTime) < (mTimeout * 1000))) {
							Thread.sleep(mSleepInterval * 1000);

							// the sleep lapsed - so check the HCUSN value
							int newHcomUsn = getHighestCommittedUsn();

							// Raising mEndUsn widens the empty mask in place. With <151,150> and a
							// new value of 170 it becomes <151,170>, and mCurrentUsnCreated is
							// already 151, so the next pass searches for adds.
							if (newHcomUsn > mEndUsn) {
								// changes in the directory were made - store the new value so that all objects can be processed
								mEndUsn = newHcomUsn;

								// since we adjusted the value, we should store it for the next (possible) run/or restart
								storeUSNForNextSynch();
							}
						} else { // time for our connector run is out - we timeouted
							timeouted = true;
						}

					}

					// check if timeouted
					if (mTimeout > 0 && timeouted == false && System.currentTimeMillis() - startTime > (mTimeout * 1000)) {
						timeouted = true;
					}

					if (debugMode() && timeouted) {
						debug(sResHash.getString("CONNECTOR.EXCHANGECHGLG.TIMEOUT.WAITING.FOR.NEXT.CHANGED"));
					}

					sleepIntervalCount = 1;
				}
			}
		} while (nextEntry == null && timeouted == false); // if no changes found we should loop

		Trace.entrymin(this, "getNextEntry", nextEntry);
		return nextEntry;
	}

	protected Entry packUsnValues() {
		Trace.entrymax(this, "packUsnValues");

		Entry restartProps = new Entry();

		restartProps.setAttribute(PROP_START_USN, Integer.valueOf(mStartUsn));
		restartProps.setAttribute(PROP_END_USN, Integer.valueOf(mEndUsn));
		restartProps.setAttribute(PROP_CURRENT_USN_CREATED, Integer.valueOf(mCurrentUsnCreated));
		restartProps.setAttribute(PROP_CURRENT_USN_CHANGED, Integer.valueOf(mCurrentUsnChanged));

		Trace.exitmax(this, "packUsnValues", restartProps);
		return restartProps;
	}

	protected void storeUSNForNextSynch() {
		Trace.entrymax(this, "storeUSNForNextSynch");

		// File and store are both written when both are set. Failures are only logged, together
		// with the current values, and iteration continues.
		if (mUsnFileName != null) { // use properties file
			try {
				Properties prop = new Properties();

				FileOutputStream fos = new FileOutputStream(mUsnFileName);

				prop.setProperty(PROP_START_USN, String.valueOf(mStartUsn));
				prop.setProperty(PROP_END_USN, String.valueOf(mEndUsn));
				prop.setProperty(PROP_CURRENT_USN_CREATED, String.valueOf(mCurrentUsnCreated));
				prop.setProperty(PROP_CURRENT_USN_CHANGED, String.valueOf(mCurrentUsnChanged));

				prop.store(fos, PROP_USN_HEADER);
				fos.close();
			} catch (Exception e) {
				String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.COULD.NOT.STORE.USN.VALUES.IN.FILE", new Object[] {
						mUsnFileName, e.toString() });
				logmsg(msg);
				Trace.exception(this, "storeUSNForNextSynch", e, msg);

				logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.CURRENT.USN.VALUES.ARE.2"));
				logUsnValues();
			}
		}

		if (mUsnStoreParamName != null) { // use persistent parameters store
			try {
				StoreFactory.getDefaultPropertyStore().setProperty(mUsnStoreParamName, packUsnValues());
			} catch (Exception e) {
				String msg = sResHash.getString("CONNECTOR.EXCHANGECHGLG.ERROR.COULD.NOT.STORE.USN.VALUES.IN.PERSISTENT.PARAMETER.STORE",
						e.toString());
				logmsg(msg);
				Trace.exception(this, "storeUSNForNextSynch", e, msg);

				logmsg(sResHash.getString("CONNECTOR.EXCHANGECHGLG.CURRENT.USN.VALUES.ARE.3"));
				logUsnValues();
			}
		}

		Trace.exitmax(this, "storeUSNForNextSynch");
	}

	// ------------------------------------------------------------------
	// Checkpoint/Restart Methods
	// ------------------------------------------------------------------

	public boolean isCheckpointRestartEnabled(int workflowMode) {
		return (true);
	}

	public Entry getCheckpointInformation() throws Exception {
		return (packUsnValues());
	}

	public void prepareForRestart(ALState alState, Entry restartProps, int workflowMode) throws Exception {
		if (restartProps == null) {
			throw new Exception(sResHash.getString("CONNECTOR.EXCHANGECHGLG.RESTART.INFO.IS.NULL.CANNOT.RESTART"));
		}

		// Kept until the next selectEntries, where it takes precedence over the file and the
		// store.
		mRestartProps = restartProps.clone(restartProps);
	}

	public Entry getUsnValues() {
		return (packUsnValues());
	}

	public void setUsnValues(Entry usnValues) throws Exception {
		getUsnValuesFromEntry(usnValues);
	}

	public String getVersion() {
		return "2.3-di6.1.1 1.28 2006/09/20";
	}

	/**
	 * Request control with an empty value, always marked critical.
	 */
	class ShowDeletedControl implements Control {
		public static final String LDAP_SERVER_SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

		public byte[] getEncodedValue() {
			return new byte[0];
		}

		public String getID() {
			return LDAP_SERVER_SHOW_DELETED_OID;
		}

		public boolean isCritical() {
			return true;
		}
	}

}

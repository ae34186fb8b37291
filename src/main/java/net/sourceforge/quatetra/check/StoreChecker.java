package net.sourceforge.quatetra.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

import net.sourceforge.quatetra.store.Mailstore;

/**
 * Process-wide singleton that batches mailbox searches. Callers register UUIDs per mailstore, and
 * at most one search pass every MIN_CHECK_DELTA ms serves all of them.
 */
public class StoreChecker {

	private static final StoreChecker INSTANCE = new StoreChecker();

	/**
	 * Keyed by mailstore.toString(). Mailstores with equal strings share one holder, which keeps
	 * the first instance registered.
	 */
	private Map<String, StoreUUIDHolder> mailstoreMap;
	/**
	 * UUIDs found during a pass that their own caller has not claimed yet.
	 */
	private Set<String> foundUUIDs;
	private long lastCheckTime;
	private static final long MIN_CHECK_DELTA = 5000;

	private static final Logger logger = Logger.getLogger(StoreChecker.class.getName());

	class StoreUUIDHolder {

		private Mailstore mailstore;
		private Set<String> UUIDs;

		@SuppressWarnings("unused")
		private StoreUUIDHolder() {
		}

		public StoreUUIDHolder(Mailstore mailstore, String UUID) {
			this.mailstore = mailstore;
			UUIDs = new HashSet<String>();
			UUIDs.add(UUID);
		}

		public boolean addUUID(String UUID) {
			return UUIDs.add(UUID);
		}

		public boolean removeUUID(String UUID) {
			return UUIDs.remove(UUID);
		}

		public ArrayList<String> getAllUUIDs() {
			ArrayList<String> result = new ArrayList<String>();
			for (String UUID : UUIDs) {
				result.add(UUID);
			}
			return result;
		}

		public Mailstore getMailstore() {
			return mailstore;
		}
	}

	private StoreChecker() {
		this.mailstoreMap = new HashMap<String, StoreUUIDHolder>();
		this.foundUUIDs = new HashSet<String>();

		lastCheckTime = new Date().getTime();
	}

	public static StoreChecker getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized because all state is shared by the check threads. A whole search pass runs
	 * under the lock, so other callers wait for it.
	 */
	public synchronized boolean searchUUID(Mailstore mailstore, String UUID) throws MessagingException {

		// Check if we have the UUID
		if (foundUUIDs.remove(UUID)) {
			logger.log(Level.FINE, "Found UUID whithout search UUID: {0}", UUID);

			return true;
		}

		if (mailstoreMap.containsKey(mailstore.toString())) {
			mailstoreMap.get(mailstore.toString()).addUUID(UUID);
		} else {
			// Sync? No: only one fills the mailstore map - the corresponding thread for the runnable check
			StoreUUIDHolder storeUUIDHolder = new StoreUUIDHolder(mailstore, UUID);
			mailstoreMap.put(mailstore.toString(), storeUUIDHolder);
		}

		// Search the mailstores only if the last check is old enough
		if (new Date().getTime()-lastCheckTime > MIN_CHECK_DELTA) {
			boolean ownConnectFailed = false;
			// check all mailstores
			for (String mailstoreID : mailstoreMap.keySet()) {
				StoreUUIDHolder currStoreUUIDHolder = mailstoreMap.get(mailstoreID);
				// Holders with no pending UUIDs are skipped. Map entries are never removed.
				if (currStoreUUIDHolder.UUIDs.size() > 0) {
					logger.log(Level.FINE, "Search for UUID: {0}", UUID);
					// Connect
					boolean connectSuccesful = currStoreUUIDHolder.getMailstore().connect();
					if (!connectSuccesful) {
						// A failed connect skips only this mailstore. This caller's own UUID is
						// dropped here, and the caller fails once the pass is over.
						ownConnectFailed |= currStoreUUIDHolder.removeUUID(UUID);
						continue;
					}

					// Check for each UUID of the mailstore if it is in the mailbox
					for (String currUUID : currStoreUUIDHolder.getAllUUIDs()) {
						Message msg = currStoreUUIDHolder.getMailstore().searchForUUID(currUUID);
						if (msg != null) {
							// Delete messages.
							try {
								msg.setFlag(Flags.Flag.DELETED, true);
							} catch (MessagingException ex) {
								currStoreUUIDHolder.getMailstore().disconnect(true);
								throw ex;
							}

							// A valid UUID for the mailstore should be removed
							currStoreUUIDHolder.removeUUID(currUUID);

							// Add this UUID and lets check all other thread for this UUID gain this info, but concurrent
							foundUUIDs.add(currUUID);
						}
					}

					// Disconnect mailstore and delete found messages
					currStoreUUIDHolder.getMailstore().disconnect(true);

					// Remember when the mailstores were last checked
					lastCheckTime = new Date().getTime();
				}
			}
			if (ownConnectFailed) {
				throw new MessagingException("Connect to INBOX wasn't successful.");
			}
		} else {
			logger.log(Level.FINE,"Don''t search for UUID: {0}. Last check was {1}ms before.", new Object[]{UUID,
				String.valueOf(new Date().getTime() - lastCheckTime)});
		}

		// lets check if this thread correspond UUID is in our StoreChecker
		if (foundUUIDs.remove(UUID)) {
			logger.log(Level.FINE, "Found and remove UUID after search UUID: {0}", UUID);

			return true;
		} else {
			return false;
		}
	}
}

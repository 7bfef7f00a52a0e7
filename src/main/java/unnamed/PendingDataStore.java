/*
 * Record store named "PendingDataStore" with the given account name added as a suffix.
 */
package unnamed;

public class PendingDataStore extends RecordStoreHandle {

    public PendingDataStore(String accountName) {
        super("PendingDataStore");
        this.addNameSuffix(accountName);
    }

}

/*
 * Stores string settings as key=value records in one RMS record store. Every public call is
 * synchronized and opens and closes the store around its own work.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public class ConfigStore {
  private static RecordStoreHandle store = new RecordStoreHandle("mOrangeConfigStore");
  private ConfigStore() {
  
  }
  public synchronized static void openStore() {
    store.open();
  }
  public synchronized static void closeStore() {
    store.close();
  }
  public synchronized static boolean putValue(String key, String value) {
    
    store.open();
    boolean successful = true;
    try {
      // Matching on the prefix "key=" rather than the bare key stops key "a" from matching a
      // record for "ab".
      key = key + "=";
      byte[] keyBuffer = key.getBytes();
      byte[] buffer = (key + value).getBytes();
      RecordEnumeration enm = store.listRecords();
      if (enm == null) throw new RecordStoreException();
      boolean inserted = false;
      // Every record with the prefix is overwritten, and a new record is appended only if none
      // matched; any exception makes the result false.
      while(enm.hasNextElement()) {
        int index = enm.nextRecordId();
        byte[] record = store.readRecord(index);
        if (StringUtil.startsWith(record, keyBuffer)) {
          store.writeRecord(index, buffer);
          inserted = true;
        }
      }
      if (!inserted) {
        store.addRecord(buffer);
      }
    } catch (Exception e) {
      successful = false;
    }
    store.close();
    return successful;
  }
  
  public static String getValue(String key) {
    return getValueOrDefault(key, "");
  }
  
  public synchronized static String getValueOrDefault(String key, String defaultValue) {
    
    store.open();
    String value = defaultValue;
    try {
      key = key + "=";
      byte[] keyBuffer = key.getBytes();
      RecordEnumeration enm = store.listRecords();
      if (enm == null) throw new RecordStoreException();
      while(enm.hasNextElement()) {
        byte[] record = enm.nextRecord();
        if (StringUtil.startsWith(record, keyBuffer)) {
          // The value is the rest of the first record that starts with the prefix; if none matches
          // or anything fails, defaultValue is returned.
          value = new String(record).substring(key.length());
          break;
          
        }
      }
      
    } catch (Exception e) {
      
    }
    store.close();
    return value;
  }
}

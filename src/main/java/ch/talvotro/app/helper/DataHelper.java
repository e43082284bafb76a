/*
 * Persists three data sets in private internal storage files: a JSON array of local bons, a JSON
 * array of scan items, and a Java-serialized map of redeemed bon ids. One process-wide instance is
 * shared by every caller, and it keeps the Context from the first getInstance call. Each JSON
 * array is read back whole and rewritten whole on each save, so an insert is a read-modify-write
 * cycle. The redeemed map is loaded from disk once into dataHolder and then kept in memory, and
 * each redemption rewrites the whole file from that cached map.
 */
package ch.talvotro.app.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper {
    private Context context;
    private static DataHelper singletonInstance;
    /**
     * Cache for the redeemed-bon map. Null means it is not loaded yet, and getRedeemedData fills
     * it on first use so that saveRedeemedData has something to write.
     */
    Map<String, String> dataHolder;

    private static final String FILE_NAME_LOCAL_BONS = "local_bons.array";
    private static final String FILE_NAME_SCAN_ITEMS = "scan_items.array";

    private static final String FILE_NAME_REDEEMED_BONS = "savedData.txt";

    public static final String LOCAL_BONS_DID_UPDATE = "ch.talvotro.app.broadcasts.local_bons_did_update";

    private DataHelper(Context ctx) {
        context = ctx;
    }

    /**
     * Later calls ignore their ctx argument and return the instance built with the first Context.
     */
    public static DataHelper getInstance(Context ctx) {
        if(singletonInstance == null) {
            singletonInstance = new DataHelper(ctx);
        }
        return singletonInstance;
    }

    /**
     * Returns an empty array, never null, when the file does not exist yet or cannot be read or
     * parsed, so callers can iterate without a null check.
     */
    public JSONArray getLocalBons() {
        JSONArray localBons = new JSONArray();
        try {
            FileInputStream inputStream = context.openFileInput(FILE_NAME_LOCAL_BONS);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream,"utf-8"),512);
            StringBuilder total = new StringBuilder();
            String line;
            // Lines are joined without separators, which suits a file holding the single JSON text
            // that saveLocalBons writes.
            while ((line = r.readLine()) != null)
            {
                total.append(line);
            }

            inputStream.close();
            r.close();

            localBons = new JSONArray(total.toString());
        } catch (FileNotFoundException ignore) {
        } catch (IOException | JSONException ignore) {
        }
        return localBons;
    }

    /**
     * Replaces the file with the full array, then sends LOCAL_BONS_DID_UPDATE through the local
     * broadcast manager so in-process listeners can refresh. Returns false for a null array or on
     * a write error, and in those cases no broadcast is sent.
     */
    public boolean saveLocalBons(JSONArray _localBons) {
        if(_localBons != null) {
            try {
                Log.e("TALVOTRO", "will save " + _localBons.length()+" local bons");
                // MODE_PRIVATE truncates the file, so the old content is replaced rather than
                // appended to.
                FileOutputStream fos = context.openFileOutput(FILE_NAME_LOCAL_BONS, Context.MODE_PRIVATE);
                fos.write(_localBons.toString().getBytes());
                fos.close();

                //post notification to update UI
                Intent intent = new Intent(LOCAL_BONS_DID_UPDATE);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                return true;
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Unlike getLocalBons, returns null when the file is missing or unreadable, so callers must
     * handle null; insertScanItem and hasScanWithIdentifier both do.
     */
    public JSONArray getScanItems() {
        try {
            FileInputStream inputStream = context.openFileInput(FILE_NAME_SCAN_ITEMS);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream,"utf-8"),512);
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null)
            {
                total.append(line);
            }

            inputStream.close();
            r.close();

            return new JSONArray(total.toString());
        } catch (FileNotFoundException ignore) {
        } catch (IOException | JSONException ignore) {
        }
        return null;
    }

    /**
     * Reads the stored array, or starts a new one if there is none, appends the item and rewrites
     * the whole file; the result of the save is not passed back to the caller.
     */
    public void insertScanItem(JSONObject scannedItem) {
        JSONArray scanItems = getScanItems();
        if(scanItems == null) {
            scanItems = new JSONArray();
        }
        scanItems.put(scannedItem);
        saveScanItems(scanItems);
    }

    /**
     * Scans the stored array in order and compares uuid with each object's "identifier", skipping
     * entries that are not objects. A null uuid or a missing file gives false. For example, with
     * stored identifiers "a" and "b", a call with "b" returns true on the second element.
     */
    public boolean hasScanWithIdentifier(String uuid) {
        Log.e("TALVOTRO", "chekcing scanUUID "+uuid);
        if(uuid != null) {
            JSONArray scanItems = getScanItems();
            if(scanItems != null) {
                for (int i = 0; i < scanItems.length(); i++) {
                    JSONObject scanItem = scanItems.optJSONObject(i);
                    if(scanItem != null) {
                        if(uuid.equals(scanItem.optString("identifier"))) {
                            Log.e("TALVOTRO", "payload gefunden!!");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean saveScanItems(JSONArray _scannedItems) {
        if(_scannedItems != null) {
            try {
                Log.e("TALVOTRO", "will save " + _scannedItems.length() + " scanedItems");
                FileOutputStream fos = context.openFileOutput(FILE_NAME_SCAN_ITEMS, Context.MODE_PRIVATE);
                fos.write(_scannedItems.toString().getBytes());
                fos.close();
                return true;

            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Marks a bon as redeemed by storing its "id" as both key and value in the cached map, then
     * writes the whole map out.
     */
    public void redeemBon(JSONObject redeemedBon) {
        String bonKey = redeemedBon.optString("id");
        // getRedeemedData has to run before saveRedeemedData, because saving writes nothing while
        // dataHolder is still null.
        getRedeemedData().put(bonKey, bonKey);
        saveRedeemedData();
    }

    /**
     * Answers from the in-memory map and loads it from disk on the first call; the lookup uses
     * only the bon's "id" string.
     */
    public boolean isBonRedeemed(JSONObject checkBon) {
        String bonKey = checkBon.optString("id");
        return getRedeemedData().containsKey(bonKey);
    }

    /**
     * Serializes the whole map with ObjectOutputStream and replaces the previous file. A
     * missing-file error is dropped silently, and other I/O errors are only printed.
     */
    public void saveRedeemedData(){
        if(dataHolder != null) {
            try {
                FileOutputStream fos = context.getApplicationContext().openFileOutput(FILE_NAME_REDEEMED_BONS, Context.MODE_PRIVATE);
                ObjectOutputStream oos  = new ObjectOutputStream(fos);
                oos.writeObject(dataHolder);

                oos.close();
                fos.close();
                Log.e("TALVOTRO", "BONS DATEN GESPEICHERT");
            } catch (FileNotFoundException fileNotFound) {
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

    /**
     * Lazy loader. On first use it deserializes the map from the file, and on a read failure (no
     * file yet, unreadable data, unknown class) it starts with an empty map, so callers get a
     * non-null map. The result is cached, and later changes on disk are not read again.
     */
    private Map<String, String> getRedeemedData()
    {
        if(dataHolder==null)
        {
            try {
                FileInputStream fis = context.getApplicationContext().openFileInput(FILE_NAME_REDEEMED_BONS);
                ObjectInputStream ois = new ObjectInputStream(fis);

                @SuppressWarnings("unchecked")
                Map<String, String> newDataMap = (HashMap<String, String>) ois.readObject();
                ois.close();

                dataHolder = newDataMap;
            } catch (FileNotFoundException e) {
                dataHolder = new HashMap<>();
            } catch (IOException | ClassNotFoundException e) {
                dataHolder = new HashMap<>();
            }
            if(dataHolder==null) dataHolder = new HashMap<>();
        }
        return dataHolder;
    }
}

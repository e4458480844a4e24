/*
 * Serves the page's localStorage calls from the LevelDB in LocalStorage.database, which
 * ApiLifecycleHooks opens at application creation. Kinds without arguments arrive through
 * invoke(callbackId), and kinds with arguments through invoke(callbackId, args). Each answers
 * through fireEvent, or through fail with code 1 when an argument is missing or mistyped. Both the
 * length and the key order come from database.keyStrings.
 */
package storage;

import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One LocalStorage method over LocalStorage.database, picked by its kind: 0 getLength, 1 getKey,
 * 2 getItem, 3 setItem, 4 removeItem, 5 clear, 6 migrate. Missing or wrongly typed arguments
 * answer error 1.
 */
public final class LocalStorageMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final LocalStorage localStorage;
    public final int kind;

    public LocalStorageMethod(LocalStorage localStorage, int kind) {
        this.localStorage = localStorage;
        this.kind = kind;
    }

    @Override
    public boolean invoke(String callbackId) {
        // The static field is read on every call, so calls use whatever store the lifecycle hooks
        // have opened.
        final LevelDB database = LocalStorage.database;
        switch (kind) {
            // getLength
            case 0:
                // The length comes from listing every key.
                localStorage.fireEvent(callbackId, database.keyStrings().size());
                break;
            // clear: keys are removed as the raw bytes the store holds
            case 5:
                for (byte[] key : database.keys()) {
                    database.delete(key);
                }
                localStorage.fireEvent(callbackId);
                break;
            // migrate: nothing in the app names a store to move from, so nothing is moved
            default:
                // migrate answers success with no value.
                localStorage.fireEvent(callbackId);
                break;
        }
        return true;
    }

    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        final LevelDB database = LocalStorage.database;
        try {
            switch (kind) {
                // getKey: null past the last key, as the page's localStorage.key(index)
                case 1: {
                    // A missing index makes get() throw, which is answered as error 1.
                    int index = JSONUtilities.getOptionalInt(args, "index").get();
                    List<String> keys = database.keyStrings();
                    // An out-of-range index answers null; for example, index 2 or -1 with keys [a,
                    // b].
                    localStorage.fireEvent(callbackId, 0 <= index && index < keys.size() ? keys.get(index) : null);
                    break;
                }
                // getItem: null for a missing key
                case 2:
                    localStorage.fireEvent(callbackId, database.get(JSONUtilities.getOptionalString(args, "key").get()));
                    break;
                // setItem
                case 3: {
                    // Both key and value are required; if value is missing, the call is error 1
                    // and nothing is written.
                    String key = JSONUtilities.getOptionalString(args, "key").get();
                    database.put(key, JSONUtilities.getOptionalString(args, "value").get());
                    localStorage.fireEvent(callbackId);
                    break;
                }
                // removeItem
                default:
                    // Reached for kind 4 and any other kind not matched above; a missing key is
                    // error 1.
                    database.delete(JSONUtilities.getOptionalString(args, "key").get());
                    localStorage.fireEvent(callbackId);
                    break;
            }
        } catch (JSONException | NoSuchElementException e) {
            localStorage.fail(callbackId, new ApiError(1, null));
        }
        return true;
    }
}

/*
 * Exposes seven local-storage calls by name, each backed by a LocalStorageMethod carrying an index
 * from 0 to 6. getLength, clear and migrate take no arguments; the other four take a JSON object.
 * The static database field is shared by all instances.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import android.content.Context;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import storage.LocalStorageMethod;

public final class LocalStorage extends ApiExecutor {

    // <editor-fold defaultstate="collapsed" desc="variable">

    public static LevelDB database;

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="constractor">

    public LocalStorage(Context aContext) {
        super(aContext);
        // The index is all that tells these methods apart, so each name must stay paired with its
        // number.
        this.registerNoArgMethod("getLength", new LocalStorageMethod(this, 0));
        this.registerObjectMethod("getKey", new LocalStorageMethod(this, 1));
        this.registerObjectMethod("getItem", new LocalStorageMethod(this, 2));
        this.registerObjectMethod("setItem", new LocalStorageMethod(this, 3));
        this.registerObjectMethod("removeItem", new LocalStorageMethod(this, 4));
        this.registerNoArgMethod("clear", new LocalStorageMethod(this, 5));
        this.registerNoArgMethod("migrate", new LocalStorageMethod(this, 6));
     }

    // </editor-fold>
}

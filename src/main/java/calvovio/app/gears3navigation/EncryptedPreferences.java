/*
 * Opens the app-private SharedPreferences file with the given name and holds it; only context and
 * name decide which file is opened.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The named preferences of ProviderServiceNew.
 */
public class EncryptedPreferences {

    private final SharedPreferences preferences;

    public EncryptedPreferences(Context context, String name, String password, boolean create) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

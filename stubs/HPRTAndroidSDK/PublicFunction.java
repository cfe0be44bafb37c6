/*
 * Stand-in for the HPRT printer SDK (not served): the printer settings, kept in the app's
 * preferences; a setting never written reads as "".
 */
package HPRTAndroidSDK;

import android.content.Context;

public class PublicFunction {

    private static final String PREFS = "HPRT_settings";
    private final Context context;

    public PublicFunction(Context context) {
        this.context = context;
    }

    public String ReadSharedPreferencesData(String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public void WriteSharedPreferencesData(String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}

/*
 * Reads and writes licence and purchase fields in the shared "preferences" file, one key per
 * setter. The getters default to "" or false when the key was never written.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Licence state of this install, kept in the app's preferences. */
public class PurchaseManager {

    private final SharedPreferences preferences;

    public PurchaseManager(Context context) {
        preferences = new Functions(context).getSharedPreferences();
    }

    public String getUserEmail() {
        return preferences.getString("user_email", "");
    }

    public void setUserEmail(String email) {
        // apply writes to disk in the background, but later reads through the same preferences see
        // the new value at once.
        preferences.edit().putString("user_email", email).apply();
    }

    public boolean isLicensed() {
        // Functions.isScreenPRO returns this flag, so it stays false until setLicense(true) is
        // called.
        return preferences.getBoolean("license", false);
    }

    public void setLicense(boolean license) {
        preferences.edit().putBoolean("license", license).apply();
    }

    public void setInAppLicense(boolean inApp) {
        preferences.edit().putBoolean("in_app_license", inApp).apply();
    }

    public void setBuyLicenseOnce(boolean once) {
        preferences.edit().putBoolean("buy_license_once", once).apply();
    }

    public String getOrderId() {
        return preferences.getString("order_id", "");
    }

    public void setOrderId(String orderId) {
        preferences.edit().putString("order_id", orderId).apply();
    }

    public void setStore(String store) {
        preferences.edit().putString("store", store).apply();
    }

    public void setSavedOnServer(boolean saved) {
        preferences.edit().putBoolean("saved_on_server", saved).apply();
    }
}

/*
 * Keeps the client id, encryption key, OTP seed and push id as strings in one private
 * SharedPreferences file; each getter returns null for a value that was never saved.
 */
package net.evvotec.twofactor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class CredentialStore {
  private final static String CREDENTIAL_STORE = "net.evvotec.twofactor.prefs.INTERMEDIA_2FA";
  private static final String FIREBASE_ID = "FIREBASE_ID";
  private static final String CLIENT_ENCRYPTION_KEY = "CLIENT_ENCRYPTION_KEY";
  private static final String CLIENT_ID = "CLIENT_ID";
  private static final String OTP_SEED = "OTP_SEED";

  private SharedPreferences prefs;


  public CredentialStore(Context context) {
    prefs = context.getSharedPreferences(CREDENTIAL_STORE, Context.MODE_PRIVATE);
  }

  /**
   * Both values go into one commit, so they are written together; commit blocks until the write
   * finishes, and the lint suppression permits that.
   */
  @SuppressLint("ApplySharedPref")
  public void saveCredentials(String clientId, String encryptionKey) {
    SharedPreferences.Editor ed = prefs.edit();
    ed.putString(CLIENT_ID, clientId);
    ed.putString(CLIENT_ENCRYPTION_KEY, encryptionKey);
    ed.commit();
  }

  /**
   * Returns null until saveCredentials has run.
   */
  public String getClientId() {
    return prefs.getString(CLIENT_ID, null);
  }

  public String getFirebaseId() {
    return prefs.getString(FIREBASE_ID, null);
  }

  public String getOtpSeed() {
    return prefs.getString(OTP_SEED, null);
  }

  /**
   * True once any non-null seed has been saved, even an empty string.
   */
  public boolean hasOtpSeed() {
    return getOtpSeed() != null;
  }

  public boolean hasEncryptionKey() {
    return prefs.getString(CLIENT_ENCRYPTION_KEY, null) != null;
  }

  /**
   * Writes synchronously with commit, like the other save methods.
   */
  public void saveOtpSeed(String otpSeed) {
    SharedPreferences.Editor ed = prefs.edit();
    ed.putString(OTP_SEED, otpSeed);
    ed.commit();
  }

  public String getEncryptionKey() {
    return prefs.getString(CLIENT_ENCRYPTION_KEY, null);
  }

  public void saveFirebaseId(String firebaseId) {
    SharedPreferences.Editor ed = prefs.edit();
    ed.putString(FIREBASE_ID, firebaseId);
    ed.commit();
  }
}

/*
 * Runs the app's two-factor flow against the server. The private constructor starts a background
 * thread that sets up an encrypted channel through an ECDH exchange when no encryption key is
 * stored. Registration, verification, notification answers and token updates then go through one
 * ApiClient built on the same CredentialStore. Calls depend on order: register and
 * verifyRegistration send the client id saved by establishSecureChannel, verifyRegistration sends
 * the Firebase id saved by register, and the seed saved by verifyRegistration is what isRegistered
 * and generateTotpCode read. TOTP codes are computed locally from that seed and the clock.
 */
package net.evvotec.twofactor.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.core.ApiClient;
import net.evvotec.twofactor.core.EncryptionHelper;
import net.evvotec.twofactor.core.ResponseCallback;
import net.evvotec.twofactor.core.codec.Base32Decoder;
import net.evvotec.twofactor.gcm.GcmUtil;
import net.evvotec.twofactor.model.RequestDecision;
import net.evvotec.twofactor.services.model.ApplicationDetails;
import net.evvotec.twofactor.services.model.ApplicationPushNotificationRequest;
import net.evvotec.twofactor.services.model.DeviceDetails;
import net.evvotec.twofactor.services.model.DiffieHellmanClientResponse;
import net.evvotec.twofactor.services.model.DiffieHellmanServerComponentRequest;
import net.evvotec.twofactor.services.model.DiffieHellmanServerComponentResponse;
import net.evvotec.twofactor.services.model.KeyExchangeResult;
import net.evvotec.twofactor.services.model.PushNotificationRequest;
import net.evvotec.twofactor.services.model.PushNotificationResponse;
import net.evvotec.twofactor.services.model.RegistrationMode;
import net.evvotec.twofactor.services.model.RegistrationRequest;
import net.evvotec.twofactor.services.model.RegistrationResponse;
import net.evvotec.twofactor.services.model.RegistrationVerifyRequest;
import net.evvotec.twofactor.services.model.RegistrationVerifyResponse;
import net.evvotec.twofactor.ui.CredentialStore;

public class TwoFactorService {

    private static final String logTag = TwoFactorService.class.getSimpleName();

    /**
     * Single instance shared across the app, created lazily by getInstance.
     */
    private static TwoFactorService instance;

    private EcdhKeyExchanger keyExchanger;
    private EncryptionHelper crypto;
    private ApiClient apiClient;
    private Context context;
    private Gson converter = new Gson();
    /**
     * Holds the client id, AES key, Firebase id and OTP seed; the same CredentialStore object is
     * handed to ApiClient.
     */
    private CredentialStore settings;

    private TwoFactorService(Context context) {

        settings = new CredentialStore(context);

        this.context = context;
        this.apiClient = new ApiClient(settings);
        this.crypto = new EncryptionHelper();
        this.keyExchanger = new EcdhKeyExchanger();

        // The exchange makes network calls, so it runs on its own thread, and the constructor
        // returns before the channel exists; calls made right after getInstance may find no client
        // id stored yet.
        Thread backgroundThread = new Thread(new Runnable() {

            @Override
            public void run() {

                if (!settings.hasEncryptionKey())
                {
                    try
                    {
                        establishSecureChannel();
                    }
                    catch (RuntimeException e)
                    {
                        // establishSecureChannel wraps each IOException in a RuntimeException, and
                        // SSLHandshakeException is an IOException, so a handshake failure shows up
                        // as the cause. The Play Services security provider is then updated and
                        // the exchange tried once more. A repairable Play Services error shows a
                        // notification and still retries, while an unavailable one is only logged.
                        if (e.getCause() instanceof SSLHandshakeException) {
                            try {
                                ProviderInstaller.installIfNeeded(context);
                                establishSecureChannel();
                            } catch (GooglePlayServicesRepairableException repairableException) {
                                GoogleApiAvailability.getInstance().showErrorNotification(context, repairableException.getConnectionStatusCode());
                                establishSecureChannel();
                            } catch (GooglePlayServicesNotAvailableException notAvailableException) {
                                Log.e(logTag, "Error securing application", e);
                            }

                        }
                        else{
                            Log.e(logTag, "Error securing application", e);
                        }
                    }
                }
            }
        });

        backgroundThread.start();
    }

    /**
     * Builds the service with the application context on the first call; every later call returns
     * that object, so the background exchange is started once.
     */
    public static TwoFactorService getInstance() {

        if (instance == null)
        {
            instance = new TwoFactorService(AppManager.getAppContext());
        }

        return instance;
    }

    /**
     * Runs only while settings.hasEncryptionKey() is false. It asks /dh/servercomponent for an
     * encrypted server point and an exchange id, lets EcdhKeyExchanger finish the exchange, and
     * sends the JSON of the result, encrypted by EncryptionHelper, to /dh/clientcomponent under
     * that id. The server answers with the client id, and credentials are saved last, so a failure
     * at any step leaves no key stored and the exchange can run again.
     */
    private void establishSecureChannel() {

        if (!settings.hasEncryptionKey()) {
            try {
                // Get the other half of (EC)DH key exchange from server
                DiffieHellmanServerComponentRequest request = new DiffieHellmanServerComponentRequest(context.getPackageName());

                DiffieHellmanServerComponentResponse response = apiClient.execute("POST", "/dh/servercomponent", request,
                        DiffieHellmanServerComponentResponse.class, null);

                KeyExchangeResult clientKeySet = keyExchanger.exchangeWithRetry(response.getServerComponent());

                // Encrypt the client half of the key exchange
                String payload = converter.toJson(clientKeySet);
                String encryptedPayload = crypto.encryptString(payload);

                DiffieHellmanClientResponse diffieHellmanClientResponse = new DiffieHellmanClientResponse(response.getKeyExchangeUuid(), encryptedPayload);

                // Send the half key to the server which allows the server to generate our aes key
                String clientId = apiClient.execute("POST", "/dh/clientcomponent", diffieHellmanClientResponse, null, new ResponseCallback() {
                    @Override
                    public void onError(int statusCode, String message) {
                        // The server's message is carried into the exception so the constructor's
                        // handler can log it.
                        throw new RuntimeException("Error securing application [" + message + "]");
                    }
                });

                // Set the encryption values so that we can communicate securely
                settings.saveCredentials(clientId, clientKeySet.getAesKey());

            } catch (IOException e) {
                Log.e(logTag, "Error securing application", e);
                // The IOException stays as the cause, which the constructor inspects for an SSL
                // handshake failure.
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isRegistered() {
        return settings.hasOtpSeed();
    }

    /**
     * Sends the country code and number joined with no separator, for example "44" and "123"
     * become "44123", with the stored client id, the mode and a language tag.
     */
    public RegistrationResponse register(String countryCode, String phoneNumber, String firebaseRegistrationId, RegistrationMode registrationMode) throws IOException {

        String languageCode;

        Locale currentLocale = AppManager.getLocale(context);

        String countryName = currentLocale.getCountry();

        // A locale with language en and country US gives "en-us"; with no country it gives just
        // "en".
        if (countryName == null || countryName.length() == 0)
        {
            languageCode = currentLocale.getLanguage();
        }
        else
        {
            languageCode = currentLocale.getLanguage() + "-" + countryName.toLowerCase();
        }

        RegistrationRequest request = new RegistrationRequest(settings.getClientId(), countryCode + phoneNumber, registrationMode, languageCode);

        RegistrationResponse response = apiClient.execute("POST", "/mobile/registration/register", request,
                RegistrationResponse.class, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                throw new RuntimeException("Unexpected error with registation [" + statusCode + "]");
            }
        });

        // Store the Firebase id for the verification step
        settings.saveFirebaseId(firebaseRegistrationId);

        return response;
    }

    /**
     * Sends the code with the stored client id, the Firebase id saved by register, and app and
     * device details. On success it stores the returned TOTP seed, which isRegistered and
     * generateTotpCode check for.
     */
    public void verifyRegistration(String authenticationCode) throws IOException {

        String appName = context.getPackageName();
        String language = Locale.getDefault().getLanguage();
        String osVersion = Build.VERSION.RELEASE;

        // The SDK version sent is the Lollipop constant, API level 21, as the string "21"; the
        // device's own release string goes separately in osVersion.
        int sdkVersion = Build.VERSION_CODES.LOLLIPOP;
        String sdkVersionString = String.valueOf(sdkVersion);
        String sdkUsed = "2.0.8";
        ApplicationDetails applicationDetails = new ApplicationDetails(sdkVersionString,sdkUsed,appName);

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        String deviceModel = "android";
        DeviceDetails deviceDetails = new DeviceDetails(language,deviceModel,osVersion,carrierName);

        RegistrationVerifyRequest request = new RegistrationVerifyRequest(settings.getClientId(), authenticationCode, settings.getFirebaseId(), applicationDetails,deviceDetails);

        RegistrationVerifyResponse response = apiClient.execute("POST", "/mobile/registration/validate", request,
                RegistrationVerifyResponse.class, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {

                // Status 404 is reported as a date header outside tolerance, 406 as a wrong code,
                // and any other status as a generic error.
                if (statusCode == 404)
                {
                    throw new RuntimeException("'Date' or 'x-ts-date' header is not within tolerable range");
                }
                else if (statusCode == 406)
                {
                    throw new RuntimeException("Invalid verification code");
                }
                else{
                    throw new RuntimeException("Unexpected error with registation verification [" + statusCode + "]");
                }
            }
        });

        settings.saveOtpSeed(response.getTotpSeed());
    }

    /**
     * Both a server error and an IOException surface as RuntimeException, so callers handle no
     * checked exception.
     */
    public void updateFirebaseToken(String firebaseToken)
    {
        ApplicationPushNotificationRequest request = new ApplicationPushNotificationRequest(firebaseToken);
        try {
            apiClient.execute("POST", "/mobile/application", request, null, new ResponseCallback() {
                @Override
                public void onError(int statusCode, String message) {

                    throw new RuntimeException("Error updating Firebase token [" + message + "]");
                }
            });

        } catch (IOException e) {

            throw new RuntimeException("Error contacting server to update Firebase token",e);
        }
    }

    /**
     * Any decision other than RequestDecision.Allow, including null, posts to the deny endpoint.
     * The error callback throws only for 404.
     */
    public void handleNotificationResponse(String notificationResponseId, RequestDecision decision, String phoneNumber) throws IOException {

        PushNotificationRequest notificationResponse = new PushNotificationRequest(notificationResponseId);

        String endPoint = (decision == RequestDecision.Allow? "/mobile/notification/allow" : "/mobile/notification/deny");

        PushNotificationResponse response = apiClient.execute("POST", endPoint, notificationResponse, PushNotificationResponse.class, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                if (statusCode == 404)
                {
                    throw new RuntimeException("Invalid Request: notification_id");
                }
            }
        });

        // When the server asks for it, the device registers again in auto mode with an empty
        // country code and the number from the response. It then verifies at once with the
        // authentication code from that registration response, with no user input, saving a new
        // Firebase id and seed.
        if (response != null && response.getRegistrationRequired())
        {
            RegistrationResponse registrationResponse = register("", response.getPhoneNumber(), GcmUtil.getToken(), RegistrationMode.auto);
            verifyRegistration(registrationResponse.getAuthenticationCode());
        }
    }

    /**
     * Returns null when no seed is stored, otherwise the current code as an int; the Base32 seed
     * is decoded to raw HMAC key bytes on each call. Leading zeros are lost, so 42 stands for
     * "000042" and the caller must pad it.
     */
    public Integer generateTotpCode()
    {
        Integer code = null;

        if (settings.hasOtpSeed())
        {
            byte[] key;
            try {
                key = Base32Decoder.decode(settings.getOtpSeed());
                code = calculateTotp(key);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                throw new RuntimeException(e);
            }
        }

        return code;
    }

    /**
     * Only the Firebase id and OTP seed are cleared; the client id and AES key from the key
     * exchange stay, so the channel is not set up again.
     */
    public void clearStoredData()
    {
        settings.saveFirebaseId(null);
        settings.saveOtpSeed(null);
    }

    /**
     * HMAC-SHA1 of the 8-byte time counter yields 20 bytes. The low four bits of the last byte
     * give an offset from 0 to 15, so the four bytes read from offset to offset+3 always fit.
     */
    private int calculateTotp(byte[] seed) throws NoSuchAlgorithmException, InvalidKeyException {

        int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

        byte[] counter = interval();
        SecretKeySpec signKey = new SecretKeySpec(seed, "HmacSHA1");

        Mac m = Mac.getInstance("HmacSHA1");
        m.init(signKey);

        byte[] hash = m.doFinal(counter);
        int offset = hash[hash.length - 1] & 0xF;

        // Masking the first byte with 0x7F clears the sign bit, leaving a 31-bit value. For
        // example, a last byte of 0x5A gives offset 10, and bytes 0x50 0xEF 0x7F 0x19 there make
        // 0x50EF7F19, which is 1357872921 and reduces to 872921.
        long truncatedHash = hash[offset] & 0x7F;
        for (int i = 1; i < 4; i++) {
            truncatedHash <<= 8;
            truncatedHash |= hash[offset + i] & 0xFF;
        }

        // DIGITS_POWER[6] is 10^6, which keeps the code to six digits, from 0 to 999999.
        truncatedHash %= DIGITS_POWER[6];

        return (int) truncatedHash;
    }

    /**
     * Counts whole 30-second steps since the Unix epoch and writes the count big-endian into 8
     * bytes; 90000 ms gives counter 3, stored as bytes 00 00 00 00 00 00 00 03. The code changes
     * every 30 seconds, and a device clock that is off shifts the counter.
     */
    private byte[] interval() {
        // 30-second TOTP time step
        long counter = System.currentTimeMillis() / 1000L / 30L;
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(counter);
        return buffer.array();
    }


}

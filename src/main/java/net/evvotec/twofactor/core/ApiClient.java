/*
 * Sends JSON requests over HTTPS with OkHttp and reads the replies with Gson. Callers use execute
 * for plain calls, or executeWithNonce, which first gets a server code from /nonce and then sends
 * the real request. When the credential store holds an encryption key and the body is an
 * INonceProtectedRequest, that same test drives three steps: an HMAC Authorization header in
 * buildRequest, an encrypted text body in serializeBody, and decryption of the reply in
 * parseResponse. A non-200 status reaches the callback and comes back as null.
 */
package net.evvotec.twofactor.core;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.evvotec.twofactor.services.model.INonceProtectedRequest;
import net.evvotec.twofactor.services.model.Nonce;
import net.evvotec.twofactor.ui.CredentialStore;

public class ApiClient {

    /**
     * One Gson instance is shared by every client, both for serializing bodies and for parsing
     * replies.
     */
    private static final Gson jsonMapper = new Gson();

    private static final String TAG = ApiClient.class.getName();

    private final CredentialStore settings;

    private final OkHttpClient httpClient;

    private EncryptionHelper crypto;

    public ApiClient(CredentialStore settings) {
        this.settings = settings;

        // Connect, read and write each time out after 20 seconds. Redirects are not followed, so a
        // 3xx reply reaches sendRaw as an error status.
        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(20, TimeUnit.SECONDS);
        httpClient.setFollowRedirects(false);
        httpClient.setFollowSslRedirects(false);
        httpClient.setRetryOnConnectionFailure(true);
        // Keeps at most 2 idle connections alive, each for 30000 ms.
        httpClient.setConnectionPool(new ConnectionPool(2, 30000));
        httpClient.setSslSocketFactory(new Tls12SocketFactory());

        crypto = new EncryptionHelper();
    }

    /**
     * Makes two round trips. The first POSTs an encrypted local nonce, made of a random UUID, an
     * underscore and the current milliseconds, to /nonce. The second sends the real request,
     * carrying that nonce joined to the server code as "<uuid>_<millis>|<code>" in encrypted form.
     * If the /nonce call fails or has an empty body, null is returned and the real request is
     * never made.
     */
    public <T> T executeWithNonce(String method, String urlPath, INonceProtectedRequest requestBody, Class<T> responseClass, ResponseCallback callback) throws IOException {
        final String nonce = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();

        final String encryptedNonce = crypto.encryptString(nonce);
        final Nonce nonceResponse = execute("POST", "/nonce", new Nonce(encryptedNonce), Nonce.class, callback);
        if (nonceResponse == null) {
            return null;
        }

        final String nonceWithServerCode = nonce + "|" + nonceResponse.getServerCode();

        // Overwrites the nonce on the caller's object, so the HMAC in buildRequest signs this
        // encrypted value.
        requestBody.setNonce(crypto.encryptString(nonceWithServerCode));

        return this.execute(method, urlPath, requestBody, responseClass, callback);
    }


    /**
     * If responseClass is null, the raw body string is returned through an unchecked cast to T.
     * Otherwise the body is parsed, and it is decrypted first under the same key-and-interface
     * test that encrypted the request.
     */
    public <T> T execute(String method, String urlPath, Object requestBody, Class<T> responseClass, ResponseCallback callback) throws IOException {
        String responseBody = sendRaw(method, withLeadingSlash(urlPath), requestBody, callback);

        Object responseObject = responseBody;

        if (responseClass != null && responseBody != null) {
            responseObject = parseResponse(requestBody instanceof INonceProtectedRequest && settings.hasEncryptionKey(), responseBody, responseClass);
        }
        return (T) responseObject;
    }

    private String withLeadingSlash(String urlPath) {
        if (!urlPath.startsWith("/")) {
            return "/" + urlPath;
        }
        return urlPath;
    }

    /**
     * Returns the body only for status 200. Any other status closes the body to free the
     * connection, passes the code and message to the optional callback, and yields null. An
     * IOException is logged and rethrown.
     */
    private String sendRaw(String method, String urlPath, Object requestBody, ResponseCallback callback) throws IOException {
        try {
            final Request request = buildRequest(method, urlPath, requestBody);

            final Response response = httpClient.newCall(request).execute();

            Log.w(ApiClient.TAG, "Request [" + method + "] sent to [" + urlPath + "], response code [" + response.code() + "]");

            if (response.code() == 200) {
                return response.body().string();
            } else {
                response.body().close();
                if (callback != null) {
                    callback.onError(response.code(), response.message());
                }
            }
        } catch (IOException e) {
            Log.e(ApiClient.TAG, "Error calling [" + method + "] sent to [" + urlPath + "]", e);
            throw e;
        }
        return null;
    }

    private Request buildRequest(String method, String urlPath, Object requestBody) {
        Request.Builder requestBuilder = new Request.Builder();

        // The signed message joins method, path, timestamp and nonce with '+', e.g.
        // "POST+/nonce+123+abc", and the header reads "HMAC <clientId>:<hash>".
        if (settings.hasEncryptionKey() && requestBody instanceof INonceProtectedRequest) {
            final INonceProtectedRequest rb = (INonceProtectedRequest) requestBody;
            String requestMessage = method + "+" + urlPath + "+" + rb.getTimestamp() + "+" + rb.getNonce();

            final String hash = crypto.hmacSha256(requestMessage, settings.getEncryptionKey());
            requestBuilder.header("Authorization", "HMAC " + settings.getClientId() + ":" + hash);
        }

        requestBuilder.url("https://2fa-mobile.example" + urlPath);

        switch (method) {
            case "GET":
                requestBuilder.get();
                break;
            case "POST":
            case "PUT":
                // POST and PUT serialize the body here; GET and DELETE send none.
                Pair<String, byte[]> content = serializeBody(requestBody);
                requestBuilder.post(RequestBody.create(MediaType.parse(content.first), content.second));
                break;
            case "DELETE":
                requestBuilder.delete();
                break;
            default:
                throw new RuntimeException("HTTP method [" + method + "] not supported.");
        }

        return requestBuilder.build();
    }

    /**
     * A blank or whitespace-only body yields null. An encrypted body is Base64-decoded and
     * decrypted with the stored key, then read as UTF-8 JSON, falling back to the platform
     * charset.
     */
    private <T> T parseResponse(boolean encrypted, String responseBody, Class<T> responseClass) {
        T responseObject;
        if (responseBody.trim().length() > 0) {

            if (encrypted) {
                byte[] rawContent = crypto.decryptBase64ToBytes(responseBody, settings.getEncryptionKey());

                try {
                    responseObject = jsonMapper.fromJson(new String(rawContent, "UTF-8"), responseClass);
                } catch (UnsupportedEncodingException e) {
                    responseObject = jsonMapper.fromJson(new String(rawContent), responseClass);
                }
            } else {
                responseObject = jsonMapper.fromJson(responseBody, responseClass);
            }
        } else {
            responseObject = null;
        }
        return responseObject;
    }

    /**
     * Returns the content type and the bytes as a pair. The JSON is encoded as UTF-8; when
     * encrypting, the encrypted string replaces it as text/plain, and otherwise the JSON bytes go
     * out as application/json.
     */
    private Pair<String, byte[]> serializeBody(Object requestBody) {
        final String jsonString = jsonMapper.toJson(requestBody);

        String contentType;
        byte[] content;

        try {
            content = jsonString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = jsonString.getBytes();
        }

        if (settings.hasEncryptionKey() && requestBody instanceof INonceProtectedRequest) {
            final String encryptedData = crypto.encryptBytes(content, settings.getEncryptionKey());
            content = encryptedData.getBytes();
            contentType = "text/plain;charset=utf-8";
        } else {
            contentType = "application/json";
        }

        return new Pair<>(contentType, content);
    }
}

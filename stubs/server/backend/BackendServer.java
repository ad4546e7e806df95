// Stand-in for the app's backend server (https://2fa-mobile.example), used by the tests and the start
// example: a small HTTPS server on 127.0.0.1:443 doing the key exchange, registration and login requests.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.evvotec.twofactor.core.EncryptionHelper;
import net.evvotec.twofactor.services.EcdhKeyExchanger;
import net.evvotec.twofactor.services.model.ApplicationPushNotificationRequest;
import net.evvotec.twofactor.services.model.DiffieHellmanClientResponse;
import net.evvotec.twofactor.services.model.EllipticPoint;
import net.evvotec.twofactor.services.model.HexPoint;
import net.evvotec.twofactor.services.model.INonceProtectedRequest;
import net.evvotec.twofactor.services.model.KeyExchangeResult;
import net.evvotec.twofactor.services.model.Nonce;
import net.evvotec.twofactor.services.model.PushNotificationRequest;
import net.evvotec.twofactor.services.model.RegistrationMode;
import net.evvotec.twofactor.services.model.RegistrationRequest;
import net.evvotec.twofactor.services.model.RegistrationVerifyRequest;

public class BackendServer implements HttpHandler {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long TOLERANCE_MILLIS = 5 * 60 * 1000L;
    private static final Map<String, Class<? extends INonceProtectedRequest>> PROTECTED = new HashMap<>();

    static {
        PROTECTED.put("/mobile/registration/register", RegistrationRequest.class);
        PROTECTED.put("/mobile/registration/validate", RegistrationVerifyRequest.class);
        PROTECTED.put("/mobile/application", ApplicationPushNotificationRequest.class);
        PROTECTED.put("/mobile/notification/allow", PushNotificationRequest.class);
        PROTECTED.put("/mobile/notification/deny", PushNotificationRequest.class);
    }

    private static BackendServer running;

    private final Gson gson = new Gson();
    private final EncryptionHelper crypto = new EncryptionHelper();
    private final EcdhKeyExchanger keyDerivation = new EcdhKeyExchanger();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, KeyPair> exchanges = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Client> clientsByPhone = new HashMap<>();
    private final Map<String, String> nonces = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> decisions = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final HttpsServer server;
    private long clockOffset;

    private static class Client {
        String key, phone, code;
        byte[] seed;
        boolean seedExpired;
        final List<String> tokens = new ArrayList<>();
    }

    private static class Status extends Exception {
        final int code;

        Status(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            running = new BackendServer();
        }
        return running;
    }

    private BackendServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        // The JDK's TLS server breaks when first initialised with Robolectric's Conscrypt installed
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider("Conscrypt");
        SSLContext context;
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keyStore, PASSWORD);
            context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), null, null);
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        synchronized (BackendServer.class) {
            server.stop(0);
            executor.shutdownNow();
            running = null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Status e) {
            status = e.code;
            answer = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String route(String method, String path, String authorization, String body) throws Exception {
        switch (path) {
            case "/dh/servercomponent":
                return serverComponent();
            case "/dh/clientcomponent":
                return clientComponent(gson.fromJson(body, DiffieHellmanClientResponse.class));
            case "/nonce":
                String serverCode = String.valueOf(random.nextInt(Integer.MAX_VALUE));
                nonces.put(crypto.decryptString(gson.fromJson(body, Nonce.class).getNonce()), serverCode);
                return gson.toJson(map("serverCode", serverCode));
        }
        Class<? extends INonceProtectedRequest> type = PROTECTED.get(path);
        if (type == null) {
            throw new Status(404, "Unknown path");
        }
        String[] idAndHash = authorization == null ? new String[0] : authorization.replaceFirst("^HMAC ", "").split(":", 2);
        Client client = idAndHash.length == 2 ? clients.get(idAndHash[0]) : null;
        if (client == null) {
            throw new Status(401, "Unknown client");
        }
        INonceProtectedRequest request;
        try {
            request = gson.fromJson(new String(crypto.decryptBase64ToBytes(body, client.key), StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            throw new Status(401, "Body not encrypted with the client's key");
        }
        String message = method + "+" + path + "+" + request.getTimestamp() + "+" + request.getNonce();
        if (!crypto.hmacSha256(message, client.key).equals(idAndHash[1])) {
            throw new Status(401, "Bad signature");
        }
        if (request.getNonce() != null) {
            // "<nonce>|<serverCode>", both handed out by /nonce, usable once
            String nonce = crypto.decryptString(request.getNonce());
            int bar = nonce.lastIndexOf('|');
            if (bar < 0 || !nonce.substring(bar + 1).equals(nonces.remove(nonce.substring(0, bar)))) {
                throw new Status(401, "Bad nonce");
            }
        }
        Object answer;
        if (request instanceof RegistrationRequest) {
            answer = register(client, (RegistrationRequest) request);
        } else if (request instanceof RegistrationVerifyRequest) {
            answer = validate(client, (RegistrationVerifyRequest) request);
        } else if (request instanceof ApplicationPushNotificationRequest) {
            client.tokens.add(((ApplicationPushNotificationRequest) request).getPushToken());
            answer = map();
        } else {
            String id = ((PushNotificationRequest) request).getNotificationId();
            if (!decisions.containsKey(id)) {
                throw new Status(404, "Invalid Request: notification_id");
            }
            decisions.put(id, path.endsWith("/allow") ? "allow" : "deny");
            answer = map("registrationRequired", client.seed == null || client.seedExpired, "phoneNumber", client.phone);
        }
        return crypto.encryptBytes(gson.toJson(answer).getBytes(StandardCharsets.UTF_8), client.key);
    }

    private String serverComponent() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        KeyPair keyPair = generator.generateKeyPair();
        String uuid = UUID.randomUUID().toString();
        exchanges.put(uuid, keyPair);
        ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
        String point = gson.toJson(new HexPoint(new EllipticPoint(w.getAffineX(), w.getAffineY())));
        return gson.toJson(map("keyExchangeUuid", uuid, "serverComponent", crypto.encryptString(point)));
    }

    private String clientComponent(DiffieHellmanClientResponse response) throws Exception {
        KeyPair keyPair = exchanges.remove(response.getKeyExchangeUuid());
        if (keyPair == null) {
            throw new Status(404, "Unknown key exchange");
        }
        Client client = new Client();
        try {
            KeyExchangeResult component = gson.fromJson(crypto.decryptString(response.getClientComponent()), KeyExchangeResult.class);
            ECPoint point = new ECPoint(new BigInteger(component.getClientComponentX(), 16), new BigInteger(component.getClientComponentY(), 16));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC", "SC").generatePublic(
                    new ECPublicKeySpec(point, ((ECPublicKey) keyPair.getPublic()).getParams())), true);
            byte[] secret = agreement.generateSecret();
            client.key = keyDerivation.deriveKeyHex(String.format("%0" + secret.length * 2 + "x", new BigInteger(1, secret)));
            Long.parseLong(new String(crypto.decryptBase64ToBytes(component.getDateTimestamp(), client.key), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Status(400, "Bad client component");
        }
        String clientId = UUID.randomUUID().toString();
        clients.put(clientId, client);
        return clientId;
    }

    private Map<String, Object> register(Client client, RegistrationRequest request) {
        client.phone = request.getPhoneNumber();
        client.code = String.format("%06d", random.nextInt(1000000));
        clientsByPhone.put(digits(client.phone), client);
        smsCodes.put(digits(client.phone), client.code);
        System.out.println("SMS to +" + client.phone + ": " + client.code);
        return request.getRegistrationMode() == RegistrationMode.auto ? map("authenticationCode", client.code) : map();
    }

    private Map<String, Object> validate(Client client, RegistrationVerifyRequest request) throws Status {
        if (Math.abs(request.getTimestamp() - (System.currentTimeMillis() + clockOffset)) > TOLERANCE_MILLIS) {
            throw new Status(404, "Timestamp not within tolerable range");
        }
        if (client.code == null || !client.code.equals(request.getAuthenticationCode())) {
            throw new Status(406, "Invalid verification code");
        }
        client.code = null;
        client.seed = new byte[16];
        random.nextBytes(client.seed);
        client.seedExpired = false;
        return map("totpSeed", base32(client.seed));
    }

    public synchronized String smsCode(String phoneNumber) {
        return smsCodes.get(digits(phoneNumber));
    }

    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** Stands in for the push service: the returned data payload goes to GcmIntentService. */
    public synchronized Map<String, String> raiseLoginRequest(String phoneNumber) {
        Client client = client(phoneNumber);
        if (client.seed == null) {
            throw new IllegalStateException("+" + phoneNumber + " is not registered");
        }
        String id = UUID.randomUUID().toString();
        decisions.put(id, null);
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("title", "Login request");
        payload.put("desc", "Someone is signing in to your account. Allow it?");
        payload.put("id", id);
        payload.put("type", "2fa");
        return payload;
    }

    public synchronized String decision(String notificationId) {
        return decisions.get(notificationId);
    }

    public synchronized List<String> pushTokens(String phoneNumber) {
        return new ArrayList<>(client(phoneNumber).tokens);
    }

    /** RFC 6238 TOTP: HmacSHA1 over the 30 s step counter, dynamic truncation, 6 digits. */
    public synchronized String totpCode(String phoneNumber) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(client(phoneNumber).seed, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000L).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    public synchronized void expireSeed(String phoneNumber) {
        client(phoneNumber).seedExpired = true;
    }

    private Client client(String phoneNumber) {
        Client client = clientsByPhone.get(digits(phoneNumber));
        if (client == null) {
            throw new IllegalStateException("No client with +" + phoneNumber);
        }
        return client;
    }

    private static String digits(String phoneNumber) {
        return phoneNumber.replaceAll("\\D", "");
    }

    /** RFC 4648 Base32, no padding. */
    private static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder text = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = buffer << 8 | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                text.append(alphabet.charAt(buffer >> (bits - 5) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            text.append(alphabet.charAt(buffer << (5 - bits) & 31));
        }
        return text.toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

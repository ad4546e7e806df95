/*
 * Tests the service and request layer with no screens. Requests pass through AppTestBase.run,
 * which queues them, runs them as the host would and returns their Response. The tests check that
 * work threads end, that a first start with the server down does not crash, and the key exchange
 * and registration. They also check wrong keys, codes and clocks, one-time codes against the
 * server, push tokens, login decisions, and a new registration after the seed expires.
 */
package net.evvotec.twofactor;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evvotec.twofactor.model.RequestDecision;
import net.evvotec.twofactor.requests.BaseRequest;
import net.evvotec.twofactor.requests.NotificationResponseRequest;
import net.evvotec.twofactor.requests.PushTokenUpdateRequest;
import net.evvotec.twofactor.requests.RegisterPhoneRequest;
import net.evvotec.twofactor.requests.RequestResponseWithData;
import net.evvotec.twofactor.requests.Response;
import net.evvotec.twofactor.requests.SubmitCodeRequest;
import net.evvotec.twofactor.services.TwoFactorService;
import net.evvotec.twofactor.ui.CredentialStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ServiceTest extends AppTestBase {

    /** Notes the thread that runs it. */
    private static class ThreadProbe extends BaseRequest {
        /**
         * Static so the test can read it after run() returns; execute() sets it on the thread that
         * runs the work.
         */
        static Thread ranOn;

        @Override
        public Response execute() {
            ranOn = Thread.currentThread();
            return new Response(0);
        }

        @Override
        public int getRequestType() {
            return 0;
        }
    }

    @Test
    public void aRequestIsDoneWhenItsWorkEndsAndLeavesNoThreadBehind() throws Exception {
        // run() returns once the queue is empty. The work thread must then end within five
        // seconds.
        assertEquals(0, run(new ThreadProbe()).getCode());
        ThreadProbe.ranOn.join(5000);
        assertFalse(ThreadProbe.ranOn.isAlive());
    }

    @Test
    public void aFirstLaunchThatCannotReachTheServerDoesNotCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // The earlier handler is kept and restored in finally. In between, uncaught exceptions
        // from any thread are collected rather than thrown.
        Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // With the server stopped, the background key exchange of the first getInstance call has
        // to fail.
        server.stop();
        try {
            // Threads that exist before the call are noted. Only new ones with Java's default
            // "Thread-" names are joined, so the failure has time to surface.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            TwoFactorService.getInstance();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(phone);
            // Restarts the server and stores it in the shared field, so later tests have a live
            // backend.
            server = BackendServer.start();
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void registersOverTheSecureChannel() {
        CredentialStore store = secureChannel();
        assertNotNull(store.getClientId());
        // The stored key must be 64 characters long.
        assertEquals(64, store.getEncryptionKey().length());

        assertEquals(0, run(new RegisterPhoneRequest(DIAL, NATIONAL)).getCode());
        assertTrue(server.smsCode(NUMBER).matches("\\d{6}"));
    }

    @Test
    public void aWrongKeyIsRefused() {
        CredentialStore store = secureChannel();
        // Replaces characters in the key but keeps its length; the next request must then get code
        // 1.
        store.saveCredentials(store.getClientId(), store.getEncryptionKey().replace('a', 'b').replace('0', '1'));

        assertEquals(1, run(new RegisterPhoneRequest(DIAL, NATIONAL)).getCode());
    }

    @Test
    public void theSmsCodeGivesTheServersOneTimeCodes() throws Exception {
        registerPhone();

        // The server's code is read before and after the local one is generated, so a window
        // change in between is tolerated. %06d keeps leading zeros, so 42 becomes "000042".
        String before = server.totpCode(NUMBER);
        int code = TwoFactorService.getInstance().generateTotpCode();
        String after = server.totpCode(NUMBER);
        assertTrue(Arrays.asList(before, after).contains(String.format("%06d", code)));
    }

    @Test
    public void aWrongCodeOrClockIsRefused() {
        secureChannel();
        run(new RegisterPhoneRequest(DIAL, NATIONAL));
        // A code that surely differs from the SMS code must get 3.
        String wrong = server.smsCode(NUMBER).equals("000000") ? "111111" : "000000";
        assertEquals(3, run(new SubmitCodeRequest(wrong)).getCode());

        // Sets the server's clock one hour ahead; then even the right SMS code gets 7.
        server.setClockOffset(60 * 60 * 1000L);
        assertEquals(7, run(new SubmitCodeRequest(server.smsCode(NUMBER))).getCode());
    }

    @Test
    public void aPushTokenIsSentOnceAndOnlyWhenRegistered() {
        secureChannel();
        run(new RegisterPhoneRequest(DIAL, NATIONAL));
        // Before the code is confirmed, the update still returns 0 but the server stores nothing.
        assertEquals(0, run(new PushTokenUpdateRequest("token-1")).getCode());
        assertEquals(Collections.emptyList(), server.pushTokens(NUMBER));

        run(new SubmitCodeRequest(server.smsCode(NUMBER)));
        // The same token sent twice is stored once.
        run(new PushTokenUpdateRequest("token-1"));
        run(new PushTokenUpdateRequest("token-1"));
        assertEquals(Collections.singletonList("token-1"), server.pushTokens(NUMBER));
    }

    @Test
    public void loginRequestsAreAllowedOrDenied() {
        registerPhone();
        // Each decision is sent once. The response echoes it back, and the server records its
        // lowercase name, so Allow becomes "allow".
        for (RequestDecision decision : RequestDecision.values()) {
            String id = server.raiseLoginRequest(NUMBER).get("id");
            RequestResponseWithData response = (RequestResponseWithData) run(new NotificationResponseRequest(id, NUMBER, decision));
            assertEquals(0, response.getCode());
            assertEquals(decision, response.getDecision());
            assertEquals(decision.name().toLowerCase(), server.decision(id));
        }
        // An id the server never raised gets 6.
        assertEquals(6, run(new NotificationResponseRequest("unknown", NUMBER, RequestDecision.Allow)).getCode());
    }

    @Test
    public void anExpiredSeedRegistersAgainByItself() throws Exception {
        registerPhone();
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        String oldSeed = store.getOtpSeed();
        Map<String, String> payload = server.raiseLoginRequest(NUMBER);
        // After the seed expires, answering must still succeed and leave a new seed in storage.
        // The codes generated from it must match the server's again.
        server.expireSeed(NUMBER);

        assertEquals(0, run(new NotificationResponseRequest(payload.get("id"), NUMBER, RequestDecision.Allow)).getCode());
        assertNotEquals(oldSeed, store.getOtpSeed());
        String before = server.totpCode(NUMBER);
        int code = TwoFactorService.getInstance().generateTotpCode();
        assertTrue(Arrays.asList(before, server.totpCode(NUMBER)).contains(String.format("%06d", code)));
    }
}

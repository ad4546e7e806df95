/*
 * Builds the intents that drive RequestExecutorService and hands out request ids. An execute
 * intent carries the id, the serialized request and an optional receiver. A cancel intent carries
 * only the id, which the service matches against its pending entries.
 */
package net.evvotec.twofactor.requests;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to launch {@link RequestExecutorService}'s requests
 */
public class RequestLauncher {

    /**
     * Ids start at 0 and rise atomically with each call, so callers on any thread get distinct
     * values within one process; the count starts over when the process restarts.
     */
    private final static AtomicInteger requestIdCounter = new AtomicInteger();

    public static void enqueueRequest(Context context, int reqId, BaseRequest request, ResultReceiver resultReceiver) {
        Intent intent = new Intent(RequestExecutorService.ACTION_EXECUTE_REQUEST);
        intent.putExtra(RequestExecutorService.EXTRA_REQUEST_ID, reqId);
        intent.putExtra(RequestExecutorService.EXTRA_REQUEST, request);
        intent.putExtra(RequestExecutorService.EXTRA_REQUEST_STATUS_RECEIVER, resultReceiver);
        RequestExecutorService.enqueueWork(context, intent);
    }

    public static void cancelRequest(Context context, int reqId) {
        Intent intent = new Intent(RequestExecutorService.ACTION_CANCEL_REQUEST);
        intent.putExtra(RequestExecutorService.EXTRA_REQUEST_ID, reqId);
        RequestExecutorService.enqueueWork(context, intent);
    }

    public static int nextRequestId() {
        return requestIdCounter.getAndIncrement();
    }
}

/*
 * Runs BaseRequest objects in the background as JobIntentService work and reports their status to
 * the caller's ResultReceiver. An execute intent carries a serialized request, an id and an
 * optional receiver. Each request is registered in pendingRequests under its id and run on a
 * two-thread pool while onHandleWork blocks until it ends. The runnable sends STATUS_PENDING,
 * executes the request (or produces code 5 with a no-internet message when there is no network),
 * sends STATUS_FINISHED with the Response, then removes itself from pendingRequests. A cancel
 * intent looks up the id and calls the request's cancel method.
 */
package net.evvotec.twofactor.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.util.SparseArray;

import com.necam.mobilesecurity.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.util.connectivity.ConnectivityUtils;

/**
 * A {@link JobIntentService} subclass that executes requests asynchronously on a thread pool.
 * <p/>
 * Handling requests.
 */
public class RequestExecutorService extends JobIntentService {

    private static final String TAG = RequestExecutorService.class.getSimpleName();

    /**
     * Every enqueueWork call uses this one id, since JobIntentService expects a single job id per
     * service class.
     */
    private static final int JOB_ID = RequestExecutorService.class.getCanonicalName().hashCode();

    // Extra parameters.
    static final String EXTRA_REQUEST = "EXTRA_REQUEST";
    static final String EXTRA_REQUEST_STATUS_RECEIVER = "EXTRA_REQUEST_STATUS_RECEIVER";
    static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
    static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";

    //Actions:
    public static final String ACTION_EXECUTE_REQUEST = "ACTION_EXECUTE_REQUEST";
    public static final String ACTION_CANCEL_REQUEST = "ACTION_CANCEL_REQUEST";

    //Statuses:
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_PROGRESS = 3;

    /**
     * Runnables keyed by request id, guarded by synchronizing on the array itself. An entry lives
     * from just before submission until its run finishes, and only entries present here can be
     * cancelled.
     */
    private final SparseArray<RequestRunnable> pendingRequests = new SparseArray<>();
    private final ExecutorService executor;

    public RequestExecutorService() {
        super();
        // Two worker threads run the work. onHandleWork waits for it, since the job system counts
        // the work as done when onHandleWork returns; onDestroy shuts the pool down.
        executor = Executors.newFixedThreadPool(2);
    }

    /**
     * A null receiver is allowed, as for requests queued without a listener, such as the
     * push-token update.
     */
    private static void sendResult(ResultReceiver requestStatusReceiver, int status, Bundle data) {
        if (requestStatusReceiver != null) {
            requestStatusReceiver.send(status, data);
        }
    }

    public static void enqueueWork(Context context, Intent work) {
        if (context != null) {
            JobIntentService.enqueueWork(context, RequestExecutorService.class, JOB_ID, work);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // The id is -1 when the intent carries none.
        int reqId = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
        if (ACTION_EXECUTE_REQUEST.equals(action)) {
                BaseRequest request = (BaseRequest) intent.getSerializableExtra(EXTRA_REQUEST);
                ResultReceiver statusReceiver = intent.getParcelableExtra(EXTRA_REQUEST_STATUS_RECEIVER);

                if (request == null) {
                    throw new IllegalArgumentException("Missed request");
                }
                request.setResultReceiver(statusReceiver);
                RequestRunnable runnable = new RequestRunnable(reqId, request, statusReceiver);
                // Registered before submitting, so removeFromPending has an entry to remove.
                synchronized (pendingRequests) {
                    pendingRequests.append(reqId, runnable);
                }
                try {
                    // If execute throws, the run stops after STATUS_PENDING, so the receiver gets
                    // no STATUS_FINISHED and the entry stays in pendingRequests. The exception
                    // arrives here wrapped in ExecutionException and is only logged.
                    executor.submit(runnable).get();
                } catch (InterruptedException | ExecutionException e) {
                    DebugLog.logWithTag(TAG, "Request " + reqId + " failed: " + e);
                }
        } else if (ACTION_CANCEL_REQUEST.equals(action)) {
            RequestRunnable runnable;
            synchronized (pendingRequests) {
                runnable = pendingRequests.get(reqId);
            }
            // A cancel for an id that has already finished, or was never queued, has no effect.
            if (runnable != null) {
                runnable.cancel();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * The network check and the logging wrap every request run here. Code 5 reports missing
     * connectivity without calling execute at all.
     */
    public static Response executeRequest(BaseRequest request) {
        Response response;
        if (ConnectivityUtils.isNetworkAvailable()) {
            response = request.execute();
        } else {
            response = new Response(5, AppManager.getAppContext().getString(R.string.no_internet_dialog_message));
        }
        DebugLog.logWithTag(TAG, "executeRequest() [request:" + request.toString() + ", response:" + response.getCode() + "]");
        return response;
    }

    private class RequestRunnable implements Runnable {

        private final int requestId;
        private final BaseRequest request;
        private final ResultReceiver receiver;

        public RequestRunnable(int requestId, BaseRequest request, ResultReceiver receiver) {
            this.requestId = requestId;
            this.request = request;
            this.receiver = receiver;
        }

        /**
         * When the last pending request is removed, the service asks to stop itself.
         */
        private void removeFromPending() {
            synchronized (pendingRequests) {
                pendingRequests.remove(requestId);
                if(pendingRequests.size() == 0) {
                    stopSelf();
                }
            }
        }

        public void cancel() {
            request.cancel();
        }

        @Override
        public void run() {
            sendResult(receiver, STATUS_PENDING, Bundle.EMPTY);
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_RESPONSE, executeRequest(request));
            sendResult(receiver, STATUS_FINISHED, bundle);
            removeFromPending();
        }
    }
}

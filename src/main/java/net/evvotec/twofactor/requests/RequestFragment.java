/*
 * A retained fragment that lets an Activity run one background request at a time and get its
 * result across configuration changes. startRequest allocates an id, creates a
 * RequestResultReceiver on the fragment's handler, optionally shows a modal progress dialog, and
 * queues the request through RequestLauncher. The receiver forwards start, progress and finish to
 * the attached Activity's RequestCallback. A result that arrives while no Activity is attached is
 * held in pendingResponse and delivered on the next onAttach. Because the instance is retained,
 * isRequestRunning and the receiver outlive Activity recreation, and onActivityCreated re-shows
 * the dialog for a request still running.
 */
package net.evvotec.twofactor.requests;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import net.evvotec.twofactor.core.DebugLog;

/**
 * Used to control long background processes from {@link Activity}
 */
public class RequestFragment extends Fragment {

    private final static String TAG = RequestFragment.class.getSimpleName();

    private RequestCallback callback;
    private ProgressDialog progressDialog;
    /**
     * Type of the current or last request, passed back with every callback so the Activity can
     * tell results apart.
     */
    private int requestType;
    private int requestId;
    private boolean isRequestRunning;
    private boolean needProgressDialog;
    private int progressMessageId;
    /**
     * A result that finished while detached; onAttach delivers it once and then clears it.
     */
    private Response pendingResponse;

    private RequestResultReceiver resultReceiver;
    /**
     * Bound to the looper of the thread that creates the fragment, so receiver callbacks run on
     * that thread and can touch the UI when it is the main thread.
     */
    private final Handler handler = new Handler();

    private void notifyProgress(int percent) {
        if (callback != null) {
            callback.onProgress(requestType, percent);
        }
    }

    private void notifyStarted() {
        if (callback != null) {
            callback.onRequestStarted(requestType);
        }
    }

    private class RequestResultReceiver extends ResultReceiver {

        /**
         * Set by cancelRequest. After that, every status for this receiver is dropped, so a late
         * result from a cancelled request never reaches the callback.
         */
        private boolean cancelled;
        private final String requestName;

        public RequestResultReceiver(Handler handler, String requestName) {
            super(handler);
            this.requestName = requestName;
        }

        public void cancelRequest() {
            DebugLog.logWithTag(TAG, "RequestResultReceiver::cancelRequest() [mRequestName:" + requestName + "]");
            cancelled = true;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            DebugLog.logWithTag(TAG, "RequestResultReceiver::onReceiveResult() [mRequestName:" + requestName + ", mIsRequestCancelled:" + cancelled + ", resultCode:" + resultCode + "]");
            if (!cancelled) {
                switch (resultCode) {
                    case RequestExecutorService.STATUS_PENDING:
                        notifyStarted();
                        break;
                    case RequestExecutorService.STATUS_FINISHED:
                        Response response = (Response) resultData.getSerializable(RequestExecutorService.EXTRA_RESPONSE);
                        onRequestFinished(response, requestName);
                        break;
                    case RequestExecutorService.STATUS_PROGRESS:
                        int percent = resultData.getInt(RequestExecutorService.EXTRA_PROGRESS, 0);
                        notifyProgress(percent);
                        break;
                }
            }
        }

    }

    private void showProgressDialogIfNeeded() {
        DebugLog.logWithTag(TAG, "showProgressDialogIfNeeded() [mNeedProgressDialog:" + needProgressDialog
                + ", mProgressDialog:" + (progressDialog == null ? "null" : "exists") + "]");
        FragmentActivity activity = getActivity();
        // Any earlier dialog is dismissed first, so re-showing after recreation does not leave a
        // dialog tied to the old Activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (needProgressDialog && activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(progressMessageId));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first, non-repeated press of the search key; every other key
                    // gets default handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0;
                }
            });
            progressDialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the callback sends results that arrive while the view is gone to
        // pendingResponse instead of to a destroyed Activity.
        callback = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isRequestRunning) {
            showProgressDialogIfNeeded();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the request state and the receiver across Activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity must implement RequestCallback, or this cast throws ClassCastException.
        callback = (RequestCallback) activity;
        // A newly attached Activity learns of a request still running, or receives a result that
        // finished while it was away.
        if (isRequestRunning) {
            callback.onRequestStarted(requestType);
        } else if (pendingResponse != null) {
            callback.onRequestResult(requestType, pendingResponse);
            pendingResponse = null; //consume
        }
    }

    public void cancelRequest(Context context) {
        DebugLog.logWithTag(TAG, "cancelRequest()");
        if (isRequestRunning) {
            // Marks the receiver so late statuses are ignored, then asks the service to cancel.
            // isRequestRunning is cleared at once, without waiting for the service.
            resultReceiver.cancelRequest();
            resultReceiver = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            RequestLauncher.cancelRequest(context, requestId);
            DebugLog.logWithTag(TAG, "cancelRequest() [set mIsRequestRunning to false]");
            isRequestRunning = false;
        }
    }

    /**
     * Execute long background process
     *
     * @param context         Main activity context
     * @param request         Request object
     * @param progressMessage Waiting message
     */
    public void executeRequest(Context context, BaseRequest request, int progressMessage) {
        startRequest(context, request, progressMessage, true);
    }

    private void startRequest(Context context, BaseRequest request, int progressMessageId, boolean checkStatusReceiver) {
        DebugLog.logWithTag(TAG, "executeRequest() [mIsRequestRunning:" + isRequestRunning + "]");
        // executeRequest passes true, so a running request is cancelled and replaced. With false,
        // a start while one is running would be ignored.
        if (isRequestRunning && checkStatusReceiver) {
            cancelRequest(context);
        }
        if (!isRequestRunning) {
            DebugLog.logWithTag(TAG, "executeRequest() [set mIsRequestRunning to true]");
            isRequestRunning = true;
            // A message resource id of -1 means no progress dialog; for example,
            // executeRequest(ctx, req, -1) runs with no dialog.
            needProgressDialog = progressMessageId != -1;
            this.progressMessageId = progressMessageId;
            // The id is kept so cancelRequest can target this job in the service.
            requestId = RequestLauncher.nextRequestId();
            requestType = request.getRequestType();
            resultReceiver = new RequestResultReceiver(handler, request.toString());
            // The dialog is shown before queueing, so it is already up when STATUS_PENDING
            // arrives.
            showProgressDialogIfNeeded();
            RequestLauncher.enqueueRequest(context, requestId, request, resultReceiver);
        }
    }

    private void onRequestFinished(Response response, String requestName) {
        DebugLog.logWithTag(TAG, "onRequestFinished() [requestName:" + requestName + "]");
        DebugLog.logWithTag(TAG, "onRequestFinished() [set mIsRequestRunning to false]");
        DebugLog.logWithTag(TAG, "onRequestFinished() [mProgressDialog:" + (progressDialog == null ? "null" : ("exists, isShowing:" + progressDialog.isShowing())) + "]");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cleared before the callback runs, so the callback can start a new request right away.
        isRequestRunning = false;
        if (callback != null) {
            callback.onRequestResult(requestType, response);
        } else {
            pendingResponse = response;
        }
    }

    public interface RequestCallback {

        void onRequestResult(int requestType, Response response);

        void onProgress(int requestType, int progress);

        void onRequestStarted(int requestType);
    }
}

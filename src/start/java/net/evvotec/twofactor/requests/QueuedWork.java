package net.evvotec.twofactor.requests;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part under Robolectric, whose JobScheduler drops enqueued work: keeps each work
 * intent and hands it to RequestExecutorService as the phone's JobScheduler would. Used by the
 * start example and the tests through {@code @Config(shadows = {QueuedWork.class, QueuedWork.Delivery.class})}.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> queue = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(work.getIntent());
        }
        return JobScheduler.RESULT_SUCCESS;
    }

    /**
     * Runs all queued work, and the work it queues in turn, and lets the results that it sent reach
     * the main looper.
     */
    public static void runAll() {
        while (true) {
            List<Intent> work;
            synchronized (queue) {
                work = new ArrayList<>(queue);
                queue.clear();
            }
            if (work.isEmpty()) {
                return;
            }
            // As the phone's job system does, the work counts as done when onHandleWork returns,
            // and the service is then destroyed.
            for (Intent intent : work) {
                ServiceController<RequestExecutorService> service = Robolectric.buildService(RequestExecutorService.class).create();
                service.get().onHandleWork(intent);
                service.destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the host run, queued work included, until the activity has opened another screen;
     * returns that screen's intent, or null after ten seconds.
     */
    public static Intent awaitNextScreen(Activity activity) {
        long deadline = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        return next;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric's ResultReceiver calls onReceiveResult on the sending thread; on the phone it is
     * posted to the receiver's handler, as the framework's own code does.
     */
    @Implements(ResultReceiver.class)
    public static class Delivery {

        @RealObject
        private ResultReceiver receiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(Framework.class, receiver).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Framework {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }
}

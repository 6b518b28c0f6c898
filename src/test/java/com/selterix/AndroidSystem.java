/*
 * Stands in for the system around Robolectric's recording shadows: startService, bindService and
 * stop requests are collected, then settle replays them against one ServiceController per
 * component held in running. Each settle pass idles the main looper, starts, binds and stops
 * services, and, when waiting for workers, drains IntentService loopers, joins the threads of
 * destroyed ones and waits out AsyncTasks, repeating until a pass changes nothing. app() clears
 * this state whenever Robolectric's application changes, and service, settle and bind call it
 * first.
 */
package com.selterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the system's part that Robolectric only records: it runs each started service through its
 * own onStartCommand, answers bindService with the service's binder, destroys a service that
 * stopped itself or was stopped, gives the device mounted storage and media info for every
 * existing file, runs AsyncTasks on background threads, and idles the main looper, IntentService
 * workers and AsyncTasks until the app settles.
 */
public final class AndroidSystem {

    private static Application app;
    /**
     * One record per component, in insertion order, so settle visits services in the order they
     * were first created.
     */
    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    /**
     * Pending bindService calls as intent and connection pairs; they are connected on the next
     * settle, not inside bind.
     */
    private static final List<Object[]> binds = new ArrayList<>();
    /**
     * Worker threads of destroyed IntentServices, joined by a waiting settle so their last work
     * ends before it returns.
     */
    private static final List<Thread> draining = new ArrayList<>();
    private static final ExecutorService asyncThreads = Executors.newCachedThreadPool();
    /**
     * AsyncTasks submitted and not yet finished; a waiting settle polls until this is zero.
     */
    private static final AtomicInteger asyncTasks = new AtomicInteger();

    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Set<ServiceConnection> connections = new HashSet<>();
        /**
         * The start id last passed to the service, counting from 1 for each instance;
         * stoppedItself compares stopSelf ids with it.
         */
        int lastStartId;
        /**
         * Set once the service is started; a service that was only bound is destroyed when its
         * last connection unbinds.
         */
        boolean started;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private AndroidSystem() {
    }

    /** The application, with this device's state set up for it. */
    public static Application app() {
        // A new application means a new test, so the services, binds and threads of the last one
        // are forgotten.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            binds.clear();
            draining.clear();
            // A new application is a new process: the broadcast manager of the last one goes.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            // AsyncTasks go through runAsyncTask, so they run on real threads and are counted.
            ShadowPausedAsyncTask.overrideExecutor(AndroidSystem::runAsyncTask);
            setStorageMounted(true);
            // A data source naming an existing file gets media info (1000, 0) so MediaPlayer can
            // prepare it; any other source gets null.
            ShadowMediaPlayer.setMediaInfoProvider(source ->
                    new File(ReflectionHelpers.<String>getField(source, "dataSource")).exists()
                    ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        }
        return app;
    }

    public static void setStorageMounted(boolean mounted) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    /** The running instance of the service, or null. */
    public static <T extends Service> T service(Class<T> type) {
        app();
        Running record = running.get(new ComponentName(app, type));
        return record != null ? type.cast(record.controller.get()) : null;
    }

    /** Runs everything that is due, waiting for service workers and AsyncTasks. */
    public static void settle() {
        settle(true);
    }

    /**
     * Runs what is due on the main thread and starts, binds and stops services, without waiting
     * for work on other threads.
     */
    public static void settleMain() {
        settle(false);
    }

    private static void settle(boolean waitForWorkers) {
        app();
        Looper main = Looper.getMainLooper();
        boolean busy = true;
        // Repeats until a whole pass starts, binds, stops and destroys nothing and the main looper
        // is idle.
        while (busy) {
            busy = false;
            shadowOf(main).idle();
            // Each startService recorded since the last pass is delivered; the for-update marks
            // the pass busy.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            while (!binds.isEmpty()) {
                Object[] bind = binds.remove(0);
                connect((Intent) bind[0], (ServiceConnection) bind[1]);
                busy = true;
            }
            // stopService destroys the service only while nothing is bound; otherwise the request
            // is dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; busy = true) {
                Running record = running.get(intent.getComponent());
                if (record != null && record.connections.isEmpty()) {
                    destroy(intent.getComponent());
                }
            }
            if (waitForWorkers) {
                for (Running record : new ArrayList<>(running.values())) {
                    // Idling an IntentService's looper runs its queued onHandleIntent calls.
                    Looper worker = workerLooper(record.controller.get());
                    if (worker != null) {
                        shadowOf(worker).idle();
                    }
                }
                // Joined after idling; an IntentService's onDestroy quits its looper, so its
                // thread ends.
                for (Thread thread : draining) {
                    join(thread);
                }
                draining.clear();
                while (asyncTasks.get() > 0) {
                    sleep();
                }
            }
            for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(running.entrySet())) {
                Service service = entry.getValue().controller.get();
                // settleMain only checks services without a worker looper, because an
                // IntentService calls stopSelf from its worker thread, which settleMain does not
                // wait for.
                if ((waitForWorkers || workerLooper(service) == null) && stoppedItself(entry.getValue())) {
                    destroy(entry.getKey());
                    busy = true;
                }
            }
            // Work posted to the main looper during the pass, such as onServiceConnected from
            // connect, forces another pass.
            busy |= !shadowOf(main).isIdle();
        }
    }

    // Runs an AsyncTask on a background thread, as Android does, counting it until it is done.
    private static void runAsyncTask(Runnable task) {
        // Counted before submission, so settle can't see zero between execute and the task
        // starting.
        asyncTasks.incrementAndGet();
        asyncThreads.execute(() -> {
            try {
                task.run();
            } finally {
                asyncTasks.decrementAndGet();
            }
        });
    }

    static boolean bind(Intent intent, ServiceConnection connection) {
        app();
        // Always reports success; the connection is made on the next settle.
        binds.add(new Object[] {intent, connection});
        return true;
    }

    static void unbind(ServiceConnection connection) {
        for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(running.entrySet())) {
            Running record = entry.getValue();
            // onUnbind runs only when the last connection leaves, and destruction follows only for
            // a service that was never started.
            if (record.connections.remove(connection) && record.connections.isEmpty()) {
                record.controller.get().onUnbind(new Intent().setComponent(entry.getKey()));
                if (!record.started) {
                    destroy(entry.getKey());
                }
            }
        }
    }

    private static Running obtain(ComponentName component) {
        Running record = running.get(component);
        if (record == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                // buildService(...).create() runs onCreate once, when a component is first started
                // or bound.
                record = new Running(Robolectric.buildService(type).create());
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            running.put(component, record);
        }
        return record;
    }

    private static void start(Intent intent) {
        Running record = obtain(intent.getComponent());
        record.started = true;
        // Start ids grow by one per start: the third start of an instance passes 3, with flags 0.
        record.controller.withIntent(intent).startCommand(0, ++record.lastStartId);
    }

    private static void connect(Intent intent, ServiceConnection connection) {
        ComponentName component = intent.getComponent();
        Running record = obtain(component);
        IBinder binder = record.controller.get().onBind(intent);
        record.connections.add(connection);
        // Posted rather than called, so onServiceConnected runs later on the main looper, during
        // settle.
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(component, binder));
    }

    // Android stops a service on stopSelf() or on stopSelf(startId) with its latest start id.
    private static boolean stoppedItself(Running record) {
        ShadowService shadow = shadowOf(record.controller.get());
        // After starts 1 and 2, stopSelf(1) doesn't stop the service but stopSelf(2) or stopSelf()
        // does; a bound service never stops itself.
        boolean stopped = shadow.isStoppedBySelf() && record.connections.isEmpty()
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == record.lastStartId);
        // Clearing the shadow's flags means each stopSelf call is judged once, against the start
        // id current at that pass.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        return stopped;
    }

    private static void destroy(ComponentName component) {
        Running record = running.remove(component);
        // The looper is read before destroy, because onDestroy of an IntentService quits it; its
        // thread is kept for a waiting settle to join.
        Looper worker = workerLooper(record.controller.get());
        record.controller.destroy();
        if (worker != null) {
            draining.add(worker.getThread());
        }
    }

    private static Looper workerLooper(Service service) {
        // Reads IntentService's private looper field; any other service has no worker looper.
        return service instanceof IntentService
                ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException ex) {
            // An interrupt becomes an unchecked exception, so settle and its callers need no
            // throws clause.
            throw new IllegalStateException(ex);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

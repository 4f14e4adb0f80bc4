/*
 * Gives Robolectric tests the host side of the app's services, doing what Android would do.
 * bindAll reads the manifest's declared services, creates each one through service() and registers
 * its binder so that bindService calls resolve. runStarted drains the shadow application's queue
 * of started intents and hands each one to the cached instance of its class. Bindings, started
 * intents and direct service() lookups all share the services map, so the same class always
 * reaches one instance. bindAll should run before the code under test binds, and runStarted should
 * run after anything that starts services.
 */
package com.lanrelio.newappbebvoo;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the app's services under Robolectric, as Android would: creates each
 * service of the manifest, connects bindService calls to it, and hands started intents to it.
 */
public final class Host {

    private final Application app;
    /**
     * Keyed by fully qualified class name, which is what both ServiceInfo.name and
     * ComponentName.getClassName give, so the bind path and the start path hit the same entry.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts across every service this Host dispatches to and is never reset: the first
     * onStartCommand gets 1, the next 2, and so on.
     */
    private int startId;

    public Host(Application app) {
        this.app = app;
    }

    /**
     * Creates the manifest's services and lets bindService reach them: a bind intent naming just
     * the component reaches its service; Robolectric keeps one binder for any other bind intent,
     * and that is the first declared service that can be bound.
     */
    public Host bindAll() throws Exception {
        // The services array is null when the package declares none; the loop's empty-array
        // fallback covers that case.
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        ShadowApplication shadow = Shadows.shadowOf(app);
        boolean defaultSet = false;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            ComponentName name = new ComponentName(app, info.name);
            Service service = service(info.name);
            // A null binder means the service takes no bindings, so it is skipped for binding. It
            // has still been created and cached by service(), so started intents can reach it.
            IBinder binder = service.onBind(new Intent().setComponent(name));
            if (binder == null) {
                continue;
            }
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
            // Only the first bindable service becomes the fallback binder. For example, with A
            // (onBind null), B and C declared, the fallback is B.
            if (!defaultSet) {
                shadow.setComponentNameAndServiceForBindService(name, binder);
                defaultSet = true;
            }
        }
        return this;
    }

    /** Adds each local broadcast of the given actions to into, as it arrives. */
    public static void record(Context context, final List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories matches any filter, but one that carries DEFAULT needs the
        // filter to list it, so adding DEFAULT lets both kinds through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so entries land in into once
        // that looper is idled, as runStarted does.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** The running service of the class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            // create() runs onCreate exactly once per class. An unknown name throws
            // ClassNotFoundException, and because the cast is unchecked, a wrong T fails only at
            // the caller's assignment.
            service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            services.put(className, service);
        }
        return (T) service;
    }

    /**
     * Hands every intent started so far (and those the services start in turn) to its service:
     * an IntentService's onHandleIntent runs here, on this thread, one intent at a time.
     */
    public void runStarted() throws Exception {
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        // getNextStartedService removes the intent from the queue. Intents started while one is
        // being handled join the queue, so the loop ends only when nothing is left.
        while ((intent = shadow.getNextStartedService()) != null) {
            // Delivers whatever the previous intent's handling posted to the main looper, such as
            // broadcasts, before the next intent runs.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ComponentName component = intent.getComponent();
            // Only explicit intents are dispatched; one without a component is dropped, because no
            // intent resolution is done here.
            if (component == null) {
                continue;
            }
            Service service = service(component.getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is reached by reflection. invoke dispatches
                // virtually to the subclass override, and this bypasses IntentService's worker
                // thread and its own onStartCommand.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else {
                // Flags 0 marks a first delivery, neither redelivered nor retried.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        // Delivers what the last handled intent posted, so callers can assert right after this
        // returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}

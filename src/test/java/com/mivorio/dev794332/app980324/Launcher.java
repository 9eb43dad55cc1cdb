/*
 * Test-side host that starts each launcher activity listed in the manifest and prints its title,
 * list rows and music controls. bindServices creates one AudioService and registers its binder, so
 * every screen that binds receives that same instance. runStartedServices then plays the system's
 * part for started services. IntentServices run in a fresh instance each time, through
 * onHandleIntent called reflectively. Other services are created once and kept in SERVICES by
 * class name, so repeated starts reach the same object. Tests elsewhere share these helpers, which
 * is why SERVICES is static.
 */
package com.mivorio.dev794332.app980324;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host here: starts each launcher activity of the manifest as the system would, with
 * the real services, and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The services that run for the screens, by class name. */
    static final Map<String, Service> SERVICES = new HashMap<>();

    /** Creates the player service that the screens bind, so that binding hands over the real one. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so a service left over from an earlier test is not reused.
        SERVICES.clear();
        Service player = Robolectric.buildService(AudioService.class).create().get();
        SERVICES.put(AudioService.class.getName(), player);
        // Registers the player's binder for the AudioService component, so bindService hands back
        // this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /** Hands each started service its intent, as the system would, until none is left. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected in IntentService, so it is made accessible and invoked
        // reflectively.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent next;
        // Idles first so that starts posted during setup are already queued before draining.
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            Class<?> type = Class.forName(name);
            if (IntentService.class.isAssignableFrom(type)) {
                handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get(), next);
            } else {
                // Non-IntentService services are created on first start and then reused, so later
                // intents reach the same instance with startId 1.
                if (!SERVICES.containsKey(name)) {
                    SERVICES.put(name, Robolectric.buildService(type.asSubclass(Service.class)).create().get());
                }
                SERVICES.get(name).onStartCommand(next, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Every launcher activity in the app's own package is opened in turn. Services kept in
        // SERVICES stay shared between the screens.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name))
                    .setup().get();
            runStartedServices();
            // Assumes each launcher screen is an AppCompatActivity with a support action bar.
            System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out as children are printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("   " + rowText(list.getChildAt(i)));
            }
            System.out.println("   [" + rowText(screen.findViewById(R.id.music_controls)) + "]");
        }
    }

    /** The texts that a view shows, in order. */
    private static String rowText(View view) {
        // A TextView is returned by its text even when hidden, since its visibility is never
        // checked.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        // Only visible groups are walked, and children with no text are skipped. For example,
        // children showing "Rain", "" and "0:03" give "Rain | 0:03".
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = rowText(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}

package com.dralalia.xinwo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app in Robolectric and talks to its plugins as the page's JS bridge does. */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts MainActivity; its bridge is set up as cordova.js sets it when the page loads. */
    public static MainActivity start() {
        // setup() runs the activity through its lifecycle, so the config's launch page and plugins
        // are loaded here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mode 0 leaves messages queued for the page to pull, which is what answers() pops.
        queue(activity).setBridgeMode(0);
        return activity;
    }

    static CordovaWebView webView(CordovaActivity activity) {
        // getDeclaredField does not search superclasses, so the class that declares appView is
        // named here.
        return (CordovaWebView) field(CordovaActivity.class, "appView", activity);
    }

    /** What the JS bridge does for cordova.exec(success, error, service, action, args). */
    public static void exec(CordovaActivity activity, String service, String action, String jsonArgs) {
        // Every call uses callback id "cb", which is the id the tests look for in answers().
        webView(activity).getPluginManager().exec(service, action, "cb", jsonArgs);
    }

    public static void exec(CordovaActivity activity, String action, String jsonArgs) {
        exec(activity, "DZFPlugin", action, jsonArgs);
    }

    /** Pops what the page's callbacks received so far, as Cordova encodes it for the page; "" when nothing. */
    public static String answers(CordovaActivity activity) {
        String text = queue(activity).popAndEncode(false);
        return text == null ? "" : text;
    }

    private static NativeToJsMessageQueue queue(CordovaActivity activity) {
        Object impl = webView(activity);
        // The concrete web view class itself must declare this field.
        return (NativeToJsMessageQueue) field(impl.getClass(), "nativeToJsMessageQueue", impl);
    }

    /** Idles the main looper, moving its clock on, until the condition holds; false on timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is in real time. Each step moves the looper clock by 10 ms and sleeps 5 ms
        // so that other threads can run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // This restores the interrupt flag and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static Object field(Class<?> type, String name, Object target) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // The failure is wrapped so that callers need not declare reflective exceptions.
            throw new IllegalStateException(e);
        }
    }
}

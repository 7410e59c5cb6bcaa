package com.dratavel.edu;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the device would for the tests and the start command's host: the stand-in server,
 * the process start (Dratavel with a device id), then the launcher, following every screen it opens.
 */
public class AppDriver {
    public static final String DEVICE = "robo-0001";
    public static boolean sPrint;

    public static String startServer() throws Exception {
        return startServer("stubs/schoolserver/data");
    }

    public static String startServer(String pData) throws Exception {
        String base = SchoolServer.start(0, pData);
        System.setProperty("dratavel.server", base);
        return base;
    }

    /** A copy of the server's data in a temporary folder (gone when the JVM ends), for a test that changes it. */
    public static Path copyOfData() throws IOException {
        Path from = Path.of("stubs/schoolserver/data"), to = Files.createTempDirectory("server");
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> s = Files.walk(to)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        return to;
    }

    /** The process start: Robolectric made Dratavel before the device id was set, so its RestAPI set-up runs again. */
    public static void coldStart() {
        StartActivity.gHandsetId = null;        // a new process has not heard its phone id yet
        Dratavel app = (Dratavel) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        app.initRestApi();
    }

    public static void offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                false, android.net.NetworkInfo.State.DISCONNECTED));
    }

    /** Starts the app from its launcher and follows the screens it opens until one of type pUntil is up. */
    public static <T extends Activity> T launch(Class<T> pUntil) {
        return follow(Robolectric.buildActivity(StartActivity.class).setup().get(), pUntil);
    }

    /** Follows the screens started from now on until one of type pUntil is up (null: until none starts for a while). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity pFrom, Class<T> pUntil) {
        Activity current = pFrom;
        long quiet = System.currentTimeMillis() + 2000, end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (pUntil != null || System.currentTimeMillis() < quiet)) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                sleep(20);
                continue;
            }
            current = open(next);
            quiet = System.currentTimeMillis() + 2000;
            if (pUntil != null && pUntil.isInstance(current)) {
                idle();
                return (T) current;
            }
        }
        if (pUntil != null) throw new AssertionError("No " + pUntil.getSimpleName() + " came up; last " + current);
        return (T) current;
    }

    public static Activity open(Intent pIntent) {
        try {
            Class<? extends Activity> c = Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, pIntent).setup().get();
            idle();
            if (sPrint) System.out.println(describe(a));
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, letting the stand-in server's replies arrive. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until pDone holds (network replies come on other threads). */
    public static void waitFor(java.util.function.BooleanSupplier pDone) {
        long end = System.currentTimeMillis() + 10000;
        while (!pDone.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** The screen's name, title and visible texts. */
    public static String describe(Activity pActivity) {
        StringBuilder sb = new StringBuilder("== " + pActivity.getClass().getSimpleName());
        if (pActivity instanceof AppCompatActivity && ((AppCompatActivity) pActivity).getSupportActionBar() != null) {
            sb.append(": ").append(((AppCompatActivity) pActivity).getSupportActionBar().getTitle());
        }
        for (String t : texts(pActivity.getWindow().getDecorView())) sb.append("\n   ").append(t);
        return sb.toString();
    }

    public static List<String> texts(View pView) {
        List<String> out = new ArrayList<>();
        if (pView.getVisibility() != View.VISIBLE) return out;
        CharSequence t = pView instanceof TextView ? ((TextView) pView).getText() : pView.getContentDescription();
        if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) out.addAll(texts(((ViewGroup) pView).getChildAt(i)));
        }
        return out;
    }

    private static void sleep(long pMs) {
        try {
            Thread.sleep(pMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

// Host stand-in for Android, used by README's start command: runs the app in Robolectric the way Android would
// (MyApplication, then the launcher activity and each activity the app starts, real services bound, each service start
// handed to its service), with the backend stand-in on 127.0.0.1 and the e-card stand-in in range, and prints each screen it reaches (activity or dialog, visible texts) and writes its PNG under
// target/screens/. Not a test: it is run only by name (-Dtest=AppStart).
package launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import device.CardPeripheral;
import device.PhoneKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.ServiceStarts.class)
public class AppStart {

    private int screens = 0;

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
        PhoneKeyStore.install();
        System.setProperty("robolectric.bindRealServices", "true");
        CardPeripheral.attach(System.getProperty("ecard.card.address", "54:D9:E4:12:34:56"), "eCARD");
        long seconds = Long.getLong("ecard.start.seconds", 15);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = start(launch);
            Dialog dialog = null;
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // Intents with no component set are dropped here, whereas Android would resolve an
                // implicit intent to a matching activity.
                if (next != null && next.getComponent() != null) {
                    // The previous activity is neither paused nor stopped here, unlike Android,
                    // which pauses and stops it as the new one comes up.
                    activity = start(next);
                    dialog = null;
                }
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != null && latest != dialog && latest.isShowing()) {
                    dialog = latest;
                    show(activity.getClass().getSimpleName() + " + " + dialog.getClass().getSimpleName(),
                            activity.getWindow().getDecorView(), dialog.getWindow().getDecorView());
                }
            }
        } finally {
            server.stop();
        }
    }

    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(type.getSimpleName(), activity.getWindow().getDecorView(), null);
        return activity;
    }

    private void show(String name, View screen, View over) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(screen, texts);
        if (over != null) {
            collect(over, texts);
        }
        System.out.println("SCREEN " + (++screens) + ": " + name + " " + texts);
        int w = Math.max(screen.getWidth(), 1), h = Math.max(screen.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (over != null && over.getWidth() > 0) {
            canvas.translate((w - over.getWidth()) / 2f, (h - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screens + "-" + name.replace(" + ", "+") + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Android's part for a started service: the start is recorded as before, then, on the main thread, the service
     * (one instance per class: the one a binding already created, else a new one) gets onStartCommand.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceStarts extends ShadowContextImpl {
        private static final Map<ComponentName, Service> running = new HashMap<>();
        /**
         * One counter serves every service, so start ids run on across services, whereas Android
         * numbers the starts of each service on its own.
         */
        private static int startId = 0;

        @Implementation
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            // The instance stays in running after stopSelf, so a later start reuses it without a
            // new onCreate; on Android, an unbound service that stopped itself is destroyed and a
            // later start creates a new one.
            new Handler(Looper.getMainLooper()).post(() -> running.computeIfAbsent(name, ServiceStarts::create)
                    .onStartCommand(intent, 0, ++startId));
            return name;
        }

        @SuppressWarnings("unchecked")
        private static Service create(ComponentName name) {
            try {
                // Robolectric keeps the bound instance in its real-bound-services record, which it does not publish.
                Object record = ((Map<?, ?>) field(field(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                        "realBoundServices"), "records")).get(name);
                return record != null ? (Service) field(record, "service") : Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name.getClassName()), new Intent().setComponent(name)).create().get();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Object field(Object owner, String name) throws ReflectiveOperationException {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
    }
}

/*
 * The start command (see README): stands in for a phone. It starts the stub backend and the app
 * under Robolectric (the Application and the launcher activity from the manifest, or the activity
 * named by -Dactivity with -Dextra.KEY=VALUE extras), lets the network answer, then plays the
 * steps of -Dsteps, opening every screen the app starts. It prints the texts on screen, the
 * dialogs, toasts, notifications and outside intents, and writes a PNG of the last screen.
 */
package com.jalsano.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostGeocoder.class)
public class StartApp {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private Dialog lastDialog;
    private CharSequence lastToast;
    private int notificationsSeen;

    @Test
    public void start() throws Exception {
        StubBackend.start();
        app = RuntimeEnvironment.getApplication();
        HostGallery.install();
        // The user grants what the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String prefs = System.getProperty("prefs", "");
        if (!prefs.isEmpty()) {
            // A saved session, as a previous run of the app left it.
            SharedPreferences.Editor editor = app.getSharedPreferences("Prefs", 0).edit();
            for (String pair : prefs.split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    editor.putString(kv[0], kv[1]);
                }
            }
            editor.commit();
        }
        // The Application starts again now that the backend answers (and the session is saved).
        app.onCreate();
        settle();

        Intent first = null;
        String activity = System.getProperty("activity", "");
        if (!activity.isEmpty()) {
            first = new Intent(app, Class.forName(activity.contains(".") ? activity : "com.jalsano.jalsano." + activity));
            for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
                String key = property.getKey().toString();
                if (key.startsWith("extra.")) {
                    first.putExtra(key.substring(6), property.getValue().toString());
                }
            }
        } else if (System.getProperty("push", "").isEmpty()) {
            first = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (first != null) {
            open(first);
        }
        if (!System.getProperty("token", "").isEmpty()) {
            deliver("com.google.firebase.messaging.NEW_TOKEN", "token=" + System.getProperty("token"));
        }
        if (!System.getProperty("push", "").isEmpty()) {
            deliver("com.google.firebase.MESSAGING_EVENT", System.getProperty("push"));
        }
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
            }
        }
        report();
        for (String kind : System.getProperty("stored", "").split(",")) {
            if (!kind.isEmpty()) {
                System.out.println("== the backend holds " + kind + ": " + StubBackend.stored(kind));
            }
        }
    }

    /** Delivers a push event to the app's messaging service, as the push server would. */
    private void deliver(String action, String data) throws Exception {
        Intent intent = new Intent(action);
        for (String pair : data.split(";")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        System.out.println("== push " + action + " " + data);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        settle();
        // A posted notification is opened, as a user's tap would.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (!posted.isEmpty()) {
            // Only the latest notification is tapped, and automatically; on a phone the user picks
            // which notification to open.
            Notification notification = posted.get(posted.size() - 1);
            Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("== tap on the notification: " + describe(tapped));
            open(tapped);
        }
    }

    private void step(String step) throws Exception {
        System.out.println("== step " + step);
        Activity current = current();
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": {
                View view = find(current, arg);
                if (view != null) {
                    view.performClick();
                } else {
                    shadowOf(current).clickMenuItem(id(arg));
                }
                break;
            }
            case "item": {
                String[] a = arg.split(":");
                AdapterView<?> list = (AdapterView<?>) find(current, a[0]);
                int position = Integer.parseInt(a[1]);
                if (list instanceof ListView) {
                    position += ((ListView) list).getHeaderViewsCount();
                }
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
                break;
            }
            case "select": {
                String[] a = arg.split(":");
                ((AdapterView<?>) find(current, a[0])).setSelection(Integer.parseInt(a[1]));
                break;
            }
            case "check": {
                String[] a = arg.split(":");
                View view = find(current, a[0]);
                if (view instanceof ViewGroup && a.length > 2) {
                    view = ((ViewGroup) view).getChildAt(Integer.parseInt(a[2]));
                }
                ((CompoundButton) view).setChecked(Boolean.parseBoolean(a[1]));
                break;
            }
            case "text": {
                String[] a = arg.split("=", 2);
                ((TextView) find(current, a[0])).setText(a[1]);
                break;
            }
            case "location": {
                String[] a = arg.split(",");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(a[0]));
                location.setLongitude(Double.parseDouble(a[1]));
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "geocoder": {
                // The address the platform's geocoder answers: "street line,zip,city".
                String[] a = arg.split(",");
                Address address = new Address(Locale.FRANCE);
                address.setAddressLine(0, a[0] + ", " + a[1] + " " + a[2]);
                address.setPostalCode(a[1]);
                address.setLocality(a[2]);
                HostGeocoder.answer(Collections.singletonList(address));
                break;
            }
            case "dialog": {
                // Presses a button of the dialog on screen: -1 positive, -2 negative.
                Dialog dialog = ShadowDialog.getLatestDialog();
                int which = Integer.parseInt(arg);
                (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                        : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
                break;
            }
            case "pick": {
                // The picker answers the screen's last request with that picture file.
                Intent request = shadowOf(current).getNextStartedActivityForResult().intent;
                shadowOf(current).receiveResult(request, Activity.RESULT_OK, new Intent().setData(HostGallery.add(current, arg)));
                break;
            }
            case "touch":
            case "longpress": {
                // A finger on the middle of the map fragment's view.
                View map = current.getFragmentManager().findFragmentById(id(arg)).getView();
                float x = map.getWidth() / 2f;
                float y = map.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(parts[0].equals("touch") ? 50 : 1000));
                map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            }
            case "link": {
                // A tap on a link of the page shown in that web view.
                String[] a = arg.split(":", 2);
                WebView web = (WebView) find(current, a[0]);
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, a[1]);
                break;
            }
            case "back":
                current.onBackPressed();
                break;
            case "wait":
                Thread.sleep(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** Lets the network and the background work answer, then opens what the app started. */
    private void settle() throws Exception {
        // Settling stops after four rounds. Activities started after that wait for the next
        // settle, whereas the platform starts them at once.
        for (int round = 0; round < 4; round++) {
            long deadline = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            runStartedServices();
            printEvents();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                open(started);
                continue;
            }
            if (stack.size() > 1 && current().isFinishing()) {
                finishTop();
                continue;
            }
            return;
        }
    }

    /** Runs the services the app started (the address service) as the platform would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("== service " + type.getSimpleName());
            Service service = Robolectric.buildService(type, intent).create().get();
            // IntentService work runs here synchronously on the calling thread, and the service is
            // never destroyed. The platform would run onHandleIntent on the service's worker
            // thread and stop the service afterwards.
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void open(Intent intent) throws Exception {
        // Every screen of the app is started by its class: any other intent leaves the app.
        ComponentName component = intent.getComponent();
        // An implicit intent, or one for another package, is only printed. The platform would
        // resolve it to a matching activity, including one of this app.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("== outside intent: " + describe(intent));
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== open " + describe(intent));
        // The screen below is not paused or stopped when a new one opens, unlike the platform,
        // which pauses it first.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        stack.add(controller);
        settle();
    }

    /** The top screen finished: its result goes back to the screen below, which resumes. */
    private void finishTop() throws Exception {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        Activity finished = top.get();
        int code = shadowOf(finished).getResultCode();
        Intent data = shadowOf(finished).getResultIntent();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        System.out.println("== back to " + below.get().getClass().getSimpleName() + " (result " + code + ")");
        try {
            // The result is handed back whether or not the top screen was started for a result.
            // Robolectric throws when no such request exists, and the catch below absorbs that.
            shadowOf(below.get()).receiveResult(top.getIntent(), code, data);
        } catch (RuntimeException notForResult) {
            // It was not started for a result.
        }
        below.resume();
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View find(Activity activity, String name) {
        return activity.findViewById(id(name));
    }

    private void printEvents() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("== dialog:");
            print(dialog.getWindow().getDecorView(), "   ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("== toast: " + toast);
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = notificationsSeen; i < posted.size(); i++) {
            Notification n = posted.get(i);
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> " + describe(shadowOf(n.contentIntent).getSavedIntent()));
        }
        notificationsSeen = posted.size();
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                text.append("\n     ").append(key).append(" = ").append(value.length() > 300 ? value.substring(0, 300) + "..." : value);
            }
        }
        return text.toString();
    }

    /** Prints the texts on screen, in layout order, and writes the screen as a PNG. */
    private void report() throws Exception {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = current();
        System.out.println("== screen " + activity.getClass().getSimpleName() + ":");
        View decor = activity.getWindow().getDecorView();
        print(decor, "   ");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A first frame starts the pictures' fade-in; the second is drawn once it has ended.
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.file", "screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== picture of the screen: " + out.getAbsolutePath());
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            if (text.length() > 0 || !state.isEmpty()) {
                System.out.println(indent + text.toString().replace("\n", "\n" + indent) + state);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}

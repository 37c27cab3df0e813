/*
 * Runs the app headless for a set stretch of app time and records what it shows. main runs outside
 * Robolectric: it parses the options, starts ContentServer, derives the app's endpoint properties
 * from the server's base URL, and runs this class as a JUnit test. The run method then executes
 * inside Robolectric's sandbox and reads the seconds and the output directory back from system
 * properties. Each 100 ms step of simulated time hands queued services and the next queued
 * activity to Robolectric controllers, taps Verify at most once, and prints and draws the front
 * screen when its view tree changes. The process exits with 0 only when the test passed.
 */
package co.branotec.runner;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import app.video.TimelineView;
import co.branotec.R;
import co.branotec.model.Block;
import co.branotec.model.Timeline;
import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: Robolectric plays the device for the app. It starts the stand-in
 * content server, points the app's settings at it, launches the manifest's launcher activity,
 * grants the permissions the app asks for, advances the clock, starts each activity and service
 * that the app starts, taps Verify on the activation screen, and prints and draws each screen.
 *
 * Options: --data DIR (stubs/server/data), --seconds N of app time (60), --out DIR (run-output),
 * --port P (0: any free port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

    /**
     * Controller of the activity in front, set by start. run calls start before its loop, and
     * every step of the loop dereferences this field.
     */
    private ActivityController<? extends Activity> current;
    /**
     * Counts drawn screens and gives each PNG its two-digit prefix, so the third drawing is named
     * 03-<activity>.png.
     */
    private int screens;
    /**
     * Set before the click, so Verify is tapped at most once per run, even if the activation
     * screen comes back.
     */
    private boolean verified;
    /**
     * Description of the view tree that was printed last. show compares each new description with
     * it and prints only when it differs.
     */
    private String shown = "";

    public static void main(String[] args) throws Exception {
        String data = "stubs/server/data";
        String seconds = "60";
        String out = "run-output";
        int port = 0;
        // Options are read in pairs of name and value. A last argument with no value after it is
        // not read.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data": data = args[i + 1]; break;
                case "--seconds": seconds = args[i + 1]; break;
                case "--out": out = args[i + 1]; break;
                // A port that is not a whole number throws NumberFormatException before the server
                // starts.
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        // With port 0 the server picks any free port, so every address below comes from baseUrl,
        // not from the option.
        ContentServer server = ContentServer.start(port, new File(data));
        System.out.println("stand-in content server at " + server.baseUrl());
        // Each endpoint is the server's base URL plus a fixed path; for example, media_url is the
        // base URL followed by /media/. These properties are set before the app starts inside the
        // test.
        System.setProperty("api_hostname", server.baseUrl());
        System.setProperty("media_url", server.baseUrl() + "/media/");
        System.setProperty("keeate_api_url", server.baseUrl() + "/app/index.php/api/thirdparty/v1/");
        System.setProperty("youtube_api_url", server.baseUrl() + "/youtube/v3/");
        // the run below happens in Robolectric's sandbox, which sees this class anew: hand on by properties
        System.setProperty("start.seconds", seconds);
        System.setProperty("start.out", out);
        // mkdirs creates any missing parents and does nothing when the directory already exists.
        // show writes its PNGs here.
        new File(out).mkdirs();
        // Runs run() under RobolectricTestRunner, as the class annotations ask: SDK 35, a 1280x720
        // landscape mdpi screen, and native graphics. Native graphics is what makes drawing
        // produce real pixels.
        Result result = JUnitCore.runClasses(StartPlayer.class);
        // An exception thrown in any step, the app's own included, ends run and shows up here as a
        // stack trace.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        // The server is stopped before the process exits. The exit code is 0 only when the test
        // passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        PackageManager pm = app.getPackageManager();
        // Grants every permission the manifest requests, so the app's runtime permission checks
        // pass without any dialog.
        device.grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The manifest's launcher activity becomes current, which the loop below needs from its
        // first step.
        start(pm.getLaunchIntentForPackage(app.getPackageName()));
        int seconds = Integer.parseInt(System.getProperty("start.seconds"));
        // Ten steps per second of app time: --seconds 60 gives 600 steps, and the last one is
        // labelled "at 60.0 s".
        for (int step = 1; step <= seconds * 10; step++) {
            // Advances the main looper's simulated clock by 100 ms and runs every task that falls
            // due, delayed posts included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The clock above is simulated. This real pause gives threads outside the looper, such
            // as network work, time to finish and post back before the next step.
            Thread.sleep(20);
            Intent service;
            // Takes every service started since the last step. Each one is created and then given
            // startCommand with flags 0 and the step number as its start id.
            while ((service = device.getNextStartedService()) != null) {
                System.out.println("service started: " + service.getComponent().getClassName());
                Robolectric.buildService(serviceClass(service), service).create().startCommand(0, step);
            }
            // Only one started activity is taken per step; any others wait in the queue for later
            // steps. An intent without a component is taken off the queue but not started.
            Intent next = device.getNextStartedActivity();
            // When no new activity was started and the current one has called finish, it is driven
            // to destroyed, as Android would do. Later steps then see isDestroyed.
            if (next != null && next.getComponent() != null) start(next);
            else if (current.get().isFinishing() && !current.get().isDestroyed()) current.pause().stop().destroy();
            // Runs on every step, because the activation code may appear at any step.
            tapVerify();
            // Labels give the step in seconds; step 25, for example, prints "at 2.5 s".
            show("at " + step / 10.0 + " s");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked, so a class that is not a Service fails later, when Robolectric
        // builds it, not here.
        return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // as Android does: the screen left behind stops, and is destroyed when it has finished
        if (current != null && !current.get().isDestroyed()) {
            current.pause().stop();
            // An activity that finished itself is destroyed. One that did not finish stays stopped
            // beneath the new one.
            if (current.get().isFinishing()) current.destroy();
        }
        // setup drives the new activity through create, start, resume and visible, so its window
        // is attached before show describes it.
        current = Robolectric.buildActivity(type, intent).setup();
        show("started");
    }

    /** The activation screen waits for the user: tap Verify once the code is shown. */
    private void tapVerify() {
        // Both views exist only on the activation layout. On any other screen findViewById returns
        // null and nothing happens.
        View verify = current.get().findViewById(R.id.lblVerify);
        TextView code = current.get().findViewById(R.id.lblActivateCode);
        // The tap waits until Verify is shown (isShown also checks its ancestors) and the code
        // text is not empty.
        if (!verified && verify != null && verify.isShown() && code != null && code.getText().length() > 0) {
            verified = true;
            System.out.println("tap Verify (activation code " + code.getText() + ")");
            verify.performClick();
        }
    }

    /** Prints and draws the screen when what it shows has changed. */
    private void show(String when) throws Exception {
        Activity activity = current.get();
        View root = activity.getWindow().getDecorView();
        StringBuilder views = new StringBuilder();
        describe(root, "  ", views);
        // An unchanged tree is neither printed nor drawn, so a still screen yields one entry
        // however many steps pass.
        if (views.toString().equals(shown)) return;
        shown = views.toString();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + when + ")");
        System.out.print(shown);
        // A root that has not been laid out yet has zero size. It is printed but not drawn, and
        // screens does not advance.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Files are numbered in drawing order, so a MainActivity drawn second is saved as
            // 02-MainActivity.png.
            File png = new File(System.getProperty("start.out"), String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
            try (FileOutputStream stream = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  drawn: " + png);
        }
    }

    /** The feature and data (media URLs among them) of the timeline a block shows now. */
    private static String timelineOf(TimelineView view) {
        try {
            // Reads TimelineView's private fields block and currentIndex by reflection. If either
            // is renamed, the line shows the text of NoSuchFieldException instead.
            Field block = TimelineView.class.getDeclaredField("block");
            Field index = TimelineView.class.getDeclaredField("currentIndex");
            block.setAccessible(true);
            index.setAccessible(true);
            // currentIndex selects which of the block's timelines is on screen now.
            Timeline timeline = ((Block) block.get(view)).getTimelines().get(index.getInt(view));
            return "feature " + timeline.getFeature() + " " + timeline.getJsondata();
        } catch (ReflectiveOperationException e) {
            return e.toString();
        }
    }

    private static void describe(View view, String indent, StringBuilder views) {
        // GONE and INVISIBLE views are left out, together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only positive ids are named; a view without an id has View.NO_ID, which is -1.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        // The position is relative to the parent and cut to whole pixels, for example [40,0
        // 640x360].
        line.append(String.format(" [%d,%d %dx%d]", (int) view.getX(), (int) view.getY(), view.getWidth(), view.getHeight()));
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            if (image != null) line.append(" image=").append(image.getWidth()).append('x').append(image.getHeight());
        }
        if (view instanceof WebView) line.append(" url=").append(((WebView) view).getUrl());
        // Lets the log show which timeline a block is playing, along with its media URLs.
        if (view instanceof TimelineView) line.append(" timeline: ").append(timelineOf((TimelineView) view));
        if (view instanceof VideoView) line.append(" video=").append(shadowOf((VideoView) view).getVideoPath());
        views.append(line).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are listed one level deeper, with two more spaces of indent, in child index
            // order.
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent + "  ", views);
        }
    }
}

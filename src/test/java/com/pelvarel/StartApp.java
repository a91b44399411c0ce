package com.pelvarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.R;
import com.pelvarel.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Starts the app the way Android does, under Robolectric, against the stand-in backend: the
 * launcher intent resolved from the manifest (StitcherApp is created first), or the given action
 * aimed at the launcher activity, with the given extras. The activities and services the app
 * starts are followed (started, given their intents, results returned) until it is quiet; then the
 * text of the screen on top is printed and a PNG of its window written.
 * <p>
 * Run: {@code mvn -q test -Dtest=StartApp [-Dstart.action=ACTION] [-Dstart.extras=k=v,k2=v2]}.
 * Extras are typed: a whole number is a long, true/false a boolean, 'quoted' or anything else a
 * String. The picture is written to target/start-&lt;action&gt;.png ("launcher" for none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** How long (real time) the app may run before the screen is taken, and the quiet it needs. */
    private static final long MAX_RUN_MS = 30000L;
    private static final long QUIET_MS = 1500L;
    private static final int MAX_ACTIVITIES = 20;
    private static final List<AssetFileDescriptor> RAW_SOUNDS = new ArrayList<>();

    private Application app;
    /** The activities started so far, bottom first; finished ones are dropped. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The request code each activity was started with by the one below it (-1: no result). */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts = 0;

    @Test
    public void start() throws Exception {
        String action = System.getProperty("start.action", "").trim();
        String extras = System.getProperty("start.extras", "").trim();
        File out = new File(System.getProperty("start.out", "target"));
        // Frames come as the clock moves on, one a frame delay, as on a device: the welcome
        // screen's loading view animates without end.
        ShadowChoreographer.setPaused(true);

        StandInBackend backend = new StandInBackend();
        backend.start();
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        try {
            this.app = RuntimeEnvironment.getApplication();
            registerMedia(backend.getBaseUrl());
            Intent intent = launchIntent(action, extras);
            System.out.println("start: " + intent);
            launch(intent, -1);
            runUntilQuiet();
            if ("sync".equals(System.getProperty("start.car", "").trim())) {
                // A SYNC head unit joins over Bluetooth (the proxy stand-in) and drives the app.
                com.pelvarel.automotive.SyncHeadUnitExample.run(System.out);
            }

            Activity top = top();
            System.out.println("screen: " + ((top == null) ? "(none: the app closed)" : top.getClass().getName()));
            if (top != null) {
                for (String line : screenText(top)) {
                    System.out.println("  " + line);
                }
                File png = new File(out, "start-" + (action.isEmpty() ? "launcher" : action) + ".png");
                writePicture(top, png);
                System.out.println("picture: " + png.getPath());
            }
        } finally {
            AppConfig.BACKEND_URL = null;
            backend.stop();
        }
    }

    // ----- the start ------------------------------------------------------------------------------

    /** The launcher intent from the manifest, or the action aimed at the launcher activity. */
    private Intent launchIntent(String action, String extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(this.app.getPackageName());
        ResolveInfo launcher = this.app.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        ComponentName component = new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Intent intent = action.isEmpty() ? main : new Intent(action);
        intent.setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.matches("-?\\d+")) {
                intent.putExtra(key, Long.parseLong(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if ((value.length() >= 2) && value.startsWith("'") && value.endsWith("'")) {
                intent.putExtra(key, value.substring(1, value.length() - 1));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /**
     * Robolectric's MediaPlayer plays only what it knows: the stand-in's episode audio (the
     * durations of its catalog), the app's downloaded copy of the episode it plays and the app's
     * raw notice sounds.
     */
    private void registerMedia(String baseUrl) throws Exception {
        InputStream in = StandInBackend.class.getResourceAsStream("catalog.xml");
        if (in == null) {
            in = new FileInputStream(System.getProperty("standin.catalog", "stubs/com/example/backend/catalog.xml"));
        }
        try {
            NodeList episodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("episode");
            for (int i = 0; i < episodes.getLength(); i++) {
                Element episode = (Element) episodes.item(i);
                int seconds = Math.max(1, Integer.parseInt(episode.getAttribute("duration")));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(baseUrl + "/Audio/" + episode.getAttribute("id") + ".wav"),
                        new ShadowMediaPlayer.MediaInfo(seconds * 1000, 100));
            }
        } finally {
            in.close();
        }
        // The copy the app downloads before it plays (a file of its own) lasts as long as the episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> (PlaybackService.getCurrentEpisode() == null) ? null
                : new ShadowMediaPlayer.MediaInfo(PlaybackService.getCurrentEpisode().getDuration() * 1000, 100));
        // A raw sound is a slice of the package: its offset names it whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        for (int raw : new int[]{R.raw.notice_end_of_playlist, R.raw.notice_playback_error, R.raw.notice_resuming}) {
            // Kept open: closing a descriptor needs java.io opened to Robolectric on this JVM.
            AssetFileDescriptor sound = this.app.getResources().openRawResourceFd(raw);
            RAW_SOUNDS.add(sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    // ----- following the app ----------------------------------------------------------------------

    /**
     * Starts an activity as the system would: NEW_TASK with CLEAR_TASK clears the stack (Android
     * ignores CLEAR_TASK alone), CLEAR_TOP returns to an activity of the class (SINGLE_TOP gives it
     * the intent), anything else goes on top. The top pauses first; it stops, and what was cleared
     * is destroyed, once the new top has resumed.
     */
    private void launch(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = this.app.getPackageManager().resolveActivity(intent, 0);
            if ((resolved == null) || !resolved.activityInfo.packageName.equals(this.app.getPackageName())) {
                System.out.println("outside the app: " + intent);
                return;
            }
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        int flags = intent.getFlags();
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        int from = this.stack.size();
        ActivityController<? extends Activity> reused = null;
        if ((flags & clearTask) == clearTask) {
            from = 0;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = this.stack.size() - 1; i >= 0; i--) {
                if (this.stack.get(i).get().getClass() == type) {
                    reused = ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) ? this.stack.get(i) : null;
                    from = (reused != null) ? i + 1 : i;
                    break;
                }
            }
        }
        ActivityController<? extends Activity> covered = this.stack.isEmpty() ? null : this.stack.get(this.stack.size() - 1);
        List<ActivityController<? extends Activity>> cleared = new ArrayList<>(this.stack.subList(from, this.stack.size()));
        this.stack.subList(from, this.stack.size()).clear();
        if (covered != null) {
            covered.pause();
        }
        if (reused == null) {
            System.out.println("activity: " + type.getName() + " " + intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            this.stack.add(controller);
            this.requestCodes.put(controller.get(), requestCode);
        } else if (reused == covered) {
            reused.newIntent(intent).resume();
            return;
        } else {
            // Only the top activity was resumed; the others were stopped under it.
            reused.restart().newIntent(intent).resume();
        }
        if ((covered != null) && !cleared.contains(covered)) {
            covered.stop();
        }
        for (int i = cleared.size() - 1; i >= 0; i--) {
            cleared.get(i).get().finish();
            cleared.get(i).stop().destroy();
        }
    }

    private Activity top() {
        return this.stack.isEmpty() ? null : this.stack.get(this.stack.size() - 1).get();
    }

    /**
     * Runs the main looper (time passing), the services the app starts, the activities it starts
     * and finishes, until nothing has happened for a while, or the time is up.
     */
    private void runUntilQuiet() throws Exception {
        long end = System.currentTimeMillis() + MAX_RUN_MS;
        long quietSince = System.currentTimeMillis();
        int launches = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // What the app started comes first: a screen may start another and finish in one step.
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if ((next != null) && (launches++ < MAX_ACTIVITIES)) {
                launch(next.intent, next.requestCode);
                busy = true;
            }
            busy |= closeFinished();
            if (top() == null) {
                break;
            }
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                break;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Drops the finished activities, handing a result to the one below if it asked. A finished top
     * pauses, the one below resumes, then the finished one stops.
     */
    private boolean closeFinished() {
        boolean closed = false;
        for (int i = this.stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> done = this.stack.get(i);
            Activity finished = done.get();
            if (!finished.isFinishing()) {
                continue;
            }
            boolean wasTop = (i == this.stack.size() - 1);
            this.stack.remove(i);
            if (wasTop) {
                done.pause();
            }
            closed = true;
            System.out.println("finished: " + finished.getClass().getName());
            if (i > 0) {
                ActivityController<? extends Activity> below = this.stack.get(i - 1);
                int requestCode = this.requestCodes.remove(finished);
                if (requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(finished);
                    shadowOf(below.get()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
                if (wasTop && !below.get().isFinishing()) {
                    below.restart().resume();
                }
            }
            done.stop().destroy();
        }
        return closed;
    }

    /** Creates each service the app starts once and gives it every start; stops those it stops. */
    private boolean runServices() {
        boolean ran = false;
        Intent started;
        while ((started = shadowOf(this.app).getNextStartedService()) != null) {
            ran = true;
            System.out.println("service: " + started);
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = this.services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, started).create();
                    this.services.put(type, service);
                }
                service.withIntent(started).startCommand(0, ++this.serviceStarts);
            } catch (Throwable e) {
                System.out.println("service not run: " + started + ": " + e);
            }
        }
        Intent stopped;
        while ((stopped = shadowOf(this.app).getNextStoppedService()) != null) {
            ran = true;
            try {
                ServiceController<? extends Service> service = this.services.remove(Class.forName(stopped.getComponent().getClassName()));
                if (service != null) {
                    service.destroy();
                }
            } catch (Throwable e) {
                System.out.println("service not stopped: " + stopped + ": " + e);
            }
        }
        return ran;
    }

    // ----- what the screen shows ------------------------------------------------------------------

    /** The title, the visible texts of the window in order, then a dialog and a toast on show. */
    private static List<String> screenText(Activity activity) {
        List<String> lines = new ArrayList<>();
        CharSequence title = (activity instanceof AppCompatActivity) && (((AppCompatActivity) activity).getSupportActionBar() != null)
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        lines.add("title: " + title);
        collectText(activity.getWindow().getDecorView(), lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            lines.add("dialog:");
            collectText(dialog.getWindow().getDecorView(), lines);
        }
        if (ShadowToast.getLatestToast() != null) {
            lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return lines;
    }

    private static void collectText(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if ((text != null) && (text.toString().trim().length() > 0)) {
                lines.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), lines);
            }
        }
    }

    private static void writePicture(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        if ((window.getWidth() == 0) || (window.getHeight() == 0)) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
        }
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        file.getParentFile().mkdirs();
        try (OutputStream png = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}

/*
 * The constructor resets process statics, starts or reuses the local host, and makes every asset
 * and host file decodable. It also marks network and storage as available and creates the services
 * that have a binder. act performs one action and then settle. settle loops until quiet: it idles
 * the main looper, delivers queued service starts and activity starts and finishes, and registers
 * files the app wrote so they can be played. waitMs and waitUntil advance the device clock and
 * real time together. screen() renders the top activity, dialog, context menu and new toast as
 * indented text. Shared state is the service map, the activity stack whose top is the current
 * screen, and the context menu kept between a long press and the next action.
 */
package com.telretra.tigrignaaudiobible.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telretra.tigrignaaudiobible.AudioCacheService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device's system side under Robolectric (not app code). Robolectric starts no
 * service and plays no media by itself, so this class does the system's part: it serves the
 * stand-in host (stubs/www on localhost), creates each service the app starts or binds and hands
 * onBind back to the app's connection, keeps the activity stack, registers each media source with
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever (the decoder: the duration, and the ID3v1 tag
 * read from the file) and runs the loopers. The start and the tests both drive the app through it.
 */
public class Device {

    /**
     * Fixed because one host process serves every Device in the JVM; startHost reuses a server
     * already answering on it.
     */
    public static final int HOST_PORT = 8089;
    public static final String HOST = "http://localhost:" + HOST_PORT + "/";
    /** Every decodable source plays for this long. */
    public static final int DURATION_MS = 30000;
    /** The actions the app binds its services with (the stand-in needs the binder before the bind). */
    private static final String[] BIND_ACTIONS = {
            "com.telretra.tigrignaaudiobible.audio.action.START",
            "com.telretra.tigrignaaudiobible.AudioCache.action.START", null};

    /**
     * One process per JVM, destroyed by the shutdown hook that startHost adds.
     */
    private static Process host;

    public final Application app;
    /**
     * Keyed by class name, so each service has a single instance per Device.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The head is the current activity: push, peek and pop all work at the top.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * The key is the path followed by the length, so a file that grows is registered again at its
     * new size while an unchanged one is skipped.
     */
    private final Set<String> decodedFiles = new HashSet<>();
    /**
     * Filled by deliverActivities and drained by takeOutside.
     */
    private final List<String> outside = new ArrayList<>();
    /**
     * Set by longPress and cleared by closeContextMenu.
     */
    private Menu contextMenu;
    // The screen that shows it: a new screen never does.
    private Activity contextMenuScreen;
    /**
     * How many toasts screen() has already reported, so each toast is reported once.
     */
    private int toastsSeen;
    /**
     * Incremented before each delivery, so start ids begin at 1.
     */
    private int startId;

    public Device() {
        app = RuntimeEnvironment.getApplication();
        // Runs before createBoundServices, so the services created below use the reset singletons.
        freshStatics();
        startHost();
        // Every file descriptor becomes the key "fd@offset", so an asset the app opens later maps
        // to the same key that registerAssets used.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        registerHostFiles(new File("stubs/www"), "");
        registerAssets("");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the app's connectivity checks pass.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The shared storage is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        createBoundServices();
    }

    /**
     * The media store as an app of targetSdk 28 sees it (legacy storage: a row keeps the _data
     * path it is given, and a delete may match nothing). Robolectric's own fake follows the
     * scoped-storage rules of later apps.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A row's id is its index plus one; deleted rows stay as null so later ids keep pointing
         * at their rows.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example the third insert returns the given uri with /3 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** Deletes the rows whose _data is the selection's one argument ("_data=?"). */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            for (int i = 0; i < rows.size(); i++) {
                // Only args[0] is compared and the selection text is ignored, so a delete call
                // without arguments would throw.
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString("_data"))) {
                    rows.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public String getType(Uri uri) {
            // Ids are one-based, so id 3 reads rows.get(2); an id past the end throws instead of
            // returning null.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            return row == null ? null : row.getAsString("mime_type");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A new device runs a new app process. Robolectric keeps static fields from test to test, so
     * the statics a process would start without are cleared: LocalBroadcastManager's instance (or
     * an earlier test's receivers would get this test's broadcasts) and the cache map registry.
     */
    private static void freshStatics() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Setting the singleton to null makes the next getInstance build a new manager with no
            // receivers.
            instance.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in host (Python's http.server on stubs/www) unless it is running. */
    public static synchronized void startHost() {
        // A host left by an earlier Device, or by another process on the port, is reused as it is.
        if (hostAnswers()) {
            return;
        }
        try {
            host = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(HOST_PORT),
                    "--bind", "127.0.0.1", "--directory", new File("stubs/www").getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(new File("target/host.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> host.destroy()));
            // Polls up to 100 times, 100 ms apart (about 10 s), and returns even if the host never
            // answers; requests made later then fail.
            for (int i = 0; i < 100 && !hostAnswers(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in host did not start", e);
        }
    }

    private static boolean hostAnswers() {
        try (Socket socket = new Socket()) {
            // A 200 ms connect timeout keeps each probe short.
            socket.connect(new InetSocketAddress("127.0.0.1", HOST_PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the decoder ------------------------------------------------------------------------

    private void registerHostFiles(File dir, String path) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing directory, which then registers nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The path builds the URL, so stubs/www/podcast/episode2.mp3 registers as HOST +
                // "podcast/episode2.mp3".
                registerHostFiles(file, path + file.getName() + "/");
            } else if (isAudio(file.getName())) {
                decode(DataSource.toDataSource(HOST + path + file.getName()), read(file));
            }
        }
    }

    private void registerAssets(String folder) {
        try {
            // list("") lists the asset root; each name that is not audio is tried as a folder.
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (!isAudio(name)) {
                    registerAssets(path);
                    continue;
                }
                AssetFileDescriptor afd = app.getAssets().openFd(path);
                // The whole asset is read so that decode can find the tag in its last 128 bytes.
                byte[] data = new byte[(int) afd.getLength()];
                try (DataInputStream in = new DataInputStream(afd.createInputStream())) {
                    in.readFully(data);
                }
                // Through the descriptor transform set in the constructor, this source is keyed
                // "fd@" followed by the start offset.
                decode(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), data);
            }
        } catch (IOException e) {
            // a folder that is not there, or a compressed asset: nothing to decode
        }
    }

    /** Files the app wrote (downloads, copies) become decodable by their path. */
    private void registerLocalFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                registerLocalFiles(file);
            } else if (decodedFiles.add(file.getAbsolutePath() + file.length())) {
                decode(DataSource.toDataSource(file.getAbsolutePath()), read(file));
            }
        }
    }

    private static boolean isAudio(String name) {
        // Audio is any .mp3 file plus files named exactly "live".
        return name.endsWith(".mp3") || name.equals("live");
    }

    private static void decode(DataSource source, byte[] data) {
        // MediaInfo takes duration and preparation delay; a delay of 0 makes prepare finish at
        // once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(DURATION_MS));
        // An ID3v1 tag fills the last 128 bytes and starts with "TAG"; a file shorter than 128
        // bytes gives a negative offset and gets only the duration.
        int tag = data.length - 128;
        if (tag >= 0 && data[tag] == 'T' && data[tag + 1] == 'A' && data[tag + 2] == 'G') {
            // Title, artist and album are 30 bytes each at offsets 3, 33 and 63, and the year is 4
            // bytes at 93.
            addTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, data, tag + 3, 30);
            addTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, data, tag + 33, 30);
            addTag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, data, tag + 63, 30);
            addTag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, data, tag + 93, 4);
        }
    }

    private static void addTag(DataSource source, int key, byte[] data, int offset, int length) {
        // ISO-8859-1 maps each byte to one character; NUL padding is removed and spaces trimmed,
        // and an empty field is not registered at all.
        String value = new String(data, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1)
                .replace("\0", "").trim();
        if (!value.isEmpty()) {
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
        }
    }

    private static byte[] read(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            // An unreadable file gives an empty array, so it is registered with a duration but no
            // tag.
            return new byte[0];
        }
    }

    // ---- services ---------------------------------------------------------------------------

    /** A bound service must exist before the bind, so the services that have a binder are made first. */
    private void createBoundServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES);
            for (ServiceInfo si : info.services) {
                Class<?> cls = Class.forName(si.name);
                Class<?> owner = cls.getMethod("onBind", Intent.class).getDeclaringClass();
                // A service whose onBind comes from Service or IntentService has no binder of its
                // own and is skipped.
                if (owner == Service.class || owner == android.app.IntentService.class) {
                    continue;
                }
                Service service = service(si.name);
                ComponentName name = new ComponentName(app, si.name);
                for (String action : BIND_ACTIONS) {
                    Intent intent = new Intent(action).setComponent(name);
                    // The binder from onBind is registered for each bind intent, so the app's
                    // bindService hands it to the app's connection.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                            service.onBind(intent));
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        Service service = services.get(className);
        // Created and cached on first request, so later starts and binds reach the same object.
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(cls).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    public <T extends Service> T service(Class<T> cls) {
        return service(cls.getName());
    }

    private boolean deliverServices() {
        boolean any = false;
        Intent intent;
        // Drains the whole queue; intents for other packages are dropped without a service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // Flags 0 and a fresh startId, like a plain start.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
        return any;
    }

    // ---- activities -------------------------------------------------------------------------

    /** Launches the manifest's launcher activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no launcher intent declared, the launcher activity is resolved from a MAIN and
        // LAUNCHER query.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            intent.setComponent(new ComponentName(app, app.getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name));
        }
        open(intent);
        settle();
        return activity();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> existing = null;
        // The deque iterates from top to bottom, so existing ends as the deepest instance with
        // that class.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(name)) {
                existing = c;
            }
        }
        // Only CLEAR_TOP reuses an instance: the activities above it are destroyed and it gets the
        // intent. Without the flag a new instance is pushed even if one exists.
        if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.peek() != existing) {
                stack.pop().pause().stop().destroy();
            }
            // A focused instance is already resumed, so it pauses before onNewIntent; one without
            // focus has been stopped and restarts.
            if (existing.get().hasWindowFocus()) {
                existing.pause().newIntent(intent).resume();
            } else {
                existing.restart().newIntent(intent).resume();
            }
            return;
        }
        // The order follows the platform: pause the old screen, create and resume the new one,
        // then save and stop the old.
        ActivityController<? extends Activity> current = stack.peek();
        if (current != null) {
            current.pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
            // Only the first activity on the stack is the task root.
            shadowOf(started.get()).setIsTaskRoot(current == null);
            stack.push(started);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (current != null) {
            current.saveInstanceState(new Bundle()).stop();
        }
    }

    private boolean deliverActivities() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                // Intents for other apps are not opened; they are recorded as text for screen()
                // and takeOutside.
                outside.add(describe(intent));
            }
        }
        // Finishing activities are popped from the top, and each one uncovered is restarted and
        // resumed; the loop handles several finishes in a row.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            any = true;
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        return any;
    }

    private static String describe(Intent intent) {
        // A chooser wraps the real intent in EXTRA_INTENT, so the wrapped intent is described; the
        // output reads like "action data subject=… text=…".
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null) {
            intent = target;
        }
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) {
            sb.append(" subject=").append(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            sb.append(" text=").append(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        return sb.toString();
    }

    /** Intents that left the app (share, settings), as text; read once. */
    public List<String> takeOutside() {
        List<String> taken = new ArrayList<>(outside);
        outside.clear();
        return taken;
    }

    // ---- time -------------------------------------------------------------------------------

    /** Runs the main looper, services and activity changes until nothing is left to do now. */
    public void settle() {
        // At most 100 rounds; it stops early once a round delivered nothing and the looper is
        // idle, and an app that keeps posting work gets 100 rounds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean any = deliverServices();
            any |= deliverActivities();
            // After each round, files the app wrote become decodable before anything tries to play
            // them.
            registerLocalFiles(app.getFilesDir());
            registerLocalFiles(app.getExternalFilesDir(null));
            registerLocalFiles(app.getCacheDir());
            if (!any && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Lets ms pass, on the device clock and in real time (for the background threads). */
    public void waitMs(long ms) {
        // Moves in 100 ms steps: device clock, settle, then the same real sleep, so background
        // threads keep pace; 250 ms runs as 100, 100 and 50.
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
            settle();
            try {
                Thread.sleep(Math.min(100, ms - done));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        settle();
    }

    /** Waits (up to maxMs) until the screen shows the text. */
    public boolean waitForText(String text, long maxMs) {
        return waitUntil(() -> screen().contains(text), maxMs);
    }

    /** Waits (up to maxMs) until the condition holds. */
    public boolean waitUntil(BooleanSupplier condition, long maxMs) {
        // The condition is checked before each wait, so maxMs 10000 allows 100 waits and a final
        // check before returning false.
        for (long done = 0; !condition.getAsBoolean(); done += 100) {
            if (done >= maxMs) {
                return false;
            }
            waitMs(100);
        }
        return true;
    }

    // ---- actions ----------------------------------------------------------------------------

    /** Runs one action line of the start: see README.md. */
    public void act(String line) {
        // Splits off the first word only: "context Track info" gives "context" and "Track info".
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        // A touch outside an open context menu closes it; choosing one of its items closes it too.
        if (contextMenu != null && !words[0].equals("wait") && !words[0].equals("context")) {
            closeContextMenu();
        }
        switch (words[0]) {
            case "tap":
                view(arg).performClick();
                break;
            case "row":
                row(Integer.parseInt(arg)).performClick();
                break;
            case "longrow":
                longPress(row(Integer.parseInt(arg)));
                break;
            case "seek":
                seek(arg);
                break;
            case "longtap":
                longPress(view(arg));
                break;
            case "option":
                option(arg);
                break;
            case "context":
                contextItem(arg);
                break;
            case "button":
                dialogButton(arg);
                break;
            case "drawer":
                drawer(arg);
                break;
            case "choose":
                choose(arg);
                break;
            case "back":
                activity().onBackPressed();
                break;
            case "up":
                shadowOf(activity()).clickMenuItem(android.R.id.home);
                break;
            case "wait":
                waitMs(Long.parseLong(arg));
                break;
            case "rotate":
                rotate();
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + words[0]);
        }
        // Every action ends with settle, so its effects have run before the test reads the screen.
        settle();
    }

    /** Turns the device: the activity is recreated for the other orientation, from its saved state. */
    private void rotate() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The controller then holds the recreated instance, so activity() returns the new one.
        stack.peek().configurationChange(config).visible();
    }

    public View view(String idName) {
        // An unknown name gives id 0 and so the exception, the same as a view missing from the
        // screen.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : activity().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    public View row(int position) {
        RecyclerView list = (RecyclerView) view("recycler");
        // A list the user comes back to may be laid out again first: scroll until the row shows.
        RecyclerView.ViewHolder[] holder = {null};
        waitUntil(() -> {
            holder[0] = list.findViewHolderForAdapterPosition(position);
            if (holder[0] == null) {
                list.scrollToPosition(position);
            }
            return holder[0] != null;
        }, 2000);
        if (holder[0] == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        return holder[0].itemView;
    }

    // A drag of the seek bar to a position (ms): the user's change, as the framework reports a drag.
    private void seek(String ms) {
        View bar = view("seekbar");
        try {
            // setProgressInternal takes progress, fromUser and animate; passing fromUser true
            // makes the listener see a user drag.
            java.lang.reflect.Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal",
                    int.class, boolean.class, boolean.class);
            set.setAccessible(true);
            set.invoke(bar, Integer.parseInt(ms), true, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void longPress(View view) {
        // Cleared first, so a long press that opens no menu leaves null instead of the previous
        // menu.
        contextMenu = null;
        view.performLongClick();
        try {
            // The window keeps the open context menu in its private mContextMenu field.
            Field field = activity().getWindow().getClass().getDeclaredField("mContextMenu");
            field.setAccessible(true);
            contextMenu = (Menu) field.get(activity().getWindow());
            contextMenuScreen = activity();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void contextItem(String title) {
        MenuItem item = contextMenu == null ? null : byTitle(contextMenu, title);
        if (item == null) {
            throw new IllegalArgumentException("no context menu item " + title);
        }
        try {
            // performItemAction runs the item as if it were tapped, with flags 0.
            contextMenu.getClass().getMethod("performItemAction", MenuItem.class, int.class)
                    .invoke(contextMenu, item, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        closeContextMenu();
    }

    private void closeContextMenu() {
        contextMenu.close();
        contextMenu = null;
    }

    public Menu optionsMenu() {
        // The options menu comes from the first Toolbar in the view tree, and is null without one.
        Toolbar toolbar = find(activity().getWindow().getDecorView(), Toolbar.class);
        return toolbar == null ? null : toolbar.getMenu();
    }

    private void option(String name) {
        Menu menu = optionsMenu();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // The name is first tried as a resource id; a name with no id is matched by title. A known
        // id whose item is not in the menu gives null and the exception.
        MenuItem item = menu == null ? null : id != 0 ? menu.findItem(id) : byTitle(menu, name);
        if (item == null) {
            throw new IllegalArgumentException("no options menu item " + name);
        }
        menu.performIdentifierAction(item.getItemId(), 0);
    }

    private static MenuItem byTitle(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matching is case-insensitive, covers visible items only and descends into submenus;
            // the first match depth-first wins.
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem found = byTitle(item.getSubMenu(), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void dialogButton(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalArgumentException("no dialog");
        }
        // Anything other than "negative" or "neutral" picks the positive button.
        int button = which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
        // Both AlertDialog kinds are supported; any other dialog has no button and the action
        // throws.
        View view = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(button)
                : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button) : null;
        if (view == null) {
            throw new IllegalArgumentException("no " + which + " button");
        }
        view.performClick();
    }

    private void drawer(String entry) {
        ListView list = (ListView) view("drawer_list");
        for (int i = 0; i < list.getCount(); i++) {
            // An entry matches by index or by title ignoring case, so "drawer 0" and "drawer
            // Podcast" both work.
            if (entry.equals(String.valueOf(i)) || entry.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("no drawer entry " + entry);
    }

    /** Chooses the entry with that text in the open dialog's list, or else in the screen's list. */
    private void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list of a showing dialog comes first, so "choose" picks in an open preference dialog
        // before the screen's own list.
        ListView list = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), ListView.class) : null;
        if (list == null) {
            list = find(activity().getWindow().getDecorView(), ListView.class);
        }
        for (int i = 0; list != null && i < list.getCount(); i++) {
            View entry = list.getAdapter().getView(i, null, list);
            // The requested text must equal, ignoring case, the whole text of one TextView in the
            // entry.
            if (texts(entry).contains(text.toLowerCase())) {
                list.performItemClick(entry, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("no list entry " + text);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()).toLowerCase());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    // ---- the screen -------------------------------------------------------------------------

    /** The screen as text: activity, toolbar title, visible texts, dialog, menu, toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity activity = activity();
        if (activity == null) {
            return "(no activity)\n";
        }
        sb.append("activity: ").append(activity.getClass().getSimpleName()).append('\n');
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        if (toolbar != null) {
            sb.append("title: ").append(toolbar.getTitle()).append('\n');
            // An expanded action view (the refresh spinner) stands in the toolbar.
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isActionViewExpanded()) {
                    texts(menu.getItem(i).getActionView(), sb, "  ");
                }
            }
        }
        texts(activity.getWindow().getDecorView(), sb, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), sb, "  ");
        }
        // The menu is listed only on the activity it opened from, so a new screen never shows it.
        if (contextMenu != null && contextMenuScreen == activity) {
            sb.append("context menu:\n");
            items(contextMenu, sb);
        }
        // Counted, not compared: an app may show one Toast object again with a new text.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // screen() drains the outside intents, so each one is reported once.
        for (String out : takeOutside()) {
            sb.append("sent: ").append(out).append('\n');
        }
        return sb.toString();
    }

    /** The options menu's visible items, as text. */
    public String menuText() {
        StringBuilder sb = new StringBuilder();
        Menu menu = optionsMenu();
        if (menu != null) {
            // Opening the menu prepares it (the checked modes).
            activity().onPrepareOptionsMenu(menu);
            items(menu, sb);
        }
        return sb.toString();
    }

    private static void items(Menu menu, StringBuilder sb) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // Each item prints as "  - Title", with " (checked)" when checked; hidden items
                // and their submenus are skipped.
                sb.append("  - ").append(item.getTitle()).append(item.isChecked() ? " (checked)" : "").append('\n');
                if (item.hasSubMenu()) {
                    items(item.getSubMenu(), sb);
                }
            }
        }
    }

    private void texts(View view, StringBuilder sb, String indent) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees leave
        // no text.
        if (!view.isShown()) {
            return;
        }
        // Only app ids, whose top byte is 0x7f, get a label; for example status_text gives
        // "status_text: " and framework ids give none.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
        // EditText is skipped, so typed input never appears in the screen text.
        if (view instanceof TextView && !(view instanceof android.widget.EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(indent).append(id).append(text).append('\n');
            }
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // An indeterminate bar prints "(busy)", others progress over max, such as
            // "20000/30000" after the drag in PodcastTest.
            sb.append(indent).append(id).append(bar.isIndeterminate() ? "(busy)" : bar.getProgress() + "/" + bar.getMax()).append('\n');
        } else if (!(view instanceof ViewGroup) && !id.isEmpty()) {
            // A plain view with an app id prints its id in brackets, with the trailing ": " cut
            // off, giving "[pause]".
            sb.append(indent).append('[').append(id, 0, id.length() - 2).append("]\n");
        }
        // Toolbar children are not walked, because the title and any expanded action view are
        // printed above.
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb, indent);
            }
        }
    }

    /**
     * Depth-first from the given view, returning the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

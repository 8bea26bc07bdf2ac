/*
 * Drives a real BtDownloader under Robolectric against seeder processes on loopback, checking
 * starts, refusals, failure timing, pause, resume, remove, seeding after restart and pausing on
 * mobile networks. Each test gets a freshly created downloader from setUp and a shared callback
 * that turns every ending into a string in mResults, so tests assert outcomes by polling that
 * queue. Delayed handler messages run only when a test advances the clock of the looper found by
 * btLooper, while transfers run in real time. tearDown releases the downloader and destroys every
 * seeder a test spawned.
 */
package com.alvilin.plugincenter.service.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BtDownloader's jobs against the engine stand-in, with stubs/seed.py as the other peers.
 */
@RunWith(RobolectricTestRunner.class)
public class BtDownloaderTest {

    /**
     * Bytes in each seeded file; assertDownloaded compares all of them.
     */
    private static final int SIZE = 300 * 1000;
    /**
     * Upload limit handed to seed.py for slow tasks; the other tests pass 0. SIZE is six times
     * SLOW, so a slow task stays mid-download long enough to pause, remove or watch.
     */
    private static final int SLOW = 50 * 1000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Every seeder started, so tearDown can destroy them even when a test fails partway.
     */
    private final List<Process> mSeeders = new ArrayList<Process>();
    /**
     * Thread-safe because callbacks may come from the downloader's threads while the test thread
     * polls.
     */
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<String>();
    /**
     * Results read "name ok" or "name code", so one string checks both the task and how it ended,
     * e.g. "refused -101".
     */
    private final DownloadCallback mCallback = new DownloadCallback() {
        @Override
        public void onDownloadSuccess(String name) {
            mResults.add(name + " ok");
        }

        @Override
        public void onDownloadFailed(String name, int errorCode) {
            mResults.add(name + " " + errorCode);
        }
    };
    private Context mContext;
    private BtDownloader mDownloader;

    @Before
    public void setUp() throws Throwable {
        // Each test starts from a created downloader; a test that needs an uncreated one builds
        // its own.
        mContext = RuntimeEnvironment.getApplication();
        mDownloader = new BtDownloader(mContext);
        mDownloader.create();
    }

    @After
    public void tearDown() throws Throwable {
        // A test may already have released the downloader; the IllegalArgumentException of a
        // second release is swallowed so the seeders are still destroyed.
        try {
            mDownloader.release();
        } catch (IllegalArgumentException alreadyReleased) {
            // the test released it itself
        }
        for (Process seeder : mSeeders) {
            seeder.destroy();
        }
    }

    /**
     * Seeds a new file of random bytes named after the task, and returns the task for its magnet.
     */
    private DownloadTask seed(String name, int uploadLimit) throws Exception {
        // TemporaryFolder refuses an existing name, so each name is seeded once per test; the name
        // is also the file name expected in the download folder.
        File file = mFolder.newFile(name);
        byte[] data = new byte[SIZE];
        new Random().nextBytes(data);
        Files.write(file.toPath(), data);
        int port;
        // Port 0 asks for a free loopback port, which is read and the socket closed so the seeder
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The seeder gets the file, the port and the upload limit; stderr is merged into stdout,
        // the one stream read below.
        Process seeder = new ProcessBuilder("/usr/bin/python3", "stubs/seed.py", file.getPath(),
                String.valueOf(port), String.valueOf(uploadLimit)).redirectErrorStream(true).start();
        mSeeders.add(seeder);
        // The seeder's first output line is taken as the magnet; readLine blocks until it prints
        // one.
        String magnet = new BufferedReader(new InputStreamReader(seeder.getInputStream())).readLine();
        return new DownloadTask(name, magnet);
    }

    private void expect(String result) throws InterruptedException {
        // poll returns null after 60 s, which fails the equality, so a missing callback fails the
        // test instead of hanging it.
        assertEquals(result, mResults.poll(60, TimeUnit.SECONDS));
    }

    private void assertDownloaded(DownloadTask task) throws Exception {
        // The download is expected under the task's name in the shared download folder, byte for
        // byte equal to the seeded source.
        File file = new File(task.getBtDownloadPath(mContext), task.getName());
        assertArrayEquals(Files.readAllBytes(new File(mFolder.getRoot(), task.getName()).toPath()),
                Files.readAllBytes(file.toPath()));
    }

    private void waitForProgress(DownloadTask task, long above) throws Throwable {
        // Polls every 100 ms for up to 30 s, then asserts, so a stalled download fails instead of
        // blocking; tests pass 0 for any progress and 99 for a complete task.
        long deadline = System.currentTimeMillis() + 30 * 1000;
        while (mDownloader.getProgress(task) <= above && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(mDownloader.getProgress(task) > above);
    }

    /**
     * Seeds a task served at SLOW, starts it, and returns it once it has begun to download.
     */
    private DownloadTask startSlow(String name) throws Throwable {
        DownloadTask task = seed(name, SLOW);
        mDownloader.start(task, mCallback);
        waitForProgress(task, 0);
        return task;
    }

    private void assertStill(DownloadTask task) throws Throwable {
        // The first second lets data already in flight land; progress must then stay unchanged
        // over the next two.
        Thread.sleep(1000);
        long progress = mDownloader.getProgress(task);
        Thread.sleep(2000);
        assertEquals(progress, mDownloader.getProgress(task));
    }

    /**
     * The newest downloader's handler looper, whose clock a test moves for delayed messages to run.
     */
    private ShadowLooper btLooper() {
        Looper newest = null;
        // Old downloaders' looper threads may still be listed, so only live threads count, and the
        // highest thread id, the one started last, wins.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("bt_downloader_thread") && looper.getThread().isAlive()
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        return shadowOf(newest);
    }

    private void setNetwork(int type) {
        // The active network becomes a connected one of the given type.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The change is broadcast and the main looper idled, so receivers run it before the method
        // returns.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isAvailableOnlyAfterCreate() throws Throwable {
        // Availability comes only from create, which setUp has called on mDownloader.
        assertFalse(new BtDownloader(mContext).isAvailable());
        assertTrue(mDownloader.isAvailable());
    }

    @Test
    public void startDownloadsAndCallsEveryCallbackOfTheMagnet() throws Throwable {
        DownloadTask task = seed("one", 0);
        // Held still so that the later starts find the task waiting.
        btLooper().pause();
        // All three starts are accepted, but the null callback reports nothing, so exactly two
        // "one ok" results are expected.
        assertTrue(mDownloader.start(task, null));
        assertTrue(mDownloader.start(task, mCallback));
        assertTrue(mDownloader.start(task, mCallback));
        btLooper().unPause();
        expect("one ok");
        expect("one ok");
        assertDownloaded(task);

        // A start while the magnet downloads adds its callback to the running task.
        DownloadTask slow = startSlow("slow");
        // Accepted while slow is running; with startSlow's callback and this one, two results come
        // and the null callback adds none.
        assertTrue(mDownloader.start(slow, null));
        assertTrue(mDownloader.start(slow, mCallback));
        expect("slow ok");
        expect("slow ok");
    }

    @Test
    public void startListRefusesWhatIsNoMagnetAndStartsTheRest() throws Throwable {
        List<DownloadTask> tasks = Arrays.asList(seed("a", 0), new DownloadTask("x", "http://x"), seed("b", 0));
        // The list start returns false because one task is no magnet, yet the other two still
        // start.
        assertFalse(mDownloader.start(tasks, mCallback));
        // One task starts a message, the next 8 s later.
        btLooper().idleFor(Duration.ofSeconds(8));
        // Compared as sets because a and b may finish in either order.
        assertEquals(new HashSet<String>(Arrays.asList("a ok", "b ok")),
                new HashSet<String>(Arrays.asList(mResults.poll(60, TimeUnit.SECONDS),
                        mResults.poll(60, TimeUnit.SECONDS))));
        assertDownloaded(tasks.get(2));
        // A null task is refused, as is any start after release.
        assertFalse(mDownloader.start((DownloadTask) null, mCallback));
        mDownloader.release();
        assertFalse(mDownloader.start(tasks.get(0), mCallback));
    }

    @Test
    public void failsUnservedAfterSixStillChecksAndRefusedOrFolderlessAtOnce() throws Throwable {
        // A hash that is not hex fails at once with -101, with no clock moved.
        mDownloader.start(new DownloadTask("refused", "magnet:?xt=urn:btih:nothex"), mCallback);
        expect("refused -101");
        // The overriding folder is never made, since the override skips mkdirs; that task also
        // fails at once with -101.
        mDownloader.start(new DownloadTask("folderless", "magnet:?xt=urn:btih:"
                + "1111111111111111111111111111111111111111") {
            @Override
            public String getBtDownloadPath(Context context) {
                return new File(mFolder.getRoot(), "missing").getPath();
            }
        }, mCallback);
        expect("folderless -101");
        // A well-formed hash that nobody serves fails only through the watchdog, which checks
        // every 10 s and gives up after six checks with no progress.
        mDownloader.start(new DownloadTask("unserved", "magnet:?xt=urn:btih:"
                + "0123456789abcdef0123456789abcdef01234567"), mCallback);
        // Five 10 s steps give five checks, and no result may come yet.
        for (int check = 1; check < 6; check++) {
            btLooper().idleFor(Duration.ofSeconds(10));
        }
        assertNull(mResults.poll(1, TimeUnit.SECONDS));
        // The sixth check fails the task with -101.
        btLooper().idleFor(Duration.ofSeconds(10));
        expect("unserved -101");
    }

    @Test
    public void pausedTaskStaysStillAndEndsAfterResume() throws Throwable {
        DownloadTask one = startSlow("one");
        // Pause must freeze progress; resume lets the task finish.
        mDownloader.pause(one);
        assertStill(one);
        mDownloader.resume(one);
        expect("one ok");

        DownloadTask all = startSlow("all");
        mDownloader.pauseAll();
        assertStill(all);
        mDownloader.resumeAll();
        expect("all ok");
        assertDownloaded(all);

        // Start messages pass a paused task by; resume hands it back to the watchdog and the
        // engine's events even while a start message waits.
        DownloadTask again = startSlow("again");
        mDownloader.pause(again);
        DownloadTask other = seed("other", 0);
        mDownloader.start(other, mCallback);
        // Eight seconds let the start message for other run and pass paused again by.
        btLooper().idleFor(Duration.ofSeconds(8));
        assertStill(again);
        // other finishes while again stays still, so the pause holds across start messages.
        expect("other ok");
        mDownloader.resume(again);
        expect("again ok");
    }

    @Test
    public void removedTaskLeavesTheEngineWithoutCallback() throws Throwable {
        DownloadTask one = startSlow("one");
        mDownloader.remove(one);
        // A progress of -1 means the downloader no longer knows the task.
        assertEquals(-1, mDownloader.getProgress(one));

        DownloadTask all = startSlow("all");
        mDownloader.removeAll();
        assertEquals(-1, mDownloader.getProgress(all));
        // No result arrives within 3 s for either removed task.
        assertNull(mResults.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void deviceWithoutRadioSeedsFinishedDownloadsAfterRestart() throws Throwable {
        // A device with no phone radio is the case in which a finished download is recorded for
        // seeding.
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        DownloadTask task = seed("one", 0);
        mDownloader.start(task, mCallback);
        expect("one ok");
        // Runs the looper's pending messages before the preference is read.
        btLooper().idle();
        // The record maps the task's magnet to the download folder in the bt_source_dir_pref
        // preferences.
        assertEquals(task.getBtDownloadPath(mContext), mContext.getSharedPreferences("bt_source_dir_pref",
                Context.MODE_PRIVATE).getString(task.getMagnet(), null));
        // Release and create on the same object start a new looper thread, which is why btLooper
        // picks the newest.
        mDownloader.release();
        mDownloader.create();
        // Seeded again from the files on disk: complete at once.
        waitForProgress(task, 99);
    }

    @Test
    public void mobileNetworkPausesTheEngineUntilWifiOrResumeAll() throws Throwable {
        // Wi-Fi first, so the slow task gets going.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        DownloadTask wifi = startSlow("wifi");
        // Switching to mobile pauses the engine, so progress must freeze; Wi-Fi again resumes it.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertStill(wifi);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        expect("wifi ok");

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        DownloadTask mobile = seed("mobile", 0);
        mDownloader.start(mobile, mCallback);
        Thread.sleep(2000);
        // A task started on mobile gets no bytes in 2 s.
        assertEquals(0, mDownloader.getProgress(mobile));
        // resumeAll overrides the mobile pause, so the task finishes.
        mDownloader.resumeAll();
        expect("mobile ok");
    }
}

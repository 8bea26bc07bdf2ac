/*
 * Runs BtDownloader by hand on the magnets given in the magnets system property, printing whether
 * each start was accepted, each result, and what the download folder holds at the end. The test
 * thread blocks on a queue that the callback fills. Between polls it moves the downloader looper's
 * clock by the real time elapsed, and the loop ends once every accepted task has reported.
 */
package com.alvilin.plugincenter.service.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BtDownloader used as the download service uses it, under Robolectric; left out of the plain test
 * run: mvn -q test -Dtest=BtDownloaderExample -Dmagnets="MAGNET1 MAGNET2"
 */
@RunWith(RobolectricTestRunner.class)
public class BtDownloaderExample {

    @Test
    public void download() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        BtDownloader downloader = new BtDownloader(context);
        downloader.create();
        // Filled from the downloader's side and drained by the test thread, so a thread-safe
        // blocking queue is used.
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onDownloadSuccess(String name) {
                results.add(name + " downloaded");
            }

            @Override
            public void onDownloadFailed(String name, int errorCode) {
                results.add(name + " failed with " + errorCode);
            }
        };
        // Counts the results still owed; only accepted tasks add to it, since the wait below takes
        // one result per count.
        int waiting = 0;
        // With no property set, trim and split yield one empty element, so one task with an empty
        // magnet is still tried.
        String[] magnets = System.getProperty("magnets", "").trim().split("\\s+");
        for (int i = 0; i < magnets.length; i++) {
            // Names run task1, task2 and so on, and the callback's lines report by these names.
            DownloadTask task = new DownloadTask("task" + (i + 1), magnets[i]);
            boolean accepted = downloader.start(task, callback);
            System.out.println(task.getName() + (accepted ? " accepted: " : " refused: ") + magnets[i]);
            if (accepted)
                waiting++;
        }
        Looper looper = null;
        // Picks the looper of the thread the downloader names bt_downloader_thread; if several
        // match, the last one listed wins.
        for (Looper each : ShadowLooper.getAllLoopers()) {
            if (each.getThread().getName().equals("bt_downloader_thread"))
                looper = each;
        }
        // Robolectric's clock stands still: it is moved with real time, so that the delayed start
        // and watchdog messages run as on a device.
        while (waiting > 0) {
            long before = System.nanoTime();
            // The one-second timeout keeps the clock moving even while no result arrives.
            String result = results.poll(1, TimeUnit.SECONDS);
            // Advances the looper by exactly the real time the poll took, e.g. 1 s after an empty
            // poll.
            shadowOf(looper).idleFor(Duration.ofNanos(System.nanoTime() - before));
            if (result != null) {
                System.out.println(result);
                waiting--;
            }
        }
        // Released before the listing, once every accepted task has reported.
        downloader.release();
        // Robolectric deletes the application's files when it ends.
        File folder = new File(new DownloadTask(null, null).getBtDownloadPath(context));
        System.out.println("Download folder " + folder + " holds:");
        for (File file : folder.listFiles()) {
            System.out.println("  " + file.getName() + ", " + file.length() + " bytes");
        }
    }
}

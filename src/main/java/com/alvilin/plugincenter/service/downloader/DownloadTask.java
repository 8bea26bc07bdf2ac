/*
 * Holds a download's name and magnet, fixed at construction, and gives the folder every task
 * downloads into.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.Context;

import java.io.File;

/**
 * A download: its name, told back to the callbacks, and its magnet.
 */
public class DownloadTask {

    /**
     * The folder is the same for every task, under the app's files directory; name and magnet play
     * no part in it.
     */
    private static final String BT_DOWNLOAD_DIR = "bt_download";

    private String mName;
    private String mMagnet;

    public DownloadTask(String name, String magnet) {
        this.mName = name;
        this.mMagnet = magnet;
    }

    public String getName() {
        return mName;
    }

    public String getMagnet() {
        return mMagnet;
    }

    /**
     * The folder the torrent is saved into, made if it does not exist yet.
     */
    public String getBtDownloadPath(Context context) {
        File dir = new File(context.getFilesDir(), BT_DOWNLOAD_DIR);
        // Its result is dropped: it is false both when the folder already exists and when it
        // cannot be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}

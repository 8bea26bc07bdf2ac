/*
 * Drives a native peer-to-peer engine that downloads magnet links and uploads (seeds) finished
 * ones, with all queue work run on one HandlerThread. Public calls such as start, pause, resume
 * and remove change two magnet-keyed maps, a waiting queue and an active set capped at three, and
 * post a start message. The handler thread then moves one waiting task at a time into the engine,
 * polls progress every ten seconds as a watchdog, and handles success or failure reported either
 * by that poll or by engine events. On devices without a phone radio, finished downloads are saved
 * to shared preferences and uploaded again after the next create(). create() must run before tasks
 * are added, and after release() start refuses tasks until create() runs again.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvilin.common.util.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Description: BtDownloader支持同时下载和上传。下载时，可添加多个下载任务等待队列。
 * </p>
 */
public class BtDownloader extends AbstractDownloader {

    private static final String TAG = "BtDownloader";
    /**
     * Failure callbacks receive this base minus one, that is -101.
     */
    private static final int BT_DONWLOADER_ERROR_BASE = -100;
    /**
     * With 0, BtDownloadTask.onDownloadFailed never takes its retry branch, because failedTime < 0
     * is false on the first failure, so callbacks are told at once.
     */
    private static final int MAX_RETRY_TIME = 0;
    /**
     * Number of watchdog reads in a row with unchanged progress before a task is failed; at one
     * read per 10 s this is about a minute without change.
     */
    private static final int PROGRESS_CHECK_RETRY_TIME = 6;
    /**
     * Upper bound on mDownloadingTasks; a waiting task is started only while fewer than this many
     * are active.
     */
    private static final int MAX_DOWNLOADING_TASKS_NUMBER = 3;
    private static final int ERROR_NO_PROGRESS = -1;
    /**
     * Delay in milliseconds before the next queue pass. Tasks are started one per pass, so five
     * tasks added together start at about 0 s, 8 s and 16 s, and the rest wait for a slot.
     */
    private static final int DURATION_BETWEEN_DOWNLOAD_TASKS = 8 * 1000;
    private static final int DURATION_BETWEEN_CHECK_PROGRESS = 10 * 1000;
    /**
     * Delay in milliseconds between seeding one stored entry and the next; four stored entries
     * start at about 0, 15, 30 and 45 s.
     */
    private static final int DURATION_BETWEEN_UPLOAD_TASKS = 15 * 1000;

    /**
     * Shared preferences file that maps each finished magnet to the folder it was saved in; it is
     * read in create() and written in onDownloadSuccess.
     */
    private static final String NAME_BT_SP = "bt_source_dir_pref";

    private static final int IDEL = 0;
    private static final int STARTED = 1, PAUSED = 2, WAITTING = 3, STOPPED = 4;
    /**
     * create() sets STARTED and release() sets STOPPED; only IDEL makes isAvailable return false,
     * and only STOPPED makes start refuse tasks.
     */
    private int mState = IDEL;

    /**
     * Codes for the msg argument of onP2PEngineEvent. They share numbers with the MESSAGE_*
     * handler codes below but are a separate set, so the two must not be mixed.
     */
    private static final int MSG_ERROR = 0, MSG_DOWNLOAD_STATUS = 1, MSG_DOWNLOAD_PERCENTEGE = 2,
            MSG_TX_RATE = 3, MSG_RX_RATE = 4, MSG_ENGINE_STATUS = 5;
    private static final int MESSAGE_CHECK_DOWNLOAD_TASK_PROGRESS = 6;
    /**
     * Handler what codes, all dispatched in createHandler's handleMessage.
     */
    private static final int MESSAGE_START_UPLOAD_TASK = 1, MESSAGE_START_DOWNLOAD_TASK = 2;
    private static final int MESSAGE_ON_DOWNLOAD_SUCCESS = 3;
    private static final int MESSAGE_ON_DOWNLOAD_FAILED = 4;
    private static final int MESSAGE_RESTART_DOWNLOAD_TASK = 5;
    /**
     * Values of ext1 for a MSG_DOWNLOAD_STATUS event; any negative ext1 means the download failed.
     */
    private static final int DOWNLOAD_STATUS_START = 1, DOWNLOAD_STATUS_END = 0;
    private Context mContext;
    private Handler mHandler;
    /**
     * Starts false, so the first broadcast that reports wifi or ethernet calls ResumeAll once.
     */
    private boolean mNetworkAvailable;
    /**
     * Snapshot of the preference entries taken in create(); startUploadTask drains it one entry
     * per pass.
     */
    private Map<String, ?> mUploadTasks;
    private SharedPreferences mBtSp;

    /**
     * Waiting tasks keyed by magnet, including paused ones. Concurrent maps are used because
     * public methods change them on the calling thread while the handler thread changes them too.
     */
    private Map<String, BtDownloadTask> mDownloadTasks = new ConcurrentHashMap<String, BtDownloadTask>();
    /**
     * Tasks handed to the engine with Start and watched by checkDownloadTaskProgress; never more
     * than MAX_DOWNLOADING_TASKS_NUMBER are added through startDownloadTask.
     */
    private Map<String, BtDownloadTask> mDownloadingTasks = new ConcurrentHashMap<String, BtDownloadTask>();

    // Only ethernet and wifi count as an available network; anything else pauses all tasks.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    int type = info.getType();
                    if (ConnectivityManager.TYPE_ETHERNET != type && ConnectivityManager.TYPE_WIFI != type) {
                        // Pauses everything in the engine until wifi or ethernet is back, but
                        // leaves the Java-side maps and task states unchanged.
                        onNetworkDisconnected();
                    } else {
                        onNetworkConnected();
                    }
                } else {
                    onNetworkDisconnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public BtDownloader(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    public void create() throws Throwable {
        // The handler must exist before the upload message below is sent.
        createHandler();

        Create();
        mBtSp = mContext.getSharedPreferences(NAME_BT_SP, Context.MODE_PRIVATE);
        mUploadTasks = mBtSp.getAll();
        // Only devices with no phone radio upload, and only when entries were stored by an earlier
        // session.
        if (mUploadTasks != null && !mUploadTasks.isEmpty() && !isMobilePhone()) {
            getHandler().sendEmptyMessage(MESSAGE_START_UPLOAD_TASK);
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, filter);
        mState = STARTED;
    }

    /**
     * Sets the same flag that the receiver sets, using the same rule that only ethernet and wifi
     * count as available.
     */
    private void initNetworkInfo() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            int type = info.getType();
            Log.i(TAG, "connect type : " + type);
            if (ConnectivityManager.TYPE_ETHERNET != type && ConnectivityManager.TYPE_WIFI != type) {
                mNetworkAvailable = false;
            } else {
                mNetworkAvailable = true;
            }
        } else {
            mNetworkAvailable = false;
        }
    }

    private void createHandler() {
        // A dedicated looper thread, so every queue pass, watchdog check and engine result is
        // handled one at a time, in posting order.
        HandlerThread thread = new HandlerThread("bt_downloader_thread");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_START_UPLOAD_TASK:
                        startUploadTask();
                        break;
                    case MESSAGE_START_DOWNLOAD_TASK:
                        startDownloadTask();
                        break;
                    case MESSAGE_CHECK_DOWNLOAD_TASK_PROGRESS:
                        checkDownloadTaskProgress();
                        break;
                    case MESSAGE_ON_DOWNLOAD_SUCCESS:
                        onDownloadSuccess((String) msg.obj);
                        break;
                    case MESSAGE_RESTART_DOWNLOAD_TASK:
                        restartDownloadTask((BtDownloadTask) msg.obj);
                        break;
                    case MESSAGE_ON_DOWNLOAD_FAILED:
                        onDownloadFailed((String) msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Recreates the thread if create() has not run yet, so a start() before create() still has a
     * handler to post to.
     */
    private Handler getHandler() {
        if (mHandler == null)
            createHandler();
        return mHandler;
    }

    private void onNetworkDisconnected() {
        // Cleared first so that onNetworkConnected can tell that a resume is needed.
        mNetworkAvailable = false;
        try {
            PauseAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onNetworkConnected() {
        // Resumes what onNetworkDisconnected paused.
        if (!mNetworkAvailable) {
            try {
                ResumeAll();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        mNetworkAvailable = true;
    }

    @Override
    public boolean isAvailable() throws Throwable {
        // Any state other than IDEL counts as available.
        if (mState == IDEL)
            return false;
        return true;
    }

    @Override
    public boolean start(List<? extends DownloadTask> tasks, DownloadCallback callback)
            throws Throwable {
        // Returns false if any single task was refused; the tasks accepted before it stay queued.
        boolean allStarted = true;
        if (!CollectionUtil.isEmpty(tasks)) {
            for (DownloadTask task : tasks) {
                if (!start(task, callback))
                    allStarted = false;
            }
        }
        return allStarted;
    }

    @Override
    public boolean start(DownloadTask task, DownloadCallback callback) throws Throwable {
        if (mState == STOPPED) {
            Log.d(TAG, "BtDownloader has released. Please call method create().");
            return false;
        }
        // Refusal cases return false without calling the callback.
        if (task == null) {
            Log.d(TAG, "DownloadTask is null. Failed to add task.");
            return false;
        }
        String key = task.getMagnet();
        if (!isMagnet(key)) {
            Log.d(TAG, "Magnet in DownloadTask is illegal. Failed to add task.");
            return false;
        }
        // The same magnet is never queued twice. A second caller, while the magnet waits or
        // downloads, only gets its callback appended, which may be a duplicate; a null one is not.
        if (mDownloadTasks.containsKey(key) || mDownloadingTasks.containsKey(key)) {
            // Task already queued or downloading: only register the extra callback
            BtDownloadTask bdt = mDownloadTasks.get(key);
            if (bdt == null)
                bdt = mDownloadingTasks.get(key);
            if (bdt != null && callback != null)
                bdt.callbacks.add(callback);
            Log.d(TAG, "Task: " + key + "\n already in the task list, add the callback.");
            return true;
        }
        // The new task keeps the caller's callback, if there is one, in a thread-safe list so that
        // later callbacks for the same magnet can be added.
        BtDownloadTask bdt = new BtDownloadTask(task, callback);
        if (mState == PAUSED) {
            bdt.state = PAUSED;
        }
        mDownloadTasks.put(key, bdt);
        Log.d(TAG, "Task " + key + " added.");
        // hasMessages also counts delayed messages, so when a start pass is already scheduled up
        // to 8 s ahead, the new task waits for that pass.
        if (!getHandler().hasMessages(MESSAGE_START_DOWNLOAD_TASK)) {
            getHandler().sendEmptyMessage(MESSAGE_START_DOWNLOAD_TASK);
        }
        return true;
    }

    @Override
    public void pause(DownloadTask task) throws Throwable {
        if (task == null)
            return;
        // An active task leaves the engine's active set and returns to the waiting map flagged
        // PAUSED, which frees its slot for other tasks.
        BtDownloadTask bdt = mDownloadingTasks.remove(task.getMagnet());
        if (bdt != null) {
            bdt.state = PAUSED;
            Pause(bdt.getMagnet());
            mDownloadTasks.put(bdt.getMagnet(), bdt);
        } else {
            // A task that has not started yet is only flagged, so startDownloadTask skips it.
            bdt = mDownloadTasks.get(task.getMagnet());
            if (bdt != null)
                bdt.state = PAUSED;
        }
    }

    @Override
    public void pauseAll() throws Throwable {
        // Every active task is moved back to the waiting map as PAUSED before the engine pauses
        // them all; clearing the active map stops the watchdog from failing paused tasks.
        for (BtDownloadTask bdt : mDownloadingTasks.values()) {
            if (bdt != null) {
                bdt.state = PAUSED;
                mDownloadTasks.put(bdt.getMagnet(), bdt);
            }
        }
        mDownloadingTasks.clear();
        PauseAll();
    }

    @Override
    public void resume(DownloadTask task) throws Throwable {
        if (task == null)
            return;
        BtDownloadTask bdt = mDownloadTasks.get(task.getMagnet());
        if (bdt != null) {
            // A task the engine still holds downloads again at once, under the watchdog; one that
            // was paused while waiting is started by the queue.
            if (Resume(bdt.getMagnet()) == 0)
                mDownloadingTasks.put(bdt.getMagnet(), mDownloadTasks.remove(bdt.getMagnet()));
            bdt.state = STARTED;
            if (!getHandler().hasMessages(MESSAGE_START_DOWNLOAD_TASK))
                getHandler().sendEmptyMessage(MESSAGE_START_DOWNLOAD_TASK);
        }
    }

    @Override
    public void resumeAll() throws Throwable {
        // Only waiting tasks are flagged, since pauseAll left nothing in the active map; the
        // engine then resumes what it holds and a queue pass is posted.
        for (BtDownloadTask bdt : mDownloadTasks.values()) {
            if (bdt != null)
                bdt.state = STARTED;
        }
        ResumeAll();
        if (!getHandler().hasMessages(MESSAGE_START_DOWNLOAD_TASK))
            getHandler().sendEmptyMessage(MESSAGE_START_DOWNLOAD_TASK);
    }

    @Override
    public void remove(DownloadTask task) throws Throwable {
        if (task == null)
            return;
        // Looked up in the waiting map first and then in the active map, because a magnet is in at
        // most one of them.
        BtDownloadTask bdt = mDownloadTasks.remove(task.getMagnet());
        if (bdt == null) {
            bdt = mDownloadingTasks.remove(task.getMagnet());
        }
        if (bdt != null) {
            Stop(bdt.getMagnet());
            bdt.state = STOPPED;
            // Clearing the callbacks means that a success or failure reported later for this task
            // reaches no caller.
            if (bdt.callbacks != null)
                bdt.callbacks.clear();
        }
    }

    @Override
    public void removeAll() throws Throwable {
        // Waiting tasks include paused ones that the engine still holds.
        List<BtDownloadTask> tasks = new ArrayList<BtDownloadTask>(mDownloadingTasks.values());
        tasks.addAll(mDownloadTasks.values());
        // Works on a copy of both maps, so the maps can be cleared safely afterwards.
        for (BtDownloadTask bdt : tasks) {
            if (bdt != null) {
                bdt.state = STOPPED;
                Stop(bdt.getMagnet());
            }
        }
        mDownloadTasks.clear();
        mDownloadingTasks.clear();
        // Without active tasks the watchdog has nothing to check; a start pass that is still
        // pending will find both maps empty.
        getHandler().removeMessages(MESSAGE_CHECK_DOWNLOAD_TASK_PROGRESS);
    }

    @Override
    public void release() throws Throwable {
        // Every task is stopped through the engine before the native Release call and before the
        // looper quits.
        removeAll();
        mContext.unregisterReceiver(mReceiver);
        Release();
        // After quitting, messages posted to this handler are no longer handled; create() builds a
        // new thread.
        getHandler().getLooper().quit();
        mState = STOPPED;
    }

    @Override
    public long getProgress(DownloadTask task) throws Throwable {
        // The task must not be null. Progress is truncated to a whole number, so 42.7 is returned
        // as 42.
        return (long) GetProgress(task.getMagnet());
    }

    private void startUploadTask() {
        try {
            if (!isEmpty(mUploadTasks)) {
                // Takes one stored entry per pass and removes it from the snapshot only, not from
                // the preferences file.
                Iterator<String> iterator = mUploadTasks.keySet().iterator();
                if (iterator != null && iterator.hasNext()) {
                    String key = iterator.next();
                    if (isMagnet(key)) {
                        String value = (String) mUploadTasks.remove(key);
                        if (!isEmpty(value)) {
                            File sourceDir = new File(value);
                            // An entry whose folder no longer exists is dropped without being
                            // uploaded.
                            if (sourceDir != null && sourceDir.exists()) {
                                Start(key, value);
                                Log.d(TAG, "start upload task: " + key);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Schedules the next pass in 15 s until the snapshot is empty.
        if (!isEmpty(mUploadTasks)) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_START_UPLOAD_TASK,
                    DURATION_BETWEEN_UPLOAD_TASKS);
        }
    }

    private void startDownloadTask() {
        try {
            // One task per pass, and only while a slot is free; waiting tasks are picked in map
            // iteration order, not in the order they were added.
            if (!mDownloadTasks.isEmpty() && mDownloadingTasks.size() < MAX_DOWNLOADING_TASKS_NUMBER) {
                Iterator<String> iterator = mDownloadTasks.keySet().iterator();
                if (iterator != null && iterator.hasNext()) {
                    String key = iterator.next();
                    // A paused task stays waiting until it is resumed.
                    while (isPaused(key) && iterator.hasNext())
                        key = iterator.next();
                    // The check is repeated because the loop stops on the last key even when that
                    // key is paused too.
                    if (isMagnet(key) && !isPaused(key)) {
                        String path = null;
                        // Removed before the folder check, so a task whose start fails does not go
                        // back into the waiting map.
                        BtDownloadTask task = mDownloadTasks.remove(key);
                        if(task != null) {
                            path = task.getDownloadPath();
                        }
                        if (!isEmpty(path)) {
                            File sourceDir = new File(path);
                            if (sourceDir != null && sourceDir.exists()) {
                                Start(key, path);
                                // Added to the active map only after Start, which is what the
                                // failure check below tests.
                                mDownloadingTasks.put(key, task);
                            }
                        }
                        // A task with no folder to save into fails.
                        if (task != null && !mDownloadingTasks.containsKey(key))
                            task.onDownloadFailed();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Keeps polling every 8 s while tasks wait and a slot is free, even when all waiting tasks
        // are paused.
        if (!isEmpty(mDownloadTasks) && mDownloadingTasks.size() < MAX_DOWNLOADING_TASKS_NUMBER) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_START_DOWNLOAD_TASK,
                    DURATION_BETWEEN_DOWNLOAD_TASKS);
        }
        // Starts the watchdog only if none is scheduled, so there is never more than one chain of
        // checks.
        if (!getHandler().hasMessages(MESSAGE_CHECK_DOWNLOAD_TASK_PROGRESS)) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_CHECK_DOWNLOAD_TASK_PROGRESS, DURATION_BETWEEN_CHECK_PROGRESS);
        }
    }

    private void restartDownloadTask(BtDownloadTask task) {
        if (task != null) {
            try {
                String key = task.getMagnet();
                if (isMagnet(key)) {
                    // Stops the engine's copy before the task goes back into the waiting map, so
                    // the next start pass starts it again from the queue.
                    Stop(task.getMagnet());
                    mDownloadTasks.put(key, task);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (!isEmpty(mDownloadTasks) && mDownloadingTasks.size() < MAX_DOWNLOADING_TASKS_NUMBER) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_START_DOWNLOAD_TASK,
                    DURATION_BETWEEN_DOWNLOAD_TASKS);
        }
    }

    private void checkDownloadTaskProgress() {
        Log.d(TAG, "checking download progress");
        if (!mDownloadingTasks.isEmpty()) {
            Iterator<Map.Entry<String, BtDownloadTask>> iterator = mDownloadingTasks.entrySet()
                    .iterator();
            String key;
            BtDownloadTask task;
            Map.Entry<String, BtDownloadTask> entry;
            float progress;
            // ConcurrentHashMap iterators allow onDownloadSuccess and onDownloadFailed to remove
            // the current entry during this loop without throwing.
            while (iterator.hasNext()) {
                entry = iterator.next();
                key = entry.getKey();
                task = entry.getValue();
                try {
                    progress = GetProgress(key);
                } catch (Throwable e) {
                    // A read that throws counts as -2, and any negative reading fails the task
                    // below.
                    progress = -2;
                    e.printStackTrace();
                }
                Log.d(TAG, "task: " + key + ", progress = " + progress);
                // Unchanged progress increments the counter; any change resets it. A task stuck at
                // 0 from the start reaches 6 on its sixth check and is failed.
                if (progress == task.progress) {
                    task.checkTime++;
                } else if (progress == 100) {
                    onDownloadSuccess(key);
                } else {
                    task.checkTime = 0;
                }
                task.progress = progress;
                if (progress < 0 || task.checkTime >= PROGRESS_CHECK_RETRY_TIME) {
                    onDownloadFailed(key);
                }
            }
        }
        // Reschedules itself only while tasks are active; startDownloadTask restarts it when
        // needed.
        if (!mDownloadingTasks.isEmpty()) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_CHECK_DOWNLOAD_TASK_PROGRESS,
                    DURATION_BETWEEN_CHECK_PROGRESS);
        }
    }

    /**
     * called from native code
     */
    public void onP2PEngineEvent(int msg, int ext1, float ext2, String ext3) {
        // Results are posted to the handler rather than acted on here, so map changes and
        // callbacks happen on the handler thread; ext3 carries the magnet used as the key.
        Log.i(TAG, "onP2PEngineEvent : msg = " + msg + ", ext1 = " + ext1 + ", ext2 = " + ext2 + ", ext3 = " + ext3);
        if (MSG_DOWNLOAD_STATUS == msg && ext3 != null) {
            if (ext1 == DOWNLOAD_STATUS_END) {
                getHandler().obtainMessage(MESSAGE_ON_DOWNLOAD_SUCCESS, ext3).sendToTarget();
            } else if (ext1 == DOWNLOAD_STATUS_START) {
            } else if (ext1 < 0) {
                getHandler().obtainMessage(MESSAGE_ON_DOWNLOAD_FAILED, ext3).sendToTarget();
            }
        } else if (MSG_ENGINE_STATUS == msg && ext1 < 0 && ext3 != null) {
            getHandler().obtainMessage(MESSAGE_ON_DOWNLOAD_FAILED, ext3).sendToTarget();
        }
    }

    private void onDownloadSuccess(String magnet) {
        Log.d(TAG, "on download success " + magnet);
        // Only a magnet that is still active is handled, so a success reported both by an engine
        // event and by the watchdog is acted on only once.
        BtDownloadTask task = mDownloadingTasks.remove(magnet);
        if (task != null) {
            task.onDownloadSuccess();
            // A freed slot lets the next waiting task start after the usual 8 s delay.
            if (!isEmpty(mDownloadTasks) && mDownloadingTasks.size() < MAX_DOWNLOADING_TASKS_NUMBER)
                getHandler().sendEmptyMessageDelayed(MESSAGE_START_DOWNLOAD_TASK,
                        DURATION_BETWEEN_DOWNLOAD_TASKS);
            if (!isMobilePhone()) {
                // commit writes synchronously on the handler thread; the entry is uploaded after
                // the next create().
                mBtSp.edit().putString(magnet, task.getDownloadPath()).commit();
            } else {
                try {
                    // On phones the finished task is removed from the engine instead of being
                    // uploaded.
                    Stop(magnet);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onDownloadFailed(String magnet) {
        Log.d(TAG, "on download failed " + magnet);
        // A magnet that is no longer active, such as one that already succeeded or was removed, is
        // ignored.
        BtDownloadTask task = mDownloadingTasks.remove(magnet);
        if (task != null) {
            try {
                // The task is stopped in the engine before callbacks run, so a failed magnet does
                // not stay in the engine.
                Stop(magnet);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            task.onDownloadFailed();
            if (!isEmpty(mDownloadTasks) && mDownloadingTasks.size() < MAX_DOWNLOADING_TASKS_NUMBER)
                getHandler().sendEmptyMessageDelayed(MESSAGE_START_DOWNLOAD_TASK,
                        DURATION_BETWEEN_DOWNLOAD_TASKS);
        }
    }

    private boolean isPaused(String magnet) {
        BtDownloadTask task = mDownloadTasks.get(magnet);
        // Only waiting tasks count; an active task is never reported as paused.
        return task != null && task.state == PAUSED;
    }

    private boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    private boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    private boolean isMagnet(String str) {
        // A case-sensitive prefix check; any string that starts with "magnet" is accepted.
        return str != null && str.startsWith("magnet");
    }

    public boolean isMobilePhone() {
        TelephonyManager telManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio; any other type counts as a
        // phone.
        return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Per-magnet record shared by the waiting and active maps. It holds every caller's callback
     * and the watchdog's last reading.
     */
    class BtDownloadTask {
        DownloadTask task;
        List<DownloadCallback> callbacks;
        /**
         * Failures so far, compared against MAX_RETRY_TIME.
         */
        int failedTime = 0;
        float progress = 0;
        int state;
        /**
         * Consecutive watchdog reads with no change in progress.
         */
        int checkTime = 0;

        BtDownloadTask(DownloadTask task, DownloadCallback callback) {
            this.task = task;
            // Copy-on-write lets start() add callbacks from the calling thread while the handler
            // thread walks the list.
            this.callbacks = new CopyOnWriteArrayList<DownloadCallback>();
            if (callback != null)
                this.callbacks.add(callback);
        }

        void onDownloadSuccess() {
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            for (DownloadCallback callback : callbacks) {
                // Each callback gets the task's name, not its magnet.
                callback.onDownloadSuccess(task.getName());
            }
        }

        void onDownloadFailed() {
            if (failedTime < MAX_RETRY_TIME) {
                failedTime++;
                checkTime = 0;
                progress = 0;
                // Requeued through the handler with the counter and progress reset, so the restart
                // runs on the handler thread.
                getHandler().sendMessage(Message.obtain(getHandler(), MESSAGE_RESTART_DOWNLOAD_TASK, this));
            } else if (callbacks != null && !callbacks.isEmpty()) {
                for (DownloadCallback callback : callbacks) {
                    // Every callback receives -101.
                    callback.onDownloadFailed(task.getName(), BT_DONWLOADER_ERROR_BASE - 1);
                }
            }
        }

        String getMagnet() {
            return task.getMagnet();
        }

        String getDownloadPath() {
            // The folder is resolved through the task with this downloader's context;
            // startDownloadTask requires that it already exists.
            return task.getBtDownloadPath(mContext);
        }
    }

    static {
        // Loaded once, when the class is first initialised, before any native method can run.
        System.loadLibrary("FileDownloader");
    }
    private native int Create();

    private native int Release();

    /**
     * Used both to download a new magnet and to upload a stored one from the given folder.
     */
    private native int Start(String MagnetStr, String LocalPath);

    private native int Stop(String MagnetStr);

    private native int StopAll();

    private native int Pause(String MagnetStr);

    private native int PauseAll();

    /**
     * resume() treats a return value of 0 as the engine still holding the magnet.
     */
    private native int Resume(String MagnetStr);

    private native int ResumeAll();

    private native String GetError();

    /**
     * A reading of 100 is treated as complete by checkDownloadTaskProgress.
     */
    private native float GetProgress(String MagnetStr);

    private native int GetUploadRate(String MagnetStr);

    private native int GetDownloadRate(String MagnetStr);

    private native int GetTorrentCount();

    private native int SetStringProp(String PropName, String Value);

    private native int SetIntProp(String PropName, int Value);

    private native int SetDoubleProp(String PropName, double Value);

    private native String GetStringProp(String PropName);

    private native double GetDoubleProp(String PropName);

    private native int GetIntProp(String PropName);


}

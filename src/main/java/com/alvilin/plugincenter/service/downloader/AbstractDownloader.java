/*
 * Declares the downloader's life: create it, start tasks singly or as a list with a callback,
 * pause, resume or remove them one by one or all together, read a task's progress, then release
 * it. Every method may throw any Throwable, so callers must catch broadly.
 */
package com.alvilin.plugincenter.service.downloader;

import java.util.List;

/**
 * A downloader that the download service drives: created once, then given tasks that report to
 * their callbacks.
 */
public abstract class AbstractDownloader {

    public abstract void create() throws Throwable;

    public abstract boolean isAvailable() throws Throwable;

    public abstract boolean start(List<? extends DownloadTask> tasks, DownloadCallback callback)
            throws Throwable;

    public abstract boolean start(DownloadTask task, DownloadCallback callback) throws Throwable;

    public abstract void pause(DownloadTask task) throws Throwable;

    public abstract void pauseAll() throws Throwable;

    public abstract void resume(DownloadTask task) throws Throwable;

    public abstract void resumeAll() throws Throwable;

    public abstract void remove(DownloadTask task) throws Throwable;

    public abstract void removeAll() throws Throwable;

    public abstract void release() throws Throwable;

    public abstract long getProgress(DownloadTask task) throws Throwable;
}

/*
 * Receives each finished download by task name, with an error code on failure.
 */
package com.alvilin.plugincenter.service.downloader;

/**
 * Told of a task's end, by the task's name.
 */
public interface DownloadCallback {

    void onDownloadSuccess(String name);

    void onDownloadFailed(String name, int errorCode);
}

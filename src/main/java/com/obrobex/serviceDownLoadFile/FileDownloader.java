/*
 * Downloads one URL into a file by splitting it into byte ranges that are fetched in parallel. The
 * constructor makes a first request only to learn the length and to create the target folder.
 * download then sizes the file to that length, starts one thread per range and waits for all of
 * them. Each thread writes its range at its own offset and reports bytes through the synchronized
 * append, so the listener sees one running total across all threads. A thread's failure is kept in
 * the thread and rethrown by download after joining.
 */
package com.obrobex.serviceDownLoadFile;

import android.content.Context;

import com.obrobex.news.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @desc : 多线程下载文件，每个线程用Range请求下载文件的一段
 **/
public class FileDownloader {
    private String downloadUrl;
    private File saveFile;
    private int fileSize;
    private int threadNum;
    /* 已下载的长度 */
    private int downloadSize = 0;

    /**
     * 连接服务器获取文件长度
     */
    public FileDownloader(Context context, String downloadUrl, File saveDir, String fileName, int threadNum)
            throws Exception {
        this.downloadUrl = downloadUrl;
        this.threadNum = threadNum;
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
        conn.setConnectTimeout(10 * 1000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + ": " + downloadUrl);
            }
            // getContentLength is -1 when the server sends no length, so a download of unknown
            // size stops here.
            fileSize = conn.getContentLength();
            if (fileSize <= 0) {
                throw new IOException("Unknown file size: " + downloadUrl);
            }
        } finally {
            // The probe connection is closed on both paths; each thread opens its own.
            conn.disconnect();
        }
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        saveFile = new File(saveDir, fileName);
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * 下载文件，listener得到已下载的总长度
     */
    public void download(DownloadProgressListener listener) throws Exception {
        RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
        // Sizing the file up front lets each thread seek to its offset and write independently of
        // the others.
        file.setLength(fileSize);
        file.close();
        // Ceiling division: fileSize 10 and threadNum 3 give block 4, so the ranges are 0-3, 4-7
        // and 8-9.
        int block = (fileSize + threadNum - 1) / threadNum;
        DownloadThread[] threads = new DownloadThread[threadNum];
        for (int i = 0; i < threadNum; i++) {
            // With more threads than bytes the later ranges come out empty; fileSize 2 and
            // threadNum 3 give block 1 and a third range of 2 to 1, whose thread returns at once.
            threads[i] = new DownloadThread(i * block, Math.min(fileSize, (i + 1) * block) - 1, listener);
            threads[i].start();
        }
        // Threads are joined in order, and the first stored error in that order is thrown; the
        // threads after it are not joined then.
        for (DownloadThread thread : threads) {
            thread.join();
            if (thread.error != null) {
                throw thread.error;
            }
        }
    }

    /**
     * Synchronized, so concurrent threads add to one total and the listener receives each new
     * total in turn.
     */
    private synchronized void append(int size, DownloadProgressListener listener) {
        downloadSize += size;
        listener.onDownloadSize(downloadSize);
    }

    private class DownloadThread extends Thread {
        private int startPos;
        private int endPos;
        private DownloadProgressListener listener;
        private Exception error;

        DownloadThread(int startPos, int endPos, DownloadProgressListener listener) {
            this.startPos = startPos;
            this.endPos = endPos;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (startPos > endPos) {
                return;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                // Only 206 Partial Content is accepted; a server that ignores Range and answers
                // 200 makes this thread fail.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + conn.getResponseCode() + ": " + downloadUrl);
                }
                InputStream in = conn.getInputStream();
                RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
                file.seek(startPos);
                byte[] buffer = new byte[1024];
                int len;
                // 离开页面或出错时停止下载
                while (!MainActivity.isStopDownLoadThread && (len = in.read(buffer)) != -1) {
                    file.write(buffer, 0, len);
                    append(len, listener);
                }
                file.close();
                in.close();
            } catch (Exception e) {
                // Recorded instead of thrown, because an exception escaping run would never reach
                // download.
                error = e;
            }
        }
    }
}

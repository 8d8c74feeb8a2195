/*
 * Downloads attachment 1001 through FileDownloader using several threads, then compares the saved
 * file with the served bytes. A second test checks that raising MainActivity.isStopDownLoadThread
 * stops a download before any progress is reported. The flag is static and shared by all
 * downloads, so each test sets it before downloading.
 */
package com.obrobex.serviceDownLoadFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obrobex.news.AppTestSupport;
import com.obrobex.news.MainActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileDownloaderTest extends AppTestSupport {

    private String url(String mode, String afiid) {
        return "http://" + address() + "/mobile/Download.ashx?uploadmode=" + mode + "&afiid=" + afiid;
    }

    @Test
    public void threadsFetchTheirSharesIntoOneWholeFile() throws Exception {
        // The flag may still be true from another test, such as stopFlagEndsTheDownload.
        MainActivity.isStopDownLoadThread = false;
        File dir = temp.newFolder("files");
        FileDownloader loader = new FileDownloader(app, url("http", "1001"), dir, "a.txt", 3);
        byte[] served = Files.readAllBytes(new File(data, "attachments/1001").toPath());
        // The size is already known after construction, before download runs.
        assertEquals(served.length, loader.getFileSize());
        List<Integer> sizes = new ArrayList<>();
        loader.download(sizes::add);
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "a.txt").toPath()));
        // The last progress report must equal the whole length.
        assertEquals(served.length, (int) sizes.get(sizes.size() - 1));
    }

    @Test
    public void stopFlagEndsTheDownload() throws Exception {
        FileDownloader loader = new FileDownloader(app, url("http", "1001"), temp.newFolder("files"), "a.txt", 2);
        MainActivity.isStopDownLoadThread = true;
        List<Integer> sizes = new ArrayList<>();
        loader.download(sizes::add);
        // With the flag raised before download, no progress callback is made at all.
        assertEquals(0, sizes.size());
    }
}

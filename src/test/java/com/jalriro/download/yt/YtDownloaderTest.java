/*
 * Downloads a file from the local test site with YtDownloader in 10000-byte chunks and compares
 * the result with one plain fetch of the same url. It then checks that a server ignoring range
 * requests makes the download fail on its first chunk.
 */
package com.jalriro.download.yt;

import static org.junit.Assert.*;

import com.jalriro.tikcap.TestHost;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class YtDownloaderTest {
    @Test
    public void downloadsInRangeChunks() throws Exception {
        File dir = Files.createTempDirectory("yt").toFile();
        String url = TestHost.liveSite().url("/media/video.mp4");
        File out = new File(dir, "video.mp4");
        YtDownloader downloader = new YtDownloader(url, null, dir + "/video", out.getPath(), 10000);
        downloader.download();
        byte[] whole = new URL(url).openStream().readAllBytes();
        assertArrayEquals(whole, Files.readAllBytes(out.toPath()));
        // The chunk count rounds up: a 25000-byte file would give (25000 + 9999) / 10000 = 3
        // chunks.
        assertEquals((whole.length + 9999) / 10000, downloader.getTotal());
        assertEquals(downloader.getTotal(), downloader.getDownloaded());
        // a server without ranges answers every chunk in full
        String plain = TestHost.liveSite().url("/files/video.mp4");
        // This path answers every chunk with the full body, so the check on chunk 0 throws.
        IOException e = assertThrows(IOException.class, () -> new YtDownloader(plain, null, dir + "/plain", dir + "/plain.mp4", 10000).download());
        assertTrue(e.getMessage().startsWith("chunk 0 has"));
    }
}

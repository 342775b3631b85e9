/*
 * Tests LiveResolver on an inline page and on a local HttpServer that fails two requests in every
 * three.
 */
package live;

import static org.junit.Assert.*;

import com.jalriro.tikcap.dto.LiveMetaDto;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveResolverTest {

    @Test
    public void streamsSortedByVideoSize() {
        // Five URLs go in, a_1080p twice: the repeat is dropped, leaving four, and x.m3u8, which
        // names no resolution, comes last as null.
        LiveMetaDto m = LiveResolver.parse("Bigo", "https://bigo.tv/a", "<meta property=\"og:title\" content=\"A &amp; B\">"
                + "\"http://h/x.m3u8?t=1\" http://h/a_1080p.flv 'http://h/b_1280x720.m3u8' http://h/c_360p.flv http://h/a_1080p.flv");
        assertEquals("A & B", m.nickname);
        assertTrue(m.online);
        assertEquals("[360p, 1080p, 1280x720, null]", m.streamList.stream().map(s -> s.resolution).toList().toString());
        assertFalse(LiveResolver.parse("Bigo", "https://bigo.tv/a", "").online);
    }

    @Test
    public void retriesThenNull() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Every third hit answers 200 and the rest 500. With 2 the first call tries hits 1, 2
            // and 3 and succeeds on 3; with 1 the second tries 4 and 5 and gives null. That makes
            // five hits in all, so the number counts retries after the first try.
            x.sendResponseHeaders(hits.incrementAndGet() % 3 == 0 ? 200 : 500, -1);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/twitch/dan";
        try {
            assertEquals("dan", LiveResolver.resolveLive(null, null, url, 2).authorId);
            assertNull(LiveResolver.resolveLive(null, null, url, 1));
            assertEquals(5, hits.get());
        } finally {
            server.stop(0);
        }
    }
}

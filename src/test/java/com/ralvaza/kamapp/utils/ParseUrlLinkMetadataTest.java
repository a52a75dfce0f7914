/*
 * Runs ParseUrlLinkMetadata against a page served by a local JDK HttpServer and checks the title,
 * description, host and absolute image URL it passes to its callback. It then calls the static
 * parse directly on two bare pages to cover the fallback to the title element and the null result.
 */
package com.ralvaza.kamapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.ralvaza.kamapp.models.ParsedUrlData;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParseUrlLinkMetadataTest {

    @Test
    public void linkPreviewIsReadFromThePage() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The og:title holds an entity to be decoded, the og:image path is relative, its
        // attributes use single quotes, and the title element must lose to og:title.
        byte[] page = ("<html><head><meta property=\"og:title\" content=\"Kam &amp; App\">"
                + "<meta property='og:image' content='/img/cover.png'><meta name=\"description\" content=\"About us\">"
                + "<title>ignored</title></head></html>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/post/1";
            AtomicReference<ParsedUrlData> result = new AtomicReference<>();
            // The task runs on the thread pool while the callback arrives through the main looper,
            // so the loop idles it for up to 10 s; no result leaves data null and the assertions
            // fail.
            new ParseUrlLinkMetadata(link, result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            long end = System.currentTimeMillis() + 10000;
            while (result.get() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ParsedUrlData data = result.get();
            assertEquals("Kam & App", data.title);
            assertEquals("About us", data.desc);
            assertEquals("127.0.0.1", data.host);
            // The relative image path is joined to the scheme, host and port of the page's link.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/img/cover.png", data.imageUrl);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void titleElementIsTheFallbackAndAnEmptyPageGivesNull() throws Exception {
        URL url = new URL("https://example.org/a");
        // The uppercase tag and the spaces and newline around its text must still give the trimmed
        // title.
        ParsedUrlData data = ParseUrlLinkMetadata.parse("<TITLE>\n Plain page </TITLE>", url);
        assertEquals("Plain page", data.title);
        assertNull(data.desc);
        assertNull(data.imageUrl);
        // With no title and no meta tags, parse returns null rather than an empty result.
        assertNull(ParseUrlLinkMetadata.parse("<html><body>nothing</body></html>", url));
    }
}

/*
 * Builds the page address, opens an HTTP connection and accepts only a 2xx reply. It reads at most
 * about MAX_BYTES of the body as UTF-8, then pulls the preview fields with regular expressions in
 * parse. The result goes to the listener in onPostExecute. Each task fetches one URL, given at
 * construction.
 */
package com.ralvaza.kamapp.utils;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.ralvaza.kamapp.models.ParsedUrlData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a link's page and reads its preview: title (og:title, else the title element),
 * description (og:description, else the description meta), image (og:image, made absolute),
 * site name and host. The listener always hears once, on the main thread: with null when the page
 * can't be read or tells nothing of these.
 */
public class ParseUrlLinkMetadata extends AsyncTask<Void, Void, ParsedUrlData> {

    /**
     * The loop checks the size before each 8192-byte read, so the body can reach MAX_BYTES - 1 +
     * 8192 = 532479 bytes at most.
     */
    private static final int MAX_BYTES = 512 * 1024;

    private final String url;
    private final OnFinishParse listener;

    public interface OnFinishParse {
        void onReturnParsed(ParsedUrlData parsedUrlData);
    }

    public ParseUrlLinkMetadata(String url, OnFinishParse listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected ParsedUrlData doInBackground(Void... voids) {
        try {
            String pageUrl = url.matches("(?i)^https?://.*") ? url : "http://" + url;
            HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            // Integer division groups the status codes: 200–299 gives 2, while 304 gives 3 and
            // yields null.
            if (connection.getResponseCode() / 100 != 2) return null;
            String html = read(connection.getInputStream());
            // getURL returns the address after any redirects HttpURLConnection followed, so
            // relative links resolve against the final page.
            return parse(html, connection.getURL());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ParsedUrlData parsedUrlData) {
        if (listener != null) listener.onReturnParsed(parsedUrlData);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while (out.size() < MAX_BYTES && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded as UTF-8 whatever charset the page declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * pageUrl is the address the page came from (after redirects); relative image paths resolve
     * against it.
     */
    static ParsedUrlData parse(String html, URL pageUrl) {
        ParsedUrlData data = new ParsedUrlData();
        data.url = pageUrl.toString();
        data.host = pageUrl.getHost();
        data.title = first(meta(html, "og:title"), element(html, "title"));
        data.desc = first(meta(html, "og:description"), meta(html, "description"));
        data.siteName = meta(html, "og:site_name");
        String image = meta(html, "og:image");
        if (image != null) {
            try {
                data.imageUrl = new URL(pageUrl, image).toString();
            } catch (IOException e) {
                data.imageUrl = null;
            }
        }
        // A site name alone is not enough for a preview.
        if (data.title == null && data.desc == null && data.imageUrl == null) return null;
        return data;
    }

    private static String meta(String html, String name) {
        // Tags are scanned in document order. The key and content attributes are searched for
        // separately, so their order inside the tag does not matter. A matching tag with no
        // content attribute is skipped in favour of the next one.
        Matcher tags = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        Pattern key = Pattern.compile("(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(name) + "[\"']", Pattern.CASE_INSENSITIVE);
        Pattern content = Pattern.compile("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
        while (tags.find()) {
            String tag = tags.group();
            if (!key.matcher(tag).find()) continue;
            Matcher m = content.matcher(tag);
            // Group 2 holds a double-quoted value and group 3 a single-quoted one.
            if (m.find()) return clean(m.group(2) != null ? m.group(2) : m.group(3));
        }
        return null;
    }

    private static String element(String html, String name) {
        // The lazy match with DOTALL takes the first element, even when it spans several lines.
        Matcher m = Pattern.compile("<" + name + "[^>]*>(.*?)</" + name + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return m.find() ? clean(m.group(1)) : null;
    }

    private static String clean(String text) {
        // fromHtml drops tags and decodes entities, so "A &amp; B" becomes "A & B". Blank text
        // becomes null so that first falls through to the fallback.
        String s = Html.fromHtml(text).toString().trim();
        return TextUtils.isEmpty(s) ? null : s;
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }
}

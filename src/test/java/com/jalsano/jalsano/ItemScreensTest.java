/*
 * Checks that each item-detail screen opens from the screen that leads to it and shows the stub
 * backend's content. Each test builds the calling activity with Robolectric and fires the click,
 * link or notification intent. It then takes the intent that activity started and builds the
 * target screen from it with TestSupport.open. Last, it reads the views' text or the next intent
 * the target starts. The PDF test also runs its own one-shot local HTTP server to check what
 * happens when a download breaks off partway.
 */
package com.jalsano.jalsano;

import static com.jalsano.jalsano.TestSupport.open;
import static com.jalsano.jalsano.TestSupport.started;
import static com.jalsano.jalsano.TestSupport.startedOf;
import static com.jalsano.jalsano.TestSupport.text;
import static com.jalsano.jalsano.TestSupport.waitForRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each item screen opened from its caller, on the stub backend's data. */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

    @Before
    public void setUp() {
        // Every test starts from TestSupport.freshBackend(), so rows and stored posts seen here do
        // not depend on what earlier tests did.
        TestSupport.freshBackend();
    }

    @Test
    public void newsItemOpensFromListAndFromNotification() {
        Activity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = news.findViewById(R.id.newsList);
        // waitForRow idles until a row whose "_id" is "n1" is present and returns its position, so
        // the click does not depend on a fixed row order.
        int pos = waitForRow(list, "_id", "n1");
        list.performItemClick(null, pos, pos);
        // started(news) is the intent the list click launched; open builds the detail activity
        // from it so its views can be read.
        assertNewsN1(open(ShowNewsActivity.class, started(news)));

        // The extras mirror a notification's payload: "lnk" names the item and "type" its kind.
        // HomeActivity has to forward this to ShowNewsActivity on start, and startedOf picks that
        // forwarded intent out of what home started.
        Intent fromNotif = new Intent().putExtra("lnk", "news//n1").putExtra("type", "news");
        Activity home = Robolectric.buildActivity(HomeActivity.class, fromNotif).setup().get();
        Intent shown = startedOf(home, ShowNewsActivity.class);
        // Both entry points must show the same content, so one helper holds the assertions for
        // item n1.
        assertNewsN1(open(ShowNewsActivity.class, shown));
    }

    @Test
    public void eventOpensFromAgenda() throws Exception {
        Activity agenda = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        ListView list = agenda.findViewById(R.id.eventsList);
        int pos = waitForRow(list, "_id", "e1");
        // The row's JSON is captured before the click so the expected date line is built from its
        // own "date" and "ends" values instead of hard-coded dates.
        JSONObject e1 = (JSONObject) list.getAdapter().getItem(pos);
        list.performItemClick(null, pos, pos);

        Activity event = open(ShowCalendarActivity.class, started(agenda));
        assertEquals("Concert de Noël à la cathédrale", text(event, R.id.newsTitle));
        assertEquals("Culture", text(event, R.id.newsCategory));
        // The date view joins start and end with " - ", for example "18/12/26 - 18/12/26".
        assertEquals(e1.getString("date") + " - " + e1.getString("ends"), text(event, R.id.newsDate));
        assertEquals("Le chœur de la ville chante Noël, entrée libre à 20h30.", text(event, R.id.newsDesc));
    }

    @Test
    public void rssItemOpensFromFeedAndLinksToBrowser() {
        Intent feed = new Intent().putExtra("url", "https://www.city-portal.example/feeds/actualites.xml")
                .putExtra("title", "Fil d'actualités");
        Activity rss = Robolectric.buildActivity(RSSActivity.class, feed).setup().get();
        ListView list = rss.findViewById(R.id.rsslist);
        // The feed parses asynchronously; the click below only makes sense once all four items are
        // in the adapter.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        // Sorted oldest day first: the newest item is the last row
        list.performItemClick(null, 3, 3);

        Activity item = open(RSSItemPreviewActivity.class, started(rss));
        assertEquals("Nouvelle ligne de bus TEOR", text(item, R.id.rssItemTitle));
        assertEquals("16/12/2026", text(item, R.id.rssItemDate));
        assertEquals("La ligne T5 desservira le quartier Flaubert dès janvier.", text(item, R.id.rssItemDesc));
        // Tapping the link must start a plain ACTION_VIEW on the item's link, which a browser then
        // handles.
        item.findViewById(R.id.rssItemLink).performClick();
        Intent browser = started(item);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.city-portal.example/pages/travaux.html", browser.getDataString());
    }

    @Test
    public void pdfFromBlockAndFromWebLinkIsDownloadedAndHandedToViewer() throws Exception {
        // A category block of type "pdf" routes its tap to PDFActivity with the block's link and
        // title.
        JSONObject block = new JSONObject().put("title", "Guide pratique").put("type", "pdf")
                .put("img", "https://www.city-portal.example/img/orange.png")
                .put("link", "https://www.city-portal.example/docs/guide.pdf");
        Intent cat = new Intent().putExtra("title", "Ma ville").putExtra("blocks", new JSONArray().put(block).toString());
        Activity category = Robolectric.buildActivity(CategoryActivity.class, cat).setup().get();
        ListView list = category.findViewById(R.id.categoryList);
        list.performItemClick(null, 0, 0);

        // PDFActivity downloads the file and then starts an external viewer, which is the intent
        // checked next.
        Activity pdf = open(PDFActivity.class, started(category));
        assertEquals("Guide pratique", text(pdf, R.id.toolbar_title));
        Intent viewer = started(pdf);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Without the read-grant flag, the viewer app could not open a content uri that points
        // into this app's private cache.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = viewer.getData();
        // The uri names the cache file (file_paths.xml: cache "." as "pdf"), which holds the backend's PDF
        assertEquals("content://com.jalsano.jalsano.fileprovider/pdf/guide.pdf", uri.toString());
        // A byte-for-byte comparison with the backend's source file proves the whole body was
        // written, not just its start.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/static/docs/guide.pdf")),
                Files.readAllBytes(new File(pdf.getCacheDir(), "guide.pdf").toPath()));

        // A .pdf link in a web block opens the same screen
        JSONObject page = new JSONObject().put("title", "Infos pratiques").put("link", "https://www.city-portal.example/pages/infos.html");
        Activity web = Robolectric.buildActivity(BlockViewActivity.class,
                new Intent().putExtra("title", "Infos pratiques").putExtra("block", page.toString())).setup().get();
        WebView webView = web.findViewById(R.id.blockView);
        // Robolectric's WebView loads nothing, so the client's override hook is called directly
        // with a PDF link to drive the routing.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.city-portal.example/docs/guide.pdf");
        Activity pdf2 = open(PDFActivity.class, startedOf(web, PDFActivity.class));
        // Downloading the same link again from the web path ends at the same content uri as the
        // block path.
        assertEquals(uri, started(pdf2).getData());

        // A download cut off midway is an error, not a document
        Intent cut = new Intent().putExtra("url", "http://127.0.0.1:" + cutOffServer() + "/docs/coupe.pdf");
        Activity pdf3 = Robolectric.buildActivity(PDFActivity.class, cut).setup().get();
        // On a truncated body the screen must finish itself, start no viewer and show the
        // pdfDownloadError toast.
        assertTrue(TestSupport.idleUntil(pdf3::isFinishing));
        assertNull(shadowOf(pdf3).getNextStartedActivity());
        assertEquals(pdf3.getString(R.string.pdfDownloadError), ShadowToast.getTextOfLatestToast());
    }

    /** A local server whose one answer starts a PDF, then the connection drops; returns its port. */
    private static int cutOffServer() throws IOException {
        // Port 0 lets the system pick a free port, the backlog is one connection, and binding to
        // loopback keeps the server local to the test.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(() -> {
            // The server accepts a single connection. Try-with-resources closes both sockets right
            // after the write, and that close is the mid-download drop.
            try (ServerSocket s = server; Socket c = s.accept()) {
                // The request is read before answering so the client has finished sending before
                // the reply arrives.
                c.getInputStream().read(new byte[4096]);
                // The chunk header announces 0x400 = 1024 bytes, but only the 9-byte "%PDF-1.4\n"
                // follows before the close, so the client sees a body that starts like a PDF and
                // never completes.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the thread cannot keep the test JVM alive if nothing ever connects.
        answer.setDaemon(true);
        answer.start();
        // The socket is already bound, so the port is known before any client connects.
        return server.getLocalPort();
    }

    private static void assertNewsN1(Activity shown) {
        assertEquals("Réouverture de la piscine Transat", text(shown, R.id.newsTitle));
        assertEquals("Vie locale", text(shown, R.id.newsCategory));
        assertEquals("Après six mois de travaux, la piscine Transat rouvre ses portes au public.", text(shown, R.id.newsDesc));
    }

}

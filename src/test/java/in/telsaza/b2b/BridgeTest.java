/*
 * Exercises SathiBridge, the object the WebView exposes to pages as SathiNative, while the page is
 * on the own site: config, toasts, external links, printing, and opening, saving and sharing
 * files, plus WebView downloads. Setup starts the activity and reports a visit to an own-site
 * page, because bridge calls act only there; one test moves elsewhere to show the calls then do
 * nothing. Chooser intents, dialogs, toasts, print jobs and content resolver writes are read back
 * through Robolectric shadows. FileProvider URIs under PROVIDER show where files are staged, in
 * "open/" for viewing and "share/" for sharing.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/** What SathiNative does for the own site. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * FileProvider authority of the app, followed by the folder a file was staged in.
     */
    private static final String PROVIDER = "content://in.telsaza.b2b.fileprovider/";
    private MainActivity activity;
    private SathiBridge sathi;

    @Before
    public void onOwnSite() {
        activity = Host.start(null).get();
        sathi = Host.sathi(activity);
        // Without this visit the bridge would treat the page as foreign and ignore every call.
        Host.visit(activity, "https://shop.example.com/shop/abc");
    }

    /** The intent that the last share sheet or "Open with" chooser offered. */
    private Intent chosen() {
        // Choosers are started from posted work, so the looper is drained before the next started
        // activity is read.
        Host.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT; tests check that inner intent's data
        // and type.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void configToastAndOpenExternalOnlyOnTheOwnSite() throws Exception {
        // config returns a JSON string; on the own site it names the app id, flavour and version
        // code.
        JSONObject config = new JSONObject(sathi.config());
        assertEquals("in.telsaza.b2b", config.getString("appId"));
        assertEquals("b2b", config.getString("flavour"));
        assertEquals(1, config.getInt("versionCode"));
        sathi.toast("Hello");
        sathi.openExternal("https://other.example.org/");
        Host.idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals("https://other.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());

        Host.visit(activity, "https://other.example.org/");
        // Off the own site config is "{}", the toast is not shown (count stays 1) and no activity
        // starts.
        assertEquals("{}", sathi.config());
        sathi.toast("Elsewhere");
        sathi.openExternal("https://other.example.org/");
        Host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void printJobsReachPrintManagerWithTheirNames() throws Exception {
        // A blank job name falls back to "Sathi document", the first name in the job list below.
        sathi.printPage(" ");
        sathi.printHtml("<p>Bill</p>", "https://shop.example.com/", "Bill 7");
        // printHtml renders into an off-screen WebView kept in the private field printing; the
        // test fires its onPageFinished by hand because Robolectric loads nothing.
        Field printing = SathiBridge.class.getDeclaredField("printing");
        printing.setAccessible(true);
        WebView offScreen = (WebView) printing.get(sathi);
        shadowOf(offScreen).getWebViewClient().onPageFinished(offScreen, "https://shop.example.com/");
        // Finished twice, yet "Bill 7" appears once in the job list, so a second finish prints
        // nothing more.
        shadowOf(offScreen).getWebViewClient().onPageFinished(offScreen, "https://shop.example.com/");
        sathi.openFile("a.pdf", "application/pdf", "JVBERg==");
        // For a PDF, item 0 of the file dialog is Print.
        shadowOf(dialog()).clickOnItem(0);
        ShadowPrintManager printer = Shadow.extract(activity.getSystemService(PrintManager.class));
        // Job names arrive in call order.
        assertEquals(Arrays.asList("Sathi document", "Bill 7", "a.pdf"), printer.jobs);
    }

    @Test
    public void openFileOffersWhatSuitsTheType() {
        // HTML can be printed but gets no viewer entry.
        sathi.openFile("a.html", "text/html", "PHA+");
        assertArrayEquals(new String[]{"Print", "Share", "Save to Downloads"}, shadowOf(dialog()).getItems());
        sathi.openFile("a.pdf", "application/pdf", "JVBERg==");
        assertArrayEquals(new String[]{"Print", "Share", "Open in PDF viewer", "Save to Downloads"},
                shadowOf(dialog()).getItems());
        // Item 2 of the PDF list opens a chooser for a VIEW intent on the staged copy in "open/",
        // with the PDF type.
        shadowOf(dialog()).clickOnItem(2);
        Intent view = chosen();
        assertEquals(Uri.parse(PROVIDER + "open/a.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        // Registers where a Downloads insert writes, so that the save picked later has a stream to
        // write into.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/downloads/1"), new ByteArrayOutputStream());
        // With no type given, the image gets a plain Open entry and no Print.
        sathi.openFile("a.png", null, "iVBO");
        assertArrayEquals(new String[]{"Share", "Open", "Save to Downloads"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Uri.parse(PROVIDER + "open/a.png"), chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Item 2 is Save to Downloads, which ends in a dialog titled "Saved in Downloads".
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Saved in Downloads", shadowOf(dialog()).getTitle());
    }

    @Test
    public void saveFileWritesIntoDownloadsThenOffersOpenShareOk() {
        ContentResolver resolver = activity.getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri saved = Uri.parse("content://media/external/downloads/1");
        shadowOf(resolver).registerOutputStream(saved, written);
        // The body "aGk=" decodes to "hi"; the slash in the name becomes an underscore, giving
        // "bills_7.txt" in the Download folder.
        sathi.saveFile("bills/7.txt", "text/plain", "aGk=");
        assertEquals("hi", written.toString());
        ContentValues row = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("bills_7.txt", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("Open", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Share", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Open sends the MediaStore URI of the saved row through a chooser.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(saved, chosen().getData());

        // Data that is not valid base64 ends in a toast rather than an exception.
        sathi.saveFile("x.txt", "text/plain", "not base64!");
        Host.idle();
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsFileProviderUrisToTheShareSheet() {
        // One file: ACTION_SEND with that file's type, its "share/" URI as the stream and a read
        // grant for the receiving app.
        sathi.share("{\"title\": \"Bill\", \"files\": [{\"name\": \"a.pdf\", \"type\": \"application/pdf\", \"data\": \"JVBERg==\"}]}");
        Intent one = chosen();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("application/pdf", one.getType());
        assertEquals(Uri.parse(PROVIDER + "share/a.pdf"), one.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        sathi.share("{\"files\": [{\"name\": \"a.pdf\", \"type\": \"application/pdf\", \"data\": \"JVBERg==\"},"
                + " {\"name\": \"b.png\", \"type\": \"image/png\", \"data\": \"iVBO\"}]}");
        Intent several = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("*/*", several.getType());
        assertEquals(2, several.getClipData().getItemCount());

        // Text only: a plain text share with no stream.
        sathi.share("{\"text\": \"See this\"}");
        Intent none = chosen();
        assertEquals("text/plain", none.getType());
        assertEquals("See this", none.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(none.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void webViewDownloadsGoToDownloadManagerThePageOrOutside() {
        // The own site's cookie is set first so the download request can be seen carrying it.
        CookieManager.getInstance().setCookie("https://shop.example.com/", "sid=42");
        DownloadListener downloads = shadowOf(Host.web(activity)).getDownloadListener();
        downloads.onDownloadStart("https://shop.example.com/bill.pdf", "Agent/1",
                "attachment; filename=bill.pdf", "application/pdf", 10);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        // DownloadManager gets the cookie first, then the WebView's user agent.
        assertEquals("[Pair{Cookie sid=42}, Pair{User-Agent Agent/1}]",
                shadowOf(manager.getRequest(0)).getRequestHeaders().toString());

        // A blob: URL goes back to the page instead: script builds an anchor with the URL escaped
        // as a JSON string and clicks it with a download attribute.
        downloads.onDownloadStart("blob:https://shop.example.com/9", "Agent/1", "", "application/pdf", 10);
        assertTrue(shadowOf(Host.web(activity)).getLastEvaluatedJavascript()
                .contains("a.href=\"blob:https:\\/\\/shop.example.com\\/9\";a.download='';a.click()"));

        // A scheme other than http, https or blob opens outside the app as a VIEW intent.
        downloads.onDownloadStart("ftp://shop.example.com/bill.pdf", "Agent/1", "", "application/pdf", 10);
        Host.idle();
        assertEquals("ftp://shop.example.com/bill.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

/*
 * Lets the page's JavaScript reach native Android features: theme colours, toasts, printing,
 * opening, sharing and saving files, plus WebView downloads. Methods that act for the page first
 * check the activity's onOwnSite flag through allowed(), and hand UI work to the main thread
 * through onUi. File payloads arrive as base64, are decoded on the calling thread and are written
 * to the "open" or "share" cache folders. They then reach other apps as FileProvider content URIs
 * through the print service, ACTION_VIEW or the share sheet. Saves go to Downloads through
 * MediaStore on Android 10 and later, or to the app's own external Downloads folder before that.
 */
package in.telsaza.b2b;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native surface exposed to the page.
 *
 * Every method runs on a WebView background thread (JavascriptInterface
 * contract); anything that touches the UI hops to the main thread first.
 * The methods re-check onOwnSite: this object is injected into the whole
 * WebView, so it must never start doing something just because a page on
 * some other domain asked it to.
 */
public class SathiBridge {

    /**
     * Supplies the onOwnSite flag and the app JSON read by config, and is the Context for every
     * dialog, system service and cache or storage folder used here.
     */
    private final MainActivity activity;
    /**
     * printPage prints this view, openFile uses its current URL as the base for printing HTML, and
     * download runs a script in it for blob: and data: links.
     */
    private final WebView web;
    // The WebView kept alive while an HTML document prints.
    private WebView printing;

    SathiBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * The flag is read on each call rather than stored, so a change to onOwnSite takes effect on
     * the next bridge call.
     */
    private boolean allowed() {
        return activity.onOwnSite;
    }

    /**
     * Posts r to the main thread; toasts, dialogs, print jobs and new WebViews all go through
     * here.
     */
    private void onUi(Runnable r) {
        activity.runOnUiThread(r);
    }

    /**
     * Callable from any thread because the Toast is posted. Helpers that already run on the main
     * thread, such as saveBytes, call Toast.makeText directly.
     */
    private void toastNow(final String text) {
        onUi(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    // ===== Config + small helpers =====

    @JavascriptInterface
    public String config() {
        // A page off the own site gets an empty JSON object rather than an exception, so its
        // parsing code still works.
        if (!allowed()) return "{}";
        JSONObject o = new JSONObject();
        // JSONObject.put declares a checked exception. If one is thrown, the keys added before it
        // are still returned.
        try {
            o.put("appId", activity.getPackageName());
            // Keys missing from the app JSON fall back to an empty string, 0 or false instead of
            // failing.
            o.put("flavour", activity.app.optString("flavour", ""));
            o.put("versionName", activity.app.optString("versionName", ""));
            o.put("versionCode", activity.app.optInt("versionCode", 0));
            o.put("marketApp", activity.app.optBoolean("marketApp", false));
            o.put("lockRoute", activity.app.optString("lockRoute", ""));
            o.put("whiteLabel", activity.app.optBoolean("whiteLabel", false));
            // These two values are constants, not read from the app JSON.
            o.put("shell", "capacitor");
            o.put("platform", "android");
        } catch (Exception ignored) { }
        return o.toString();
    }

    @JavascriptInterface
    public void toast(String text) {
        if (allowed()) toastNow(text == null ? "" : text);
    }

    @JavascriptInterface
    public void retry() {
        activity.retry();
    }

    @JavascriptInterface
    public void openExternal(String url) {
        // A null URL is ignored; the opening itself is delegated to the activity.
        if (allowed() && url != null) activity.openExternal(url);
    }

    /** Status + nav bar from the page's theme-color — call when it changes. */
    @JavascriptInterface
    public void setTheme(String color, String barColor) {
        if (!allowed()) return;
        // MainActivity.colour is given "" for a null colour; white is passed as its default for
        // the status bar.
        int status = MainActivity.colour(color == null ? "" : color, Color.WHITE);
        // The nav bar uses barColor when it is non-empty, otherwise color, with the status colour
        // passed as default. Example: setTheme("#123456", "") gives both bars the colour parsed
        // from "#123456".
        int nav = MainActivity.colour(barColor == null || barColor.isEmpty() ? color : barColor, status);
        activity.applyTheme(status, nav);
    }

    // ===== Printing =====

    /** Print whatever document the WebView is currently showing. */
    @JavascriptInterface
    public void printPage(String jobName) {
        if (!allowed()) return;
        onUi(() -> {
            // Runs on the main thread because it drives the WebView and opens the system print UI.
            PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            String name = jobName(jobName);
            pm.print(name, web.createPrintDocumentAdapter(name), new PrintAttributes.Builder().build());
        });
    }

    /** Print an HTML string without showing it on the page. */
    @JavascriptInterface
    public void printHtml(String html, String baseUrl, String jobName) {
        // A null html is ignored, and the job name is normalised before the work is posted.
        if (!allowed() || html == null) return;
        onUi(() -> printHtmlNow(html, baseUrl, jobName(jobName)));
    }

    private void printHtmlNow(String html, String baseUrl, String jobName) {
        // This WebView is created off-screen and never added to a layout. JavaScript is off, so
        // the HTML is printed as static markup.
        WebView off = new WebView(activity);
        off.getSettings().setJavaScriptEnabled(false);
        off.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once for one load, so done lets only the first
            // call start a print job.
            private boolean done = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (done) return;
                done = true;
                PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                pm.print(jobName, view.createPrintDocumentAdapter(jobName),
                        new PrintAttributes.Builder().build());
            }
        });
        // Assigned before loading starts; a later printHtmlNow replaces the earlier reference.
        printing = off;
        // baseUrl resolves relative image and stylesheet links inside the HTML string.
        off.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    private void printPdf(File pdf, String jobName) {
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        pm.print(jobName(jobName), new PdfAdapter(pdf, jobName(jobName)),
                new PrintAttributes.Builder().build());
    }

    /**
     * Example: null or "   " becomes "Sathi document", and " Invoice 12 " becomes "Invoice 12".
     */
    private static String jobName(String n) {
        String s = (n == null) ? "" : n.trim();
        return s.isEmpty() ? "Sathi document" : s;
    }

    /** Feeds a PDF file to the system print service. */
    private static class PdfAdapter extends PrintDocumentAdapter {
        private final File file;
        private final String name;

        PdfAdapter(File file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs,
                             CancellationSignal cancel, LayoutResultCallback cb, Bundle meta) {
            // A ready-made PDF does not change with page size, so layout finishes at once. The
            // page count stays unknown, and true reports the content as changed.
            if (cancel.isCanceled()) cb.onLayoutCancelled();
            else cb.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                            CancellationSignal cancel, WriteResultCallback cb) {
            // The whole file is copied whatever pages were asked for, which is why ALL_PAGES is
            // reported. Both streams are closed by try-with-resources.
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Cancellation is checked once per 16 KB chunk, so a cancel stops the copy
                    // before the next write.
                    if (cancel.isCanceled()) { cb.onWriteCancelled(); return; }
                    out.write(buf, 0, n);
                }
                cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                // Any failure, including a missing file, goes to the print service with the
                // exception's message.
                cb.onWriteFailed(e.getMessage());
            }
        }
    }

    // ===== Files + sharing =====

    private File cacheFile(String dir, String name, byte[] bytes) throws Exception {
        // Files go into a named subfolder of the app cache, which contentUri later turns into
        // content URIs.
        File d = new File(activity.getCacheDir(), dir);
        // exists() is checked first because mkdirs() also returns false for a folder that already
        // exists.
        if (!d.exists() && !d.mkdirs()) throw new Exception("no cache folder");
        // A file with the same cleaned name is overwritten. For example, two share items both
        // named "a.pdf" end up as one file with two identical paths.
        File f = new File(d, safeName(name));
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private static String safeName(String n) {
        // Backslash, slash, colon, *, ?, double quote, <, >, | and control characters become "_",
        // then the result is trimmed. Example: "Bill 3/4?.pdf" becomes "Bill 3_4_.pdf", and null
        // or blank becomes "document".
        String s = (n == null) ? "" : n.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return s.isEmpty() ? "document" : s;
    }

    private Uri contentUri(File f) {
        // getUriForFile throws if the file lies outside the paths configured for the provider with
        // this authority.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
    }

    private static void clear(File dir) {
        // listFiles returns null when the folder does not exist yet. Only direct children are
        // deleted, and failed deletes are ignored.
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) k.delete();
    }

    /** Open OUTSIDE: gives the user a real document (viewer/printer) with a close button. */
    @JavascriptInterface
    public void openFile(String name, String mime, String base64) {
        if (!allowed() || base64 == null) return;
        final byte[] bytes;
        final File f;
        // A null or empty MIME type falls back to a generic binary type.
        final String type = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
            // Clearing before writing keeps one file at a time in the "open" folder. This runs on
            // the bridge thread, before any dialog appears.
            clear(new File(activity.getCacheDir(), "open"));
            f = cacheFile("open", name, bytes);
        } catch (Exception e) {
            toastNow("Could not open the file");
            return;
        }
        // These are substring matches: "application/pdf" sets pdf and "text/html" sets html.
        final boolean pdf = type.contains("pdf");
        final boolean html = type.contains("html");
        // labels and actions are filled in step, so the index setItems returns picks the matching
        // Runnable. Example for a PDF: Print, Share, Open in PDF viewer, Save to Downloads; which
        // = 2 opens the viewer.
        onUi(() -> {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            if (pdf) {
                labels.add("Print");
                actions.add(() -> printPdf(f, name));
            } else if (html) {
                labels.add("Print");
                // The bytes are decoded again as UTF-8 text. The page's current URL is the base,
                // so relative links in the document resolve against the site.
                actions.add(() -> printHtmlNow(new String(bytes, StandardCharsets.UTF_8), web.getUrl(),
                        jobName(name)));
            }
            labels.add("Share");
            actions.add(() -> shareFiles(new String[]{f.getAbsolutePath()}, new String[]{type}, name, ""));
            // HTML files get no Open entry. Example for "text/html": Print, Share, Save to
            // Downloads.
            if (!html) {
                labels.add(pdf ? "Open in PDF viewer" : "Open");
                actions.add(() -> view(contentUri(f), type));
            }
            labels.add("Save to Downloads");
            actions.add(() -> saveBytes(name, type, bytes));

            new AlertDialog.Builder(activity)
                    .setTitle(name)
                    .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                    .setNegativeButton("Close", null)
                    .show();
        });
    }

    /** Save into Downloads, then offer open/share. */
    @JavascriptInterface
    public void saveFile(String name, String mime, String base64) {
        if (!allowed() || base64 == null) return;
        final byte[] bytes;
        try {
            // Invalid base64 throws on the bridge thread and ends in a failure toast, before any
            // UI work is posted.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            toastNow("Could not save the file");
            return;
        }
        final String type = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        onUi(() -> saveBytes(name, type, bytes));
    }

    private void saveBytes(String name, String mime, byte[] bytes) {
        String fname = safeName(name);
        Uri uri;
        try {
            // On Android 10 and later the bytes go to the shared Downloads collection through
            // MediaStore. Older versions write into the app-specific external Downloads folder and
            // expose the file through FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = activity.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, fname);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // insert and openOutputStream can both return null. Each case becomes an
                // exception, so the one catch block below shows the failure toast.
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("not saved");
                try (OutputStream out = cr.openOutputStream(uri)) {
                    if (out == null) throw new Exception("not saved");
                    out.write(bytes);
                }
            } else {
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) throw new Exception("no storage");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("no storage");
                File f = new File(dir, fname);
                try (OutputStream out = new FileOutputStream(f)) {
                    out.write(bytes);
                }
                uri = contentUri(f);
            }
        } catch (Exception e) {
            // saveBytes only runs on the main thread, either posted through onUi or from a dialog
            // click, so the Toast is shown directly.
            Toast.makeText(activity, "Could not save " + fname, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Saved in Downloads")
                .setMessage(fname)
                .setPositiveButton("Open", (d, w) -> view(uri, mime))
                .setNeutralButton("Share", (d, w) -> shareUris(new ArrayList<>(
                        Collections.singletonList(uri)), mime, fname, ""))
                .setNegativeButton("OK", null)
                .show();
    }

    private void view(Uri uri, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, mime);
            // NEW_TASK and the read grant travel with the inner intent. The chooser lets the user
            // pick the viewer.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(i, "Open with"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app on this phone can open this file", Toast.LENGTH_LONG).show();
        }
    }

    /** JSON: { title, text, files: [{name,type,data(base64)}] } -> the android share sheet. */
    @JavascriptInterface
    public void share(String json) {
        if (!allowed() || json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            JSONArray files = o.optJSONArray("files");
            String title = o.optString("title", "");
            String text = o.optString("text", "");
            File dir = new File(activity.getCacheDir(), "share");
            // Earlier shared files are removed before the new ones are written.
            clear(dir);
            // With no "files" array, count is 0 and only the title and text are shared, as
            // text/plain.
            int count = (files == null) ? 0 : files.length();
            String[] paths = new String[count];
            String[] types = new String[count];
            for (int i = 0; i < count; i++) {
                // An entry that is not a JSON object throws and cancels the whole share with a
                // toast.
                JSONObject item = files.getJSONObject(i);
                byte[] bytes = Base64.decode(item.optString("data", ""), Base64.DEFAULT);
                File f = cacheFile("share", item.optString("name", "file"), bytes);
                paths[i] = f.getAbsolutePath();
                types[i] = item.optString("type", "application/octet-stream");
            }
            // Plain paths and types are passed, and the content URIs are built on the main thread
            // inside shareFiles.
            onUi(() -> shareFiles(paths, types, title, text));
        } catch (Exception e) {
            toastNow("Could not share this");
        }
    }

    private void shareFiles(String[] paths, String[] types, String title, String text) {
        ArrayList<Uri> uris = new ArrayList<>();
        String common = null;
        for (int i = 0; i < paths.length; i++) {
            uris.add(contentUri(new File(paths[i])));
            if (common == null) common = types[i];
            else if (!common.equals(types[i])) common = "*/*";
        }
        shareUris(uris, common, title, text);
    }

    private void shareUris(ArrayList<Uri> uris, String type, String title, String text) {
        Intent i;
        // There are three intent shapes: text only, one stream, or a list of streams for
        // ACTION_SEND_MULTIPLE.
        if (uris.isEmpty()) {
            i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
        } else if (uris.size() == 1) {
            i = new Intent(Intent.ACTION_SEND);
            i.setType(type == null ? "*/*" : type);
            i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType(type == null ? "*/*" : type);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Targets get read access through the clip.
        if (!uris.isEmpty()) {
            ClipData clip = ClipData.newRawUri(title, uris.get(0));
            // The first URI starts the clip and the rest are appended, so the grant covers every
            // file, not only the first.
            for (int k = 1; k < uris.size(); k++) clip.addItem(new ClipData.Item(uris.get(k)));
            i.setClipData(clip);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (text != null && !text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null && !title.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, title);
        try {
            Intent chooser = Intent.createChooser(i, (title == null || title.isEmpty()) ? "Share" : title);
            // The read grant is added to the chooser as well as to the inner intent.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(activity, "Could not share this", Toast.LENGTH_LONG).show();
        }
    }

    // ===== WebView downloads (server URLs + blob:/data: anchors) =====

    void download(String url, String ua, String disposition, String mime) {
        if (url == null) return;
        // blob: and data: URLs exist only inside the page, and DownloadManager fetches only http
        // and https. So the page clicks a download anchor and handles these links itself.
        boolean inlineData = url.startsWith("blob:") || url.startsWith("data:");
        if (inlineData) {
            // JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal, so
            // characters in it stay inside the literal.
            web.evaluateJavascript("(function(){var a=document.createElement('a');"
                    + "a.href=" + JSONObject.quote(url) + ";a.download='';a.click();})()", null);
            return;
        }
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            String name = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies and user agent are copied onto the request, so the server sees
            // the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) r.addRequestHeader("Cookie", cookies);
            if (ua != null) r.addRequestHeader("User-Agent", ua);
            if (mime != null) r.setMimeType(mime);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                r.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            }
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(r);
            toastNow("Downloading " + name);
        } catch (Exception e) {
            // Any failure, such as a URL the download request rejects, hands the URL to the
            // activity to open outside the app.
            activity.openExternal(url);
        }
    }
}

/*
 * Stand-in for the WebView's JavaScript engine and for the other apps (pickers, camera, share
 * targets), which Robolectric, the host here, does not run. It is the start of the app: it starts
 * MainActivity under Robolectric with the app's manifest and packaged assets and then plays the
 * page's part, calling the bridge that the activity registered as "Android", and the other apps'
 * part, answering the activities that the app starts. main reads one command a line from standard
 * input (see README.md); the tests drive the same methods.
 */
package de.elnovia.kostenrechner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageConsole {
    /** Keeps every script that the app evaluates; Robolectric's WebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    /** The real WebView calls the bridge on a thread of its own, never on the UI thread. */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private final Set<Thread> baseline = new HashSet<>();
    private CharSequence clip;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(PageConsole.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The console session: one command a line until "quit" or the end of input. */
    @Test public void session() throws Exception {
        System.out.print(start());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + (line.length() > 120 ? line.substring(0, 120) + "…" : line));
            System.out.print(command(line));
            System.out.flush();
        }
    }

    /** Launches MainActivity as the launcher does and reports what it did. */
    public String start() {
        RecordingWebView.SCRIPTS.clear();
        baseline.addAll(Thread.getAllStackTraces().keySet());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return "loaded: " + shadowOf(web()).getLastLoadedUrl() + "\n" + report();
    }

    public MainActivity activity() { return controller.get(); }

    public WebView web() { return ReflectionHelpers.getField(activity(), "web"); }

    public String command(String line) {
        String[] parts = line.split("\\s+", 2);
        String name = parts[0], rest = parts.length > 1 ? parts[1].trim() : "";
        StringBuilder out = new StringBuilder();
        try {
            if (name.equals("get")) {
                WebResourceResponse response = get(rest);
                out.append(response.getMimeType()).append(", ").append(length(response.getData())).append(" bytes\n");
            } else if (name.equals("answer")) {
                List<File> files = new ArrayList<>();
                for (String path : rest.split("\\s+")) files.add(new File(path));
                answer(files.toArray(new File[0]));
            } else if (name.equals("cancel")) {
                cancel();
            } else if (name.equals("open")) {
                out.append(open(Uri.parse(rest))).append('\n');
            } else if (name.equals("back")) {
                out.append("finished: ").append(back(Boolean.parseBoolean(rest))).append('\n');
            } else if (name.equals("job")) {
                Boolean retry = job();
                out.append(retry == null ? "no job scheduled" : "retry: " + retry).append('\n');
            } else if (name.equals("recreate")) {
                recreate();
            } else {
                List<Object> arguments = new ArrayList<>();
                JSONTokener tokener = new JSONTokener(rest);
                while (tokener.nextClean() != 0) { tokener.back(); arguments.add(tokener.nextValue()); }
                out.append("= ").append(shorten(String.valueOf(call(name, arguments.toArray())))).append('\n');
            }
        } catch (Exception error) {
            out.append("error: ").append(error).append('\n');
        }
        return out.append(report()).toString();
    }

    private static long length(InputStream data) throws IOException {
        long total = 0;
        try (InputStream input = data) { for (byte[] buffer = new byte[8192]; ; ) { int read = input.read(buffer); if (read < 0) return total; total += read; } }
    }

    private static String shorten(String text) {
        return text.length() <= 1000 ? text : text.substring(0, 120) + "… (" + text.length() + " characters)";
    }

    /** Calls a bridge method in the page's way: by name, with JSON values converted to its parameters. */
    public Object call(final String name, final Object... arguments) throws Exception {
        final Object bridge = shadowOf(web()).getJavascriptInterface("Android");
        for (final Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)
                || method.getParameterCount() != arguments.length) continue;
            final Object[] values = new Object[arguments.length];
            for (int index = 0; index < values.length; index++) {
                Class<?> type = method.getParameterTypes()[index];
                Object value = arguments[index] == JSONObject.NULL ? null : arguments[index];
                values[index] = type == int.class ? ((Number) value).intValue()
                    : type == boolean.class ? (Boolean) value : value == null ? null : String.valueOf(value);
            }
            Object result = bridgeThread.submit(() -> method.invoke(bridge, values)).get();
            settle();
            return method.getReturnType() == void.class ? "undefined" : result;
        }
        throw new NoSuchMethodException("Android." + name + " with " + arguments.length + " arguments");
    }

    /** Asks the activity's WebViewClient for a path of the page's origin, or for a whole URL. */
    public WebResourceResponse get(String path) {
        final Uri url = Uri.parse(path.contains("://") ? path : "https://appassets.androidplatform.net/" + path.replaceFirst("^/", ""));
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Answers the activity that waits for a result as the other app would: a picker returns the
     * files (several as ClipData), a document to create returns the file to write, and the camera
     * writes the first file into its output URI through the content resolver.
     */
    public void answer(File... files) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no activity waits for a result");
        Intent result = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream stream = activity().getContentResolver().openOutputStream(output)) {
                stream.write(Files.readAllBytes(files[0].toPath()));
            }
        } else if (files.length == 1) {
            result.setData(Uri.fromFile(files[0].getAbsoluteFile()));
        } else {
            ClipData clipData = ClipData.newRawUri("", Uri.fromFile(files[0].getAbsoluteFile()));
            for (int index = 1; index < files.length; index++) clipData.addItem(new ClipData.Item(Uri.fromFile(files[index].getAbsoluteFile())));
            result.setClipData(clipData);
        }
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    public void cancel() {
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no activity waits for a result");
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    /** Reads a content URI that the app shared, as the receiving app would. */
    public String open(Uri uri) throws IOException {
        ContentResolver resolver = activity().getContentResolver();
        String name = null;
        long size = -1;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            }
        }
        return name + ", " + size + " bytes, " + resolver.getType(uri) + ", " + length(resolver.openInputStream(uri)) + " bytes read";
    }

    /** Presses back, lets the page's handleBack answer, and says whether the activity finished. */
    public boolean back(boolean handled) {
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(handled));
        settle();
        return activity().isFinishing();
    }

    /** Runs the scheduled mail job to its end as JobScheduler would; null when none is scheduled. */
    public Boolean job() {
        JobScheduler scheduler = (JobScheduler) activity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        if (jobs.isEmpty()) return null;
        JobInfo info = jobs.get(0);
        scheduler.cancel(info.getId());
        MailJobService service = Robolectric.setupService(MailJobService.class);
        service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null));
        ShadowJobService shadow = shadowOf(service);
        for (long end = System.currentTimeMillis() + 150_000; !shadow.getIsJobFinished() && System.currentTimeMillis() < end; ) settle();
        // A job that asks to be retried is run again later, as the scheduler's back-off would.
        if (shadow.getIsRescheduleNeeded()) scheduler.schedule(info);
        return shadow.getIsJobFinished() ? shadow.getIsRescheduleNeeded() : null;
    }

    /** Recreates the activity with its saved state, as a rotation does. */
    public void recreate() {
        controller.recreate();
        settle();
    }

    /** Lets the main looper and the app's worker threads finish. */
    public void settle() {
        for (long end = System.currentTimeMillis() + 150_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy()) break;
            try { Thread.sleep(5); } catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A thread runs app code, or was started since the launch and has not begun to run. */
    private boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            if (thread.getValue().length == 0 && !baseline.contains(thread.getKey())) return true;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("de.elnovia.kostenrechner.") && !frame.getClassName().startsWith(PageConsole.class.getName())) return true;
        }
        return false;
    }

    /** The scripts that the app evaluated since the last call. */
    public List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            List<String> scripts = new ArrayList<>(RecordingWebView.SCRIPTS);
            RecordingWebView.SCRIPTS.clear();
            return scripts;
        }
    }

    /** Reports scripts, started activities and a changed clipboard since the last report. */
    private String report() {
        StringBuilder out = new StringBuilder();
        for (String script : scripts()) out.append("js: ").append(shorten(script)).append('\n');
        for (Intent intent; (intent = shadowOf(activity()).getNextStartedActivity()) != null; )
            out.append("started: ").append(describe(intent)).append('\n');
        ClipData primary = ((ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence text = primary == null ? null : primary.getItemAt(0).getText();
        if (text != null && !text.equals(clip)) out.append("clipboard: ").append(text).append('\n');
        clip = text;
        return out.toString();
    }

    public static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) out.append(" type=").append(intent.getType());
        if (intent.getData() != null) out.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String key : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            out.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
        }
        return out.toString();
    }
}

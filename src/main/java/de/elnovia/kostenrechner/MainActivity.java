/*
 * Hosts the web app in a WebView loaded from a fixed virtual HTTPS origin and exposes the
 * LocalBridge object to the page's JavaScript as window.Android. Every page request is answered
 * locally, either from an allowlist of packaged assets or from hashed media files, and anything
 * else gets an empty body. Bridge calls that need a picker or another app store a pending marker
 * in a field and start an activity with request code 100 to 104. onActivityResult routes by that
 * code, does file work on background threads and reports back through evaluateJavascript. A
 * volatile settingsUnlocked flag, set by the password check, gates configuration writes, backups,
 * logos, legal PDFs and mail status.
 */
package de.elnovia.kostenrechner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
  /**
   * Virtual host the page is loaded from. shouldInterceptRequest serves only requests whose scheme
   * and host match it, and any other scheme or host gets an empty text/plain response.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  private WebView web;
  /**
   * pendingExport holds a backup file name for result 100, pendingPdf the absolute path of an
   * exported PDF for result 102, pendingMedia the JSON picker request for result 103, and
   * pendingLegalScope the legal PDF scope for result 104. They are kept across recreation through
   * the saved instance state.
   */
  private String pendingExport, pendingPdf, pendingMedia, pendingLegalScope;
  /**
   * Bridge methods write this flag on the WebView's bridge thread, while the UI thread and worker
   * threads read it, hence volatile. It is not saved in the instance state, so a recreated
   * activity always starts locked.
   */
  private volatile boolean settingsUnlocked = false;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Only the export marker is read here. onRestoreInstanceState later restores all four pending
    // fields, export included.
    if (state != null) pendingExport = state.getString("export");
    FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    // The WebView fills the root in both directions.
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Dynamisches Inhaltspolster für Systemleisten und Kamera-/Notch-Bereiche.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // From API 30 the typed insets combine system bars and display cutout. Older versions fall
        // back to the system window insets, and the resulting padding keeps the WebView clear of
        // bars and notches.
        if (Build.VERSION.SDK_INT >= 30) {
          Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
          v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        } else {
          v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unchanged rather than consumed.
        return insets;
      }
    });
    setContentView(root);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // With file and content access off, the page can reach only what shouldInterceptRequest and
    // the bridge hand to it.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    // HTML-Injection oder fremde WebViews dürfen weder file:// noch content://
    // lesen, Cross-Origin-Script ist gesperrt und Mixed Content direkt blockiert.
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Together with the next line, this stops window.open and target links from creating extra
    // windows.
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        // Off-origin requests, or requests without a path, are never fetched and get an empty body
        // instead.
        if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost()) || path == null)
          return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        // The name must be exactly 64 lowercase hex characters. substring(7, length - 4) strips
        // "/media/" (7 characters) and ".jpg" (4), leaving the 64-character name for
        // LocalMedia.photo. If opening fails, the media path matches no asset below and ends in
        // the empty response.
        if (path.matches("/media/[a-f0-9]{64}\\.jpg")) {
          try {
            return new WebResourceResponse("image/jpeg", null, new FileInputStream(LocalMedia.photo(MainActivity.this, path.substring(7, path.length() - 4))));
          } catch (Exception ignored) {}
        }
        // "/" maps to index.html. Any other path loses its leading slash so it can be used as an
        // asset name.
        path = path.equals("/") ? "index.html" : path.substring(1);
        // Only these exact names, the three legal PDFs and the OCR files are served. The OCR
        // pattern allows tesseract-core with optional -simd and -lstm suffixes as .wasm or
        // .wasm.js, plus the deu traineddata archive.
        if (path.equals("pdf-lib.min.js") || path.equals("legal-defaults.js") || path.equals("legal-docs.js")
            || path.matches("legal/(tow|crane|rental)\\.pdf") || path.equals("index.html") || path.equals("style.css") ||
            path.equals("app.js") || path.equals("engine.js") || path.equals("auth.js") || path.equals("order-model.js")
            || path.equals("orders.js") || path.equals("pdf-layout.js") || path.equals("record-guard.js")
            || path.equals("hint-catalog.js") || path.equals("hint-texts.js") || path.equals("release-notes.js")
            || path.equals("order-pdf.js") || path.equals("jspdf.umd.min.js") || path.equals("features.js")
            || path.equals("crane-model.js") || path.equals("crane.js") || path.equals("crane-pdf.js") || path.equals("signatures.js")
            || path.equals("test-data.js") || path.equals("support.js") || path.equals("rental-model.js") || path.equals("workflow-fields.js")
            || path.equals("rental-rules.js") || path.equals("rental-pdf.js") || path.equals("rental.js")
            || path.equals("contact-parser.js") || path.equals("contact-scan.js")
            || path.matches("ocr/(?:tesseract\\.min\\.js|worker\\.min\\.js|core/tesseract-core(?:-simd)?(?:-lstm)?\\.wasm(?:\\.js)?|lang/deu\\.traineddata\\.gz)")) {
          try {
            // The MIME type comes from the extension, checked in order. A ".wasm.js" file ends in
            // ".js" and is therefore served as JavaScript, and the only remaining allowed name,
            // index.html, gets text/html. A missing asset throws IOException and falls through to
            // the empty response.
            return new WebResourceResponse(path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript" : path.endsWith(".wasm") ? "application/wasm" : path.endsWith(".gz") ? "application/octet-stream" : "text/html", "UTF-8", getAssets().open(path));
          } catch (IOException ignored) {}
        }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
      // Returning true cancels every navigation the page starts, so links and redirects cannot
      // leave the origin. The initial loadUrl call does not pass through this callback.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
    });
    web.setWebChromeClient(new WebChromeClient());
    // The same name is removed again in onDestroy before the WebView is destroyed.
    web.addJavascriptInterface(new LocalBridge(), "Android");
    web.loadUrl(ORIGIN);
    // MailStore.resume runs here and again on every onResume.
    MailStore.resume(this);
  }

  /**
   * Shows text through the page's window.nativeNotice. The call is posted to the UI thread because
   * evaluateJavascript must run there, and callers include worker threads and bridge methods.
   * JSONObject.quote turns the text into a valid JavaScript string literal, escaping quotes and
   * line breaks.
   */
  private void notice(final String text) {
    runOnUiThread(new Runnable() { @Override public void run() {
      web.evaluateJavascript("window.nativeNotice(" + JSONObject.quote(text) + ")", null);
    }});
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Only non-null markers are saved. Missing keys read back as null in onRestoreInstanceState.
    if (pendingExport != null) state.putString("export", pendingExport);
    if (pendingPdf != null) state.putString("pdf", pendingPdf);
    if (pendingMedia != null) state.putString("media", pendingMedia);
    if (pendingLegalScope != null) state.putString("legalScope", pendingLegalScope);
  }
  @Override protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    pendingExport = state.getString("export");
    pendingPdf = state.getString("pdf");
    pendingMedia = state.getString("media");
    pendingLegalScope = state.getString("legalScope");
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 104 is the legal PDF picker started by pickLegalPdf.
    if (requestCode == 104) {
      // The scope is taken and cleared before anything else, so a cancelled or failed pick cannot
      // leave it behind for a later result.
      final String scope = pendingLegalScope; pendingLegalScope = null;
      // The settings must still be unlocked when the result arrives. The flag is checked again on
      // the worker thread, because lockSettings can run in between.
      if (resultCode == RESULT_OK && data != null && data.getData() != null && settingsUnlocked && scope != null) {
        final Uri picked = data.getData();
        new Thread(new Runnable() { @Override public void run() {
          try {
            if (!settingsUnlocked) throw new IOException("Einstellungen sind gesperrt.");
            String name = "AGB.pdf";
            // The provider's display name is used when available. An empty cursor, or a null or
            // blank name, leaves the default "AGB.pdf".
            try (Cursor c = getContentResolver().query(picked, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
              if (c != null && c.moveToFirst()) name = c.getString(0);
              if (name == null || name.trim().isEmpty()) name = "AGB.pdf";
            }
            // The file is read off the UI thread. NO_WRAP keeps the Base64 text on one line, and
            // payload.toString() is a JSON object literal, so it can be passed directly as the
            // JavaScript argument.
            byte[] pdf = LegalPdfFiles.readUri(MainActivity.this, picked);
            final JSONObject payload = new JSONObject()
              .put("scope", scope).put("name", name).put("encoded", Base64.encodeToString(pdf, Base64.NO_WRAP));
            runOnUiThread(new Runnable() { @Override public void run() {
              web.evaluateJavascript("window.receiveLegalPdf(" + payload.toString() + ")", null);
            }});
          } catch (Exception error) {
            notice("AGB-PDF konnte nicht übernommen werden: " + error.getMessage());
          }
        }}).start();
      }
      return;
    }
    // 103 is the camera or gallery picker started by pickMedia. pendingMedia holds its request
    // JSON: purpose, index, orderId, limit and, for the camera, cameraUri.
    if (requestCode == 103) {
      if (resultCode == RESULT_OK && pendingMedia != null) {
        // The request is copied into a final local variable because pendingMedia is cleared at the
        // end of this branch, before the worker thread reads it.
        final String requestJson = pendingMedia;
        new Thread(new Runnable() { @Override public void run() {
          try {
            JSONObject request = new JSONObject(requestJson);
            JSONArray photos = new JSONArray();
            int limit = request.getInt("limit");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // A camera capture writes to the output URI chosen in pickMedia, so that URI is used
            // instead of the result intent. A multiple selection arrives as ClipData, capped at
            // limit, and a single pick arrives as getData.
            if (request.has("cameraUri")) {
              uris.add(Uri.parse(request.getString("cameraUri")));
            } else if (data != null && data.getClipData() != null) {
              for (int index = 0; index < Math.min(limit, data.getClipData().getItemCount()); index++)
                uris.add(data.getClipData().getItemAt(index).getUri());
            } else if (data != null && data.getData() != null) {
              uris.add(data.getData());
            }
            for (Uri uri : uris) {
              if (photos.length() >= limit) break;
              // The second argument is true only for the two logo purposes, and the third only for
              // purposes starting with "ocr-".
              photos.put(LocalMedia.importImage(MainActivity.this, uri,
                "logo".equals(request.getString("purpose")) || "craneLogo".equals(request.getString("purpose")),
                request.getString("purpose").startsWith("ocr-")));
            }
            if (request.has("cameraUri")) {
              Uri cameraUri = Uri.parse(request.getString("cameraUri"));
              String cameraName = cameraUri.getLastPathSegment();
              // The temporary capture file is deleted after import. This happens only when the
              // URI's last segment has the form createTempFile produced in pickMedia, so no path
              // separator can reach the delete.
              if (cameraName != null && cameraName.matches("capture-[a-zA-Z0-9_-]+\\.jpg"))
                new File(new File(getCacheDir(), "camera"), cameraName).delete();
            }
            if (photos.length() > 0) {
              // A random token marks this batch. commit writes it synchronously, so the inbox is
              // stored before the page is told. The page reads it with mediaInbox and clears it
              // with ackMedia(token). If no photo was imported, nothing is stored and the page is
              // not called.
              request.put("photos", photos).put("token", UUID.randomUUID().toString());
              // UI-Tod/Rotation darf den nativ schon importierten Pfad nicht verlieren.
              // Quelle wird erst nach ausdrücklichem ackMedia(token) gelöscht.
              getSharedPreferences("mediaInbox", MODE_PRIVATE).edit().putString("data", request.toString()).commit();
              runOnUiThread(new Runnable() { @Override public void run() {
                web.evaluateJavascript("window.receiveMedia && window.receiveMedia()", null);
              }});
            }
          } catch (Exception error) { notice("Bild konnte nicht übernommen werden: " + error.getMessage()); }
        }}).start();
      }
      // Cleared whether or not the result was OK.
      pendingMedia = null;
      return;
    }
    // For codes 100, 101 and 102, a cancelled or empty result drops both export markers.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) {
      pendingExport = null; pendingPdf = null; return;
    }
    try {
    // Import is checked again here because the settings may have been locked while the picker was
    // open.
    if (requestCode == 101 && !settingsUnlocked) throw new IOException("Einstellungen sind gesperrt.");
    if (requestCode == 100) {
      if (pendingExport == null) throw new IOException("Export erneut starten.");
      // The stored name is resolved against the backups folder. Mode "wt" truncates the chosen
      // document, so any earlier content is replaced rather than partly overwritten.
      File source = SettingsBackup.resolve(new File(getFilesDir(), "settings-backups"), pendingExport);
      long bytes;
      try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
        bytes = SettingsBackup.copy(source, out);
      }
      // Cleared only after a successful copy. On failure the marker stays set and the catch
      // reports the error.
      pendingExport = null;
      notice("Sicherung gespeichert (" + bytes + " Bytes).");
    } else if (requestCode == 102) {
      if (pendingPdf == null) throw new IOException("PDF-Export erneut starten.");
      File source = new File(pendingPdf);
      File folder = new File(getFilesDir(), "exports").getCanonicalFile();
      // The canonical parent must be the canonical exports folder. A restored path that points
      // elsewhere, or that contains "..", is rejected.
      if (!folder.equals(source.getCanonicalFile().getParentFile())) throw new IOException("Ungültige PDF-Datei.");
      try (FileInputStream in = new FileInputStream(source);
           OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
        // openOutputStream can return null. That throws an IOException with a null message, so the
        // notice shows only its fixed prefix.
        if (out == null) throw new IOException();
        byte[] buffer = new byte[8192]; int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      }
      pendingPdf = null; notice("PDF gespeichert.");
    } else if (requestCode == 101) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = getContentResolver().openInputStream(data.getData())) {
        if (in == null) throw new IOException();
        byte[] buffer = new byte[8192]; int read;
        while ((read = in.read(buffer)) != -1) {
          bytes.write(buffer, 0, read);
          // The size is checked after each chunk, so reading stops at most one 8192-byte buffer
          // past 12,000,000 bytes.
          if (bytes.size() > 12_000_000) throw new IOException("Sicherungsdatei zu groß.");
        }
      }
      // onActivityResult runs on the UI thread, so evaluateJavascript can be called directly. The
      // bytes are decoded as UTF-8 and quoted into a string for window.receiveImport.
      web.evaluateJavascript("window.receiveImport(" + JSONObject.quote(bytes.toString("UTF-8")) + ")", null);
    }
    } catch (Exception error) {
      // A null message is replaced by an empty string, so the notice never shows "null".
      notice("Datei konnte nicht verarbeitet werden. " + (error.getMessage() == null ? "" : error.getMessage()));
    }
  }

  @Override public void onBackPressed() {
    // The page decides first. Only the string "true" counts as handled. "false", or "null" when
    // handleBack returns nothing, closes the activity.
    web.evaluateJavascript("window.handleBack ? window.handleBack() : false", new ValueCallback<String>() {
      @Override public void onReceiveValue(String value) { if (!"true".equals(value)) finish(); }
    });
  }

  @Override protected void onResume() { super.onResume(); MailStore.resume(this); }

  @Override protected void onDestroy() {
    // The interface is removed before destroy, so the page can no longer reach the bridge.
    if (web != null) { web.removeJavascriptInterface("Android"); web.destroy(); }
    super.onDestroy();
  }

  /**
   * Its annotated methods are called from page JavaScript on a WebView background thread, not the
   * UI thread, which is why UI work goes through runOnUiThread. synchronized methods lock this
   * bridge instance, while numbering and test data lock MainActivity.class.
   */
  public class LocalBridge {
    @JavascriptInterface public synchronized boolean unlockSettings(String password) {
      // Each call overwrites the flag, so a wrong password also locks settings that were open.
      settingsUnlocked = Passwords.verify(password, getSharedPreferences("security", MODE_PRIVATE).getString("password", null));
      return settingsUnlocked;
    }
    @JavascriptInterface public void lockSettings() { settingsUnlocked = false; }
    @JavascriptInterface public synchronized boolean changePassword(String current, String next) {
      // Requires the unlocked state and a fresh check of the current password. An exception from
      // encode or commit returns false.
      if (!settingsUnlocked || !Passwords.verify(current, getSharedPreferences("security", MODE_PRIVATE).getString("password", null))) return false;
      try { return getSharedPreferences("security", MODE_PRIVATE).edit().putString("password", Passwords.encode(next)).commit(); }
      catch (Exception ex) { return false; }
    }

    @JavascriptInterface public String read(String key) {
      // Only these keys of the "ptp" store can be read. Any other key returns null, the same as a
      // missing entry.
      if (!key.equals("config") && !key.equals("draft") && !key.equals("orderDraft") && !key.equals("orderArchive")
        && !key.equals("display")
        && !key.equals("orderNumbers") && !key.equals("craneDraft") && !key.equals("craneArchive")
        && !key.equals("supportDraft")
        && !key.equals("rentalDraft") && !key.equals("rentalArchive")) return null;
      return getSharedPreferences("ptp", MODE_PRIVATE).getString(key, null);
    }
    @JavascriptInterface public boolean write(String key, String value) {
      // Only "config" needs the unlock. The other allowed keys can be written while locked.
      if (key.equals("config") && !settingsUnlocked) return false;
      if (!key.equals("config") && !key.equals("draft") && !key.equals("orderDraft") && !key.equals("orderArchive")
        && !key.equals("display")
        && !key.equals("orderNumbers") && !key.equals("craneDraft") && !key.equals("craneArchive")
        && !key.equals("supportDraft")
        && !key.equals("rentalDraft") && !key.equals("rentalArchive")) return false;
      if (value == null) return false;
      // Archive dürfen größer sein als die übrigen Einträge.
      int maximum = key.equals("orderArchive") || key.equals("craneArchive") || key.equals("rentalArchive") ? 12_000_000 : 2_000_000;
      if (value.length() > maximum) return false;
      boolean saved = getSharedPreferences("ptp", MODE_PRIVATE).edit().putString(key, value).commit();
      if (saved && key.equals("config")) {
        try {
          // Automatischen Versand neu planen, sobald er aktiviert ist.
          JSONObject cfg = new JSONObject(value);
          if (cfg.optJSONObject("rental") != null
              && cfg.getJSONObject("rental").optJSONObject("mail") != null
              && cfg.getJSONObject("rental").getJSONObject("mail").optBoolean("auto"))
            MailStore.schedule(MainActivity.this);
          if ((cfg.optJSONObject("mail") != null && cfg.getJSONObject("mail").optBoolean("auto"))
              || (cfg.optJSONObject("crane") != null && cfg.getJSONObject("crane").optJSONObject("mail") != null && cfg.getJSONObject("crane").getJSONObject("mail").optBoolean("auto")))
            MailStore.schedule(MainActivity.this);
        } catch (Exception ignored) {}
      }
      return saved;
    }
    /** Schreibt Testvorgaben in die Konfiguration und vergibt bei Bedarf eine Test-Gerätenummer. */
    @JavascriptInterface public String initializeTestData(String fixture) {
      // This class-level lock is shared with nextOrderNumber, so the two never run at the same
      // time.
      synchronized (MainActivity.class) {
        try {
          SharedPreferences store = getSharedPreferences("ptp", MODE_PRIVATE);
          String current = store.getString("config", null);
          String next = TestDefaults.initialize(current, fixture);
          // The config is written only when TestDefaults returns something different. A failed
          // commit, or any exception, yields "".
          if (!next.equals(current) && !store.edit().putString("config", next).commit()) return "";
          SharedPreferences device = getSharedPreferences("device", MODE_PRIVATE);
          String id = device.getString("id", "");
          if (id.isEmpty()) {
            // Used only when no id is stored. The hyphens are removed and the first 8 hex
            // characters uppercased, for example a UUID starting "3f2a9c1e-" gives
            // "TEST-3F2A9C1E".
            id = "TEST-" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
            if (!device.edit().putString("id", id).commit()) return "";
          }
          return next;
        } catch (Exception error) {
          return "";
        }
      }
    }

    @JavascriptInterface public String readDeviceId() {
      return getSharedPreferences("device", MODE_PRIVATE).getString("id", "");
    }
    @JavascriptInterface public boolean saveDeviceId(String id) {
      return settingsUnlocked && OrderNumbers.validDeviceId(id) &&
        getSharedPreferences("device", MODE_PRIVATE).edit().putString("id", id).commit();
    }
    @JavascriptInterface public String readNumberDateFormat() {
      // "ymd-slash" is the default when no format has been saved.
      return getSharedPreferences("device", MODE_PRIVATE).getString("dateFormat", "ymd-slash");
    }
    @JavascriptInterface public boolean saveNumberDateFormat(String format) {
      return settingsUnlocked && OrderNumbers.validFormat(format) &&
        getSharedPreferences("device", MODE_PRIVATE).edit().putString("dateFormat", format).commit();
    }
    /** Vergibt die nächste Auftragsnummer dieses Geräts für den heutigen Tag. */
    @JavascriptInterface public String nextOrderNumber() {
      synchronized (MainActivity.class) {
        try {
          String id = readDeviceId();
          // An empty string is the only failure signal here: invalid id, exhausted counter, failed
          // commit or a parse error.
          if (!OrderNumbers.validDeviceId(id)) return "";
          SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
          // The day key uses the yyyyMMdd pattern in the Berlin time zone, so the counter rolls
          // over at local midnight there, whatever the device's time zone.
          format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
          String date = format.format(new Date());
          SharedPreferences numbers = getSharedPreferences("numbers", MODE_PRIVATE);
          int stored = numbers.getInt(date, 0);
          ArrayList<String> occupied = new ArrayList<String>();
          // Numbers in use are collected from the tow order archive and draft, then from the crane
          // and rental archives and drafts. A record without "number" adds "", which is then
          // matched with "" in place of a number.
          String archive = getSharedPreferences("ptp", MODE_PRIVATE).getString("orderArchive", "");
          if (!archive.isEmpty()) {
            JSONArray orders = new JSONArray(archive);
            for (int index = 0; index < orders.length(); index++)
              occupied.add(orders.getJSONObject(index).optString("number"));
          }
          String draft = getSharedPreferences("ptp", MODE_PRIVATE).getString("orderDraft", "");
          if (!draft.isEmpty()) occupied.add(new JSONObject(draft).optString("number"));
          for (String key : new String[] { "craneArchive", "craneDraft", "rentalArchive", "rentalDraft" }) {
            String value = getSharedPreferences("ptp", MODE_PRIVATE).getString(key, "");
            if (value.isEmpty()) continue;
            if (key.endsWith("Archive")) {
              JSONArray records = new JSONArray(value);
              for (int index = 0; index < records.length(); index++)
                occupied.add(records.getJSONObject(index).optString("number"));
            } else {
              occupied.add(new JSONObject(value).optString("number"));
            }
          }
          // Der Zähler ist nur ein Cache; das vorhandene abgeschlossene/Entwurfsarchiv ist die Quelle.
          for (String number : occupied) stored = Math.max(stored, OrderNumbers.matchingCounter(number.replaceFirst("^[KM]/", ""), date));
          // At most 99 numbers per day. Once the counter reaches 100, no number is issued.
          if (stored >= 100) return "";
          // Erst committen, bevor die neue Nummer angezeigt wird.
          if (!numbers.edit().putInt(date, stored + 1).commit()) return "";
          // The counter written is stored + 1, and the same value is formatted with the device id
          // and the saved date format.
          return OrderNumbers.format(date, stored + 1, id, readNumberDateFormat());
        } catch (Exception error) { return ""; }
      }
    }

    @JavascriptInterface public String readMedia(String path) { return LocalMedia.data(MainActivity.this, path); }

    @JavascriptInterface public String mediaInbox() {
      // Returns "" when nothing is pending. Otherwise returns the request JSON with its photos and
      // token.
      return getSharedPreferences("mediaInbox", MODE_PRIVATE).getString("data", "");
    }
    /** Posteingang erst nach JS-Quittung mit passendem Token leeren. */
    @JavascriptInterface public void ackMedia(String token) {
      try {
        String current = mediaInbox();
        // The inbox is cleared only when the token matches, so a late ack from an earlier batch
        // cannot delete a newer one. Parse errors leave the inbox untouched.
        if (!current.isEmpty() && new JSONObject(current).optString("token").equals(token))
          getSharedPreferences("mediaInbox", MODE_PRIVATE).edit().remove("data").commit();
      } catch (Exception ignored) {}
    }
    @JavascriptInterface public void pickMedia(final String purpose, final int index, final boolean camera, final int limit, final String orderId) {
      // The OCR pattern allows six purposes, such as "ocr-tow" or "ocr-rental-contact". Any other
      // purpose is ignored silently.
      if (!("logo".equals(purpose) || "photo".equals(purpose) || "craneLogo".equals(purpose)
        || "rental-photo".equals(purpose) || purpose.matches("ocr-(tow|crane|rental)(-contact)?"))) return;
      // Firmenlogo ist eine Einstellung und darf nur bei entsperrten Einstellungen gesetzt werden.
      if (("logo".equals(purpose) || "craneLogo".equals(purpose)) && !settingsUnlocked) return;
      // A limit outside 1 to 50 is ignored.
      if (limit < 1 || limit > 50) return;
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          JSONObject request = new JSONObject().put("purpose", purpose).put("index", index).put("orderId", orderId).put("limit", limit);
          Intent picker;
          if (camera) {
            File cameraDir = new File(getCacheDir(), "camera"); cameraDir.mkdirs();
            // The capture goes to a new temporary file in cache/camera, exposed through the
            // content provider's camera path. Setting ClipData makes the grant flags cover that
            // URI, so the camera app may write to it.
            File picture = File.createTempFile("capture-", ".jpg", cameraDir);
            Uri output = Uri.parse("content://de.elnovia.kostenrechner.pdf/camera/" + picture.getName());
            request.put("cameraUri", output.toString());
            picker = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            picker.putExtra(MediaStore.EXTRA_OUTPUT, output);
            picker.setClipData(ClipData.newRawUri("Kamerabild", output));
            picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          } else {
            // Multiple selection is offered only for the two photo purposes. Logos and OCR take
            // one image.
            picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
              .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, "photo".equals(purpose) || "rental-photo".equals(purpose));
          }
          // Set just before launch, because onActivityResult for 103 reads and then clears it.
          pendingMedia = request.toString();
          startActivityForResult(picker, 103);
        } catch (Exception error) { notice("Kamera oder Galerie konnte nicht geöffnet werden."); }
      }});
    }

    /**
     * Returns "{}" while the settings are locked, and mailStatus below returns "[]".
     */
    @JavascriptInterface public String smtpSettings() { return settingsUnlocked ? MailStore.settings(MainActivity.this) : "{}"; }
    @JavascriptInterface public boolean saveSmtp(String configJson) {
      // SMTP-Daten gehören zu den geschützten Einstellungen.
      if (!settingsUnlocked) return false;
      boolean saved = MailStore.saveSettings(MainActivity.this, configJson);
      if (saved) MailStore.schedule(MainActivity.this);
      return saved;
    }
    @JavascriptInterface public boolean queueSupport(String payloadJson) { return MailStore.enqueueSupport(MainActivity.this, payloadJson); }
    @JavascriptInterface public String supportStatus() { return MailStore.supportStatus(MainActivity.this); }
    @JavascriptInterface public boolean queueMail(String orderId, String subject, String textBody, String pdfBase64) { return MailStore.enqueue(MainActivity.this, orderId, subject, textBody, pdfBase64); }
    @JavascriptInterface public boolean queueRentalMail(String orderId, String subject, String textBody, String pdfBase64) { return MailStore.enqueueRental(MainActivity.this, orderId, subject, textBody, pdfBase64); }
    @JavascriptInterface public boolean queueCraneMail(String orderId, String subject, String textBody, String pdfBase64) { return MailStore.enqueueCrane(MainActivity.this, orderId, subject, textBody, pdfBase64); }
    @JavascriptInterface public boolean queueCustomerMail(String orderId, String recipient, String subject, String body, String filename) { return MailStore.enqueueCustomer(MainActivity.this, orderId, recipient, subject, body, filename); }
    @JavascriptInterface public boolean queueCustomerMailWithAgb(String orderId, String recipient, String subject, String body, String filename, String agbId, String agbName) { return MailStore.enqueueCustomerWithAgb(MainActivity.this, orderId, recipient, subject, body, filename, agbId, agbName); }
    @JavascriptInterface public String mailStatus() { return settingsUnlocked ? MailStore.status(MainActivity.this) : "[]"; }
    /**
     * Retries run on a new thread, so the bridge call returns at once. Both retry methods do
     * nothing while locked.
     */
    @JavascriptInterface public void retryMail() { if (settingsUnlocked) new Thread(new Runnable() { @Override public void run() { MailStore.retry(MainActivity.this); } }).start(); }
    @JavascriptInterface public void retryUncertainMail() { if (settingsUnlocked) new Thread(new Runnable() { @Override public void run() { MailStore.retryUncertain(MainActivity.this); } }).start(); }
    /** Bearbeitungs-PIN, unabhängig vom Einstellungspasswort; nach fünf Fehlversuchen 30 Sekunden gesperrt. */
    @JavascriptInterface public synchronized boolean verifyEditPin(String pin) {
      // During a lockout it returns false without checking or counting. A fourth failure stores 4.
      // The fifth resets the count to 0 and sets the lock to now plus 30,000 ms. A success clears
      // both values.
      SharedPreferences store = getSharedPreferences("editSecurity", MODE_PRIVATE);
      long now = System.currentTimeMillis();
      if (now < store.getLong("until", 0)) return false;
      boolean ok = Passwords.verify(pin, store.getString("hash", null));
      int failures = ok ? 0 : store.getInt("failures", 0) + 1;
      store.edit().putInt("failures", failures >= 5 ? 0 : failures)
        .putLong("until", failures >= 5 ? now + 30_000L : 0).commit();
      return ok;
    }
    @JavascriptInterface public synchronized boolean changeEditPin(String current, String replacement) {
      // The replacement must be 4 to 16 digits. The check of the current PIN goes through
      // verifyEditPin, so a wrong current PIN counts toward the lockout. The nested synchronized
      // call reuses the same lock.
      if (!settingsUnlocked || replacement == null || !replacement.matches("[0-9]{4,16}")
        || !verifyEditPin(current)) return false;
      try {
        // Nur die kodierte PIN wird gespeichert.
        return getSharedPreferences("editSecurity", MODE_PRIVATE).edit()
          .putString("hash", Passwords.encode(replacement)).commit();
      } catch (Exception error) { return false; }
    }

    @JavascriptInterface public String readLegalPdf(String scope) {
      try { return LegalPdfFiles.encoded(MainActivity.this, scope); }
      catch (Exception error) { return ""; }
    }
    @JavascriptInterface public String renderLegalPdfPage(String scope, int page) {
      try { return LegalPdfFiles.page(MainActivity.this, scope, page); }
      catch (Exception error) { return ""; }
    }
    @JavascriptInterface public String storeLegalPdf(String scope) {
      try {
        if (!settingsUnlocked) throw new IOException("Einstellungen sind gesperrt.");
        // Any failure, including locked settings, gives a JSON object with one "error" message,
        // and "{}" only if building that JSON fails.
        return LegalPdfFiles.store(MainActivity.this, scope).toString();
      } catch (Exception error) {
        try { return new JSONObject().put("error", "PDF konnte nicht übernommen werden. Ungültige oder geschützte PDF bzw. Einstellungen gesperrt.").toString(); }
        catch (Exception jsonError) { return "{}"; }
      }
    }
    @JavascriptInterface public void pickLegalPdf(final String scope) {
      // Requires the unlock and one of the three scopes. The scope travels to result 104 through
      // pendingLegalScope.
      if (!settingsUnlocked || scope == null || !scope.matches("tow|crane|rental")) return;
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          pendingLegalScope = scope;
          Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(picker, 104);
        } catch (Exception error) { notice("PDF-Auswahl nicht verfügbar."); }
      }});
    }

    /**
     * Speichert das PDF im privaten Exportordner und teilt es anschließend
     * oder bietet es zum Speichern an.
     */
    @JavascriptInterface public boolean outputPdf(String base64, final String filename, final boolean share) {
      try {
        // Base64 grows data by 4/3, so 64,000,000 bytes decode from about 85,333,336 characters,
        // which fits under the 90,000,000-character cap. The decoded data must also start with
        // "%PDF-".
        if (base64 == null || base64.length() > 90_000_000) return false;
        byte[] pdf = Base64.decode(base64, Base64.DEFAULT);
        if (pdf.length < 5 || pdf.length > 64_000_000 ||
            pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' || pdf[3] != 'F' || pdf[4] != '-')
          return false;
        // Every character outside [a-zA-Z0-9_-] becomes "-", for example "Auftrag 12/3.pdf" gives
        // "Auftrag-12-3-pdf". The name is cut to 100 characters and given a millisecond suffix, so
        // repeated exports do not overwrite each other.
        String safe = filename == null ? "Auftrag" : filename.replaceAll("[^a-zA-Z0-9_-]", "-");
        if (safe.length() > 100) safe = safe.substring(0, 100);
        File folder = new File(getFilesDir(), "exports");
        if (!folder.isDirectory() && !folder.mkdirs()) return false;
        final File pdfFile = new File(folder, safe + "-" + System.currentTimeMillis() + ".pdf");
        try (FileOutputStream out = new FileOutputStream(pdfFile)) { out.write(pdf); }
        runOnUiThread(new Runnable() { @Override public void run() {
          try {
            if (share) {
              // Sharing uses the content provider's URI with a read grant. The subject depends on
              // whether the file name starts with "Kran-".
              Uri uri = Uri.parse("content://de.elnovia.kostenrechner.pdf/" + pdfFile.getName());
              Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, pdfFile.getName().startsWith("Kran-") ? "Muster Kran-Lieferschein" : "Muster Auftrag");
              send.setClipData(ClipData.newRawUri("Auftrag PDF", uri));
              send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(send, "Auftrag als PDF teilen"));
            } else {
              // Saving keeps the absolute path until result 102 copies the file, after checking
              // that it lies in the exports folder.
              pendingPdf = pdfFile.getAbsolutePath();
              Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, pdfFile.getName());
              startActivityForResult(export, 102);
            }
          } catch (ActivityNotFoundException error) {
            notice("Keine passende App für diese PDF-Aktion verfügbar.");
          }
        }});
        // Returns true once the file is written, before the UI action runs. A missing target app
        // is reported only through notice.
        return true;
      } catch (Exception error) { return false; }
    }
    @JavascriptInterface public void copy(String text) {
      // The clipboard is set on the UI thread with a fixed label.
      runOnUiThread(new Runnable() { @Override public void run() {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Muster Preisübersicht", text));
      }});
    }

    /**
     * The boolean result is dropped here, unlike shareConfig.
     */
    @JavascriptInterface public void exportConfig(String json) { outputConfig(json, false); }
    /** Bereitet die Sicherung im privaten Speicher vor und teilt sie. */
    @JavascriptInterface public boolean shareConfig(String json) { return outputConfig(json, true); }

    /**
     * The backup is prepared in settings-backups before any UI runs. Saving stores only the file
     * name, which result 100 resolves again with SettingsBackup.resolve. Sharing uses the content
     * provider's settings path.
     */
    private boolean outputConfig(String json, final boolean share) {
      if (!settingsUnlocked) return false;
      try {
        final File file = SettingsBackup.prepare(new File(getFilesDir(), "settings-backups"), json);
        runOnUiThread(new Runnable() { @Override public void run() {
          try {
            if (share) {
              Uri uri = Uri.parse("content://de.elnovia.kostenrechner.pdf/settings/" + file.getName());
              Intent intent = new Intent(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "Muster Einstellungssicherung");
              intent.setClipData(ClipData.newRawUri("Muster Einstellungen", uri));
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(intent, "Einstellungssicherung teilen"));
            } else {
              pendingExport = file.getName();
              Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "Muster-Einstellungen.json");
              startActivityForResult(save, 100);
            }
          } catch (Exception ex) { notice("Sicherung konnte nicht ausgegeben werden. " + ex.getMessage()); }
        }});
        return true;
      } catch (Exception ex) {
        notice("Sicherung konnte nicht vorbereitet werden. " + ex.getMessage());
        return false;
      }
    }

    @JavascriptInterface public void importConfig() {
      // Any MIME type can be chosen. Result 101 reads at most about 12,000,000 bytes and passes
      // the text to window.receiveImport.
      if (!settingsUnlocked) return;
      runOnUiThread(new Runnable() { @Override public void run() {
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(open, 101); } catch (ActivityNotFoundException ex) { notice("Keine Dateiverwaltung verfügbar."); }
      }});
    }
  }
}

/*
 * Drives the bridge through PageConsole, which each test starts fresh, covering the settings
 * password, keyed storage and its size caps, test-data seeding, order numbering, the edit PIN
 * lockout, the clipboard and the back button. Several calls succeed only after unlockSettings. A
 * successful config write with mail.auto true leads to one scheduled mail job.
 */
package de.elnovia.kostenrechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge's settings, data, numbers, PIN, clipboard and back. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    final PageConsole app = new PageConsole();

    @Before public void start() { app.start(); }

    Object call(String method, Object... arguments) throws Exception { return app.call(method, arguments); }

    @Test public void passwordUnlocksAndChangesOnlyWithTheCurrentOne() throws Exception {
        // "1234" is the password a fresh start accepts.
        assertEquals(true, call("unlockSettings", "1234"));
        assertEquals(false, call("unlockSettings", "4321"));
        // The test expects a change to fail right after a failed unlock, even with the right
        // current password. It succeeds once unlockSettings succeeds again.
        assertEquals(false, call("changePassword", "1234", "geheim"));
        call("unlockSettings", "1234");
        assertEquals(false, call("changePassword", "4321", "geheim"));
        assertEquals(true, call("changePassword", "1234", "geheim"));
        assertEquals(false, call("unlockSettings", "1234"));
        assertEquals(true, call("unlockSettings", "geheim"));
    }

    @Test public void storedDataKeepsToItsKeysLockAndCaps() throws Exception {
        JobScheduler jobs = (JobScheduler) app.activity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(true, call("write", "orderDraft", "{\"number\":\"x\"}"));
        assertEquals("{\"number\":\"x\"}", call("read", "orderDraft"));
        // Unknown keys are refused on write and read back as null. The config key is refused while
        // settings are locked.
        assertEquals(false, call("write", "secret", "x"));
        assertEquals(null, call("read", "secret"));
        assertEquals(false, call("write", "config", "{}"));
        // A draft of 2,000,001 characters is refused, while an archive of the same length is
        // accepted.
        assertEquals(false, call("write", "draft", "x".repeat(2_000_001)));
        assertEquals(true, call("write", "orderArchive", "x".repeat(2_000_001)));
        call("unlockSettings", "1234");
        // Clearing jobs first makes the counts below depend only on the config writes.
        jobs.cancelAll();
        assertEquals(true, call("write", "config", "{\"mail\":{\"auto\":false}}"));
        assertEquals(0, jobs.getAllPendingJobs().size());
        assertEquals(true, call("write", "config", "{\"mail\":{\"auto\":true}}"));
        // With mail.auto true, exactly one job is pending, matching the single job id MailStore
        // uses.
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test public void testDataFillsOnlyWhatIsMissingOnce() throws Exception {
        String lists = "\"vehicles\":[\"LKW\"],\"extras\":[\"Nacht\"],\"storage\":[1],\"surcharges\":[1],\"orderTypes\":[1],"
            + "\"employees\":[1],\"partyTypes\":[1],\"contacts\":[1],\"document\":{\"footer\":\"Fuß\"},\"mail\":{\"recipient\":\"test@firma.de\"}";
        String fixture = "{" + lists + ",\"crane\":{\"cranes\":[1],\"tonnages\":[1],\"equipment\":[1],\"employees\":[1],\"contacts\":[1],"
            + "\"document\":{},\"mail\":{\"recipient\":\"kran@firma.de\"}}}";
        call("unlockSettings", "1234");
        // The stored config already holds a vehicle, an empty extras list and a blank recipient,
        // to show which values seeding keeps and which it fills.
        call("write", "config", "{\"vehicles\":[\"Kran 40t\"],\"extras\":[],\"mail\":{\"recipient\":\"\"}}");
        JSONObject seeded = new JSONObject((String) call("initializeTestData", fixture));
        // The non-empty vehicle list is kept, the empty extras list and blank recipient are
        // filled, and the missing document section is added.
        assertEquals("Kran 40t", seeded.getJSONArray("vehicles").getString(0));
        assertEquals("Nacht", seeded.getJSONArray("extras").getString(0));
        assertEquals("test@firma.de", seeded.getJSONObject("mail").getString("recipient"));
        assertEquals("Fuß", seeded.getJSONObject("document").getString("footer"));
        assertEquals(seeded.toString(), call("read", "config"));
        String id = (String) call("readDeviceId");
        // Seeding sets a device id made of "TEST-" and eight uppercase hex digits.
        assertTrue(id, id.matches("TEST-[0-9A-F]{8}"));
        // A second seeding changes neither the config nor the device id.
        assertEquals(seeded.toString(), call("initializeTestData", fixture));
        assertEquals(id, call("readDeviceId"));
    }

    @Test public void orderNumbersSkipWhatArchivesAndDraftsHold() throws Exception {
        String today = LocalDate.now(ZoneId.of("Europe/Berlin")).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // Without a device id, no number is offered.
        assertEquals("", call("nextOrderNumber"));
        assertEquals(false, call("saveDeviceId", "A1"));
        call("unlockSettings", "1234");
        // A device id containing a space is refused.
        assertEquals(false, call("saveDeviceId", "A 1"));
        assertEquals(true, call("saveDeviceId", "A1"));
        assertEquals(today + "/001/A1", call("nextOrderNumber"));
        call("write", "orderArchive", "[{\"number\":\"" + today + "/002/A1\"}]");
        call("write", "craneDraft", "{\"number\":\"K/" + today + "/004/B2\"}");
        call("write", "rentalArchive", "[{\"number\":\"M/" + today + "/003/A1\"}]");
        // The highest sequence for today across archives and drafts is 004, from the crane draft
        // of another device, so the next is 005. The "K/" and "M/" prefixes do not hide a number.
        assertEquals(today + "/005/A1", call("nextOrderNumber"));
        assertEquals(false, call("saveNumberDateFormat", "iso"));
        assertEquals(true, call("saveNumberDateFormat", "dmy-dot"));
        String[] date = today.split("/");
        // With dmy-dot, the date reads dd.MM.yyyy, and the sequence goes on to 006, after the 005
        // already handed out.
        assertEquals(date[2] + "." + date[1] + "." + date[0] + "/006/A1", call("nextOrderNumber"));
    }

    @Test public void editPinLocksAfterFiveFailuresAndChecksItsReplacement() throws Exception {
        for (int failure = 0; failure < 4; failure++) assertEquals(false, call("verifyEditPin", "0000"));
        // Four failures followed by the right PIN succeed, and the count starts over.
        assertEquals(true, call("verifyEditPin", "1234"));
        for (int failure = 0; failure < 4; failure++) call("verifyEditPin", "0000");
        assertEquals(true, call("verifyEditPin", "1234"));
        for (int failure = 0; failure < 5; failure++) call("verifyEditPin", "0000");
        long until = app.activity().getSharedPreferences("editSecurity", Context.MODE_PRIVATE).getLong("until", 0);
        // The fifth failure in a row stores a lock that ends about 30 seconds later.
        assertTrue(until - System.currentTimeMillis() > 29_000 && until - System.currentTimeMillis() <= 30_000);
        assertEquals(false, call("verifyEditPin", "1234"));
        // Clearing the stored end time lifts the lock for the checks below.
        app.activity().getSharedPreferences("editSecurity", Context.MODE_PRIVATE).edit().putLong("until", 0).commit();
        call("unlockSettings", "1234");
        // The test expects three digits, a letter and seventeen digits to be refused, and five
        // digits to be accepted.
        for (String bad : new String[] {"123", "12a4", "12345678901234567"}) assertEquals(false, call("changeEditPin", "1234", bad));
        assertEquals(true, call("changeEditPin", "1234", "98765"));
        assertEquals(false, call("verifyEditPin", "1234"));
        assertEquals(true, call("verifyEditPin", "98765"));
    }

    @Test public void copyFillsTheClipboard() throws Exception {
        call("copy", "Preis: 120 €");
        ClipboardManager clipboard = (ClipboardManager) app.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Preis: 120 €", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void backFinishesUnlessThePageHandlesIt() {
        // When the page handles back, the call returns false; otherwise it returns true.
        assertFalse(app.back(true));
        assertTrue(app.back(false));
    }
}

/*
 * Turns the JSON fields of a support form into a JSON object with id, subject, number and body for
 * mailing. build parses the fields, checks each through field(), maps the category to a German
 * label and composes the texts, adding the installation id and app version to the body.
 */
package de.elnovia.kostenrechner;

import org.json.JSONException;
import org.json.JSONObject;

public final class SupportMessages {
    private SupportMessages() {}

    private static String field(JSONObject o, String k, int max, boolean required) throws JSONException {
        // Missing keys read as empty, and values are trimmed before the length check.
        String v = o.optString(k, "").trim();
        if (v.length() > max || (required && v.isEmpty())) throw new JSONException("Ungültiges Supportfeld: " + k);
        return v;
    }

    public static JSONObject build(String fieldsJson, String installationId, String appVersion) throws JSONException {
        JSONObject f = new JSONObject(fieldsJson);
        String id = field(f, "id", 100, true), category = field(f, "category", 30, true);
        String subject = field(f, "subject", 150, true), message = field(f, "message", 10_000, true);
        String name = field(f, "name", 150, false), replyEmail = field(f, "replyEmail", 250, false);
        // The id must be "support-" plus 4 to 90 lowercase letters, digits or hyphens; the subject
        // may hold no CR or LF; replyEmail is checked only when given.
        if (!id.matches("support-[a-z0-9-]{4,90}") || subject.contains("\r") || subject.contains("\n")
                || (!replyEmail.isEmpty() && !SmtpClient.email(replyEmail))) throw new JSONException("Ungültige Supportangaben");
        // Only three categories are known; anything else yields an empty label and is rejected.
        String label = category.equals("problem") ? "Problem"
                : category.equals("improvement") ? "Verbesserungsvorschlag"
                : category.equals("change") ? "Änderungswunsch" : "";
        if (label.isEmpty()) throw new JSONException("Ungültige Supportart");
        return new JSONObject()
                .put("id", id)
                .put("subject", "PTP Support – " + label + ": " + subject)
                .put("number", "Support · " + subject)
                .put("body", label + "\nBetreff: " + subject + "\nName: " + name
                        + "\nE-Mail für Rückfragen: " + replyEmail + "\nApp-Version: " + appVersion
                        + "\nGerätekennung: " + installationId + "\n\n" + message);
    }
}

/*
 * Merges a defaults JSON into stored settings JSON once. initialize returns the defaults when
 * nothing is stored; otherwise it fills empty lists, blank document texts, a blank mail recipient
 * and the crane section from the defaults, then sets testSeedVersion to 1. lists, document and
 * mail change the target object in place, and the crane section is treated the same way with its
 * own list keys.
 */
package de.elnovia.kostenrechner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TestDefaults {
    private TestDefaults() {}

    private static void lists(JSONObject target, JSONObject defaults, String[] keys) throws JSONException {
        for (String key : keys) {
            JSONArray current = target.optJSONArray(key);
            // A missing or empty array is replaced by the default array, while a non-empty one is
            // kept unchanged; getJSONArray throws JSONException when the defaults lack a listed
            // key.
            if (current == null || current.length() == 0) target.put(key, defaults.getJSONArray(key));
        }
    }

    private static void document(JSONObject target, JSONObject defaults) throws JSONException {
        JSONObject current = target.optJSONObject("document");
        if (current == null) { target.put("document", defaults.getJSONObject("document")); return; }
        JSONObject d = defaults.getJSONObject("document");
        String[] keys = {"address", "contact", "footer", "terms", "", "waiver", "notice"};
        // Only blank texts are filled, and only from keys the defaults have.
        for (String key : keys) if (current.optString(key).trim().isEmpty() && d.has(key)) current.put(key, d.getString(key));
    }

    private static void mail(JSONObject target, JSONObject defaults) throws JSONException {
        JSONObject current = target.optJSONObject("mail");
        // A missing mail object is taken whole; otherwise only a blank recipient is filled.
        if (current == null) { target.put("mail", defaults.getJSONObject("mail")); return; }
        if (current.optString("recipient").trim().isEmpty())
            current.put("recipient", defaults.getJSONObject("mail").getString("recipient"));
    }

    public static String initialize(String existing, String defaults) throws JSONException {
        JSONObject d = new JSONObject(defaults);
        // With nothing stored, the parsed defaults are returned, re-serialized.
        if (existing == null || existing.isEmpty()) return d.toString();
        JSONObject current = new JSONObject(existing);
        // A testSeedVersion of 1 or more means seeding already ran, so the stored text is returned
        // as it is.
        if (current.optInt("testSeedVersion", 0) >= 1) return existing;
        lists(current, d, new String[]{"vehicles", "extras", "storage", "surcharges", "orderTypes", "employees", "partyTypes", "contacts"});
        document(current, d); mail(current, d);
        JSONObject currentCrane = current.optJSONObject("crane");
        if (currentCrane == null) current.put("crane", d.getJSONObject("crane"));
        else {
            JSONObject dc = d.getJSONObject("crane");
            lists(currentCrane, dc, new String[]{"cranes", "tonnages", "equipment", "employees", "contacts"});
            document(currentCrane, dc); mail(currentCrane, dc);
        }
        // The marker keeps later calls from filling again values the user has since cleared.
        current.put("testSeedVersion", 1);
        return current.toString();
    }
}

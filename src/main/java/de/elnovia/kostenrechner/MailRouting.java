/*
 * Decides whether a mail of a given kind is sent, based on the caller's on/off settings for
 * invoices, crane copies and rental copies.
 */
package de.elnovia.kostenrechner;

public final class MailRouting {
    private MailRouting() {}

    public static boolean enabled(String kind, boolean invoice, boolean craneCopy) {
        // With this overload rentalCopy is always false, so the kind rental is never enabled.
        return enabled(kind, invoice, craneCopy, false);
    }

    public static boolean enabled(String kind, boolean invoice, boolean craneCopy, boolean rentalCopy) {
        if ("rental".equals(kind)) return rentalCopy;
        if ("support".equals(kind) || "customer".equals(kind)) return true;
        // Any kind not matched above, including null, falls back to the invoice setting.
        return "crane".equals(kind) ? craneCopy : invoice;
    }
}

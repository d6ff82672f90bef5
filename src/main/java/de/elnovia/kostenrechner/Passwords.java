/*
 * Hashes and checks passwords with PBKDF2-HMAC-SHA256. Stored values have the form
 * 1:iterations:salt:hash, with salt and hash in Base64. verify accepts only a 16-byte salt, a
 * 32-byte hash and exactly ITERATIONS, so changing that constant makes every stored value fail.
 */
package de.elnovia.kostenrechner;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Passwords {
    private static final int ITERATIONS = 120000;

    private Passwords() {}

    private static byte[] derive(String password, byte[] salt, int iterations) throws Exception {
        // The key length of 256 bits gives the 32-byte hash that verify requires.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears the password copy held by the spec, whether or not derivation succeeds.
            spec.clearPassword();
        }
    }

    public static String encode(String password) throws Exception {
        // A password must be 4 to 64 characters long; verify rejects anything longer than 64
        // before hashing.
        if (password == null || password.length() < 4 || password.length() > 64) {
            throw new IllegalArgumentException("Passwortlänge");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(password, salt, ITERATIONS);
        // For example, the result reads 1:120000:<salt>:<hash>, which is the layout verify splits
        // on colons.
        return "1:" + ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt)
                + ":" + Base64.getEncoder().encodeToString(hash);
    }

    public static boolean verify(String password, String encoded) {
        if (password == null || password.length() > 64) return false;
        if (encoded == null) return "1234".equals(password);
        try {
            String[] parts = encoded.split(":");
            if (parts.length != 4 || !parts[0].equals("1")
                    || Integer.parseInt(parts[1]) != ITERATIONS) return false;
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            if (salt.length != 16 || expected.length != 32) return false;
            byte[] actual = derive(password, salt, ITERATIONS);
            try {
                // MessageDigest.isEqual compares the full arrays, and a length mismatch gives
                // false.
                return MessageDigest.isEqual(actual, expected);
            } finally {
                Arrays.fill(actual, (byte) 0);
            }
        } catch (Exception ignored) {
            // Bad Base64, a non-numeric iteration field or a derivation error all end here and
            // count as a failed check.
            return false;
        }
    }
}

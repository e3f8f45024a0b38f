/*
 * Turns strings into Base64 text and into lowercase hex digests (SHA-256, SHA-512, MD5) for the
 * request builders that compute login values. Each digest method hashes the string and writes
 * every byte as two hex digits. Instead of throwing, it returns "" when the algorithm or encoding
 * is unavailable. A null input hashes zero bytes rather than failing.
 */
package ai.milera.sdk.gi.requesthandler;

import ai.milera.sdk.discovery.utils.SdkLogs;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class EncryptionUtil {

    private static final String TAG = "EUtil";

    /**
     * Bytes come from the platform default charset. Base64.DEFAULT wraps long output and ends it
     * with a newline, which is why callers strip "\n" from the result.
     */
    static String getBase64EncodedValue(final String value){
        byte[] array = value.getBytes();
        return Base64.encodeToString(array, 0, array.length, Base64.DEFAULT);
    }

    private static final String SHA_256 = "SHA-256";
    private static final String SHA_512 = "SHA-512";

    static String getSha256(final String pass) {

        try {
            MessageDigest md = MessageDigest.getInstance(SHA_256);

            // a null input yields an empty hash string
            byte[] byteData = pass == null? new byte[]{}: md.digest(pass.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : byteData) {
                // Adding 0x100 always gives a three-digit hex string, and dropping its leading 1
                // keeps the zero. For example, byte 0x0A gives 266, then "10a", then "0a", so the
                // result is 64 chars.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            SdkLogs.Companion.e(TAG, "encountered exception", e);
            return "";
        }
    }

    static String getSha512(final String pass) {

        try {
            MessageDigest md = MessageDigest.getInstance(SHA_512);

            // a null input yields an empty hash string
            byte[] byteData = pass == null? new byte[]{}: md.digest(pass.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : byteData) {
                // Uses the same two-digit formatting as the SHA-256 helper and gives 128 hex chars
                // for the 64-byte digest.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            SdkLogs.Companion.e(TAG, "encountered exception", e);
            return "";
        }
    }

    private static final String MD5 = "MD5";
    //md5 calculation
    static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // Unlike the SHA helpers, this uses the platform default charset.
            digest.update(s == null? new byte[]{}: s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit hex to two chars, so 0x05 becomes "05" and the result is
                // always 32 chars.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            SdkLogs.Companion.e(TAG, "encountered exception", e);
        }
        return "";
    }
}

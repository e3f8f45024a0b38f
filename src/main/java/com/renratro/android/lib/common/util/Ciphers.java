/*
 * Builds AES/CBC/PKCS5Padding ciphers and wraps streams with them for encrypting and decrypting.
 * initCipher fetches the app Context from ConfigurationInstanceManager, derives a 256-bit key by
 * hashing the device's ANDROID_ID with SHA-256, and pairs it with a 16-byte IV from createIv. The
 * stream methods call initCipher with the matching mode. Key and IV depend on no caller input, so
 * streams opened at different times use the same pair and can read each other's output.
 */
package com.renratro.android.lib.common.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ciphers
{
    private static final String TRANSFORMATION_MODE = "AES/CBC/PKCS5Padding";
    private static final String TRANSFORMATION_ALGO = "AES/CBC/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";

    private static final Logger sLogger = LoggerFactory.getLogger(Ciphers.class);

    public static CipherOutputStream openEncryptionStream(final OutputStream outputStream)
    {
        final Cipher cipher = initCipher(Cipher.ENCRYPT_MODE);
        return new CipherOutputStream(outputStream, cipher);
    }

    public static CipherInputStream openDecryptionStream(final InputStream in)
    {
        final Cipher cipher = initCipher(Cipher.DECRYPT_MODE);
        return new CipherInputStream(in, cipher);
    }

    /**
     * Any failure is logged and yields null rather than an exception. This includes a missing
     * AppContext or a null ANDROID_ID reaching getBytes.
     */
    public static Cipher initCipher(final int opMode)
    {
        try
        {
            final Context context = (Context)ConfigurationInstanceManager.getInstance().get("AppContext");
            final Key key = createKey(context);
            // Called with null, so createIv takes its early return and the IV is the newly
            // allocated 16-byte array as is.
            final byte[] iv = createIv(null);
            final Cipher cipher = createCipher();
            cipher.init(opMode, key, new IvParameterSpec(iv));
            return cipher;
        }
        catch(Exception e)
        {
            sLogger.error("Unable to create Cipher for SharedPreferences", e);
            return null;
        }
    }

    public static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        return Cipher.getInstance(TRANSFORMATION_MODE);
    }

    public static Key createKey(final Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final byte[] keyBytes = Ciphers.createKeyBytes(androidId);
        return new SecretKeySpec(keyBytes, TRANSFORMATION_MODE);
    }

    /**
     * The digest length is fixed, so phrases of any length give a key of the same size. A null
     * phrase throws NullPointerException at getBytes.
     */
    public static byte[] createKeyBytes(final String keyPhrase) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Calculate secret key by using SHA-256 digest (which is 32 bytes is length and is 256 bits)
        final MessageDigest messageDigest = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        messageDigest.reset();
        return messageDigest.digest(keyPhrase.getBytes("UTF-8"));
    }

    /**
     * @param guid
     *         the unique key used to create the Initialization Vector
     *
     * @return Initialization Vector
     *
     * @throws UnsupportedEncodingException
     */
    public static byte[] createIv(final String guid) throws UnsupportedEncodingException
    {

        // each character of KEY is xor'ed into a byte of the result
        final int messageDigestLength = 16;
        final byte[] shortKey = new byte[messageDigestLength];
        // Null or empty input returns the array without any XOR applied.
        if(TextUtils.isEmpty(guid))
        {
            return shortKey;
        }

        final byte[] keyBytes = guid.getBytes("UTF-8");

        int i = 0;
        // Loops once per char, folding byte i into slot i % 16. With a 20-character ASCII guid,
        // bytes 0 to 15 fill slots 0 to 15 and bytes 16 to 19 are XORed into slots 0 to 3.
        while(i < guid.length())
        {
            shortKey[i % messageDigestLength] ^= keyBytes[i];
            i++;
        }
        return shortKey;
    }
}

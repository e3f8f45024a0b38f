package com.renratro.android.lib.common.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.LruCache;

import com.renratro.android.lib.common.util.Ciphers;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * SharedPreferences wrapper that stores both keys and values encrypted; all typed values are
 * stored as strings.
 */
public class SecuredSharedPreferences implements SharedPreferences
{
	private final SharedPreferences mSharedPreferences;
	private final Key mCipherKey;
	private final Cipher mEncryptCipher;
	private final Cipher mDecryptCipher;

	private final Map<String, String> mEncryptedKeys = new HashMap<>();
	private final Object mEncryptedKeysLock = new Object();

	/**
	 * Caches are keyed by salt plus plaintext and by ciphertext, so repeated reads and writes skip
	 * the cipher.
	 */
	private LruCache<String, String> mEncryptionCache = new LruCache<>(50);
	private LruCache<String, String> mDecryptionCache = new LruCache<>(50);

	public SecuredSharedPreferences(Context context, String name)
	{
		mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		try
		{
			mCipherKey = Ciphers.createKey(context);
			mEncryptCipher = Ciphers.createCipher();
			mDecryptCipher = Ciphers.createCipher();
		} catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Key encryption uses a null salt, so the same key always maps to the same stored name and
	 * lookups by name work.
	 */
	private String getEncryptedKey(String key)
	{
		// Attempt to retrieve the cached encrypted key
		String encryptedKey;
		synchronized (mEncryptedKeysLock)
		{
			encryptedKey = mEncryptedKeys.get(key);
		}

		// The encryption process is pretty costly. We don't want to
		// do it in a synchronized block as it may block all callers.
		// Perform the encryption outside of a synchronized block. Worst
		// case we encounter a race condition and perform the encryption
		// twice. The other alternative is that all accesses to datastore
		// preferences are slow.
		if (encryptedKey != null)
		{
			return encryptedKey;
		}

		// Encrypt the key
		encryptedKey = encrypt(key, null);

		// Attempt to cache the encrypted key
		synchronized (mEncryptedKeysLock)
		{
			mEncryptedKeys.put(key, encryptedKey);
		}

		return encryptedKey;
	}

	/**
	 * Reverse lookup is a linear scan of the key map, so cost grows with the number of keys seen.
	 */
	private String getDecryptedKey(String encryptedKey)
	{
		String decryptedKey;

		// Attempt to find the key in our
		// cache
		synchronized (mEncryptedKeysLock)
		{
			for (Map.Entry<String, String> entry : mEncryptedKeys.entrySet())
			{
				if (entry.getValue().equals(encryptedKey))
				{
					decryptedKey = entry.getKey();
					return decryptedKey;
				}
			}
		}

		// Decrypt it
		decryptedKey = decrypt(encryptedKey, null);

		// Cached the encrypted and decrypted key
		synchronized (mEncryptedKeysLock)
		{
			// Storing the pair lets later getEncryptedKey calls for this key skip encryption.
			mEncryptedKeys.put(decryptedKey, encryptedKey);
		}

		return decryptedKey;
	}

	private String encrypt(String data, String salt)
	{
		// With a null salt the cache key begins with the text "null", since string concatenation
		// renders null that way.
		String encrypted = mEncryptionCache.get(salt + data);
		if (encrypted != null)
		{
			return encrypted;
		}

		// Perform the encryption in a synchronized block
		// to make certain that only one caller is using
		// the cipher instance at a time. The alternative
		// is that a new cipher instance is created for
		// every caller.
		synchronized (mEncryptCipher)
		{
			try
			{
				// Convert the data to bytes
				byte[] dataBytes = data.getBytes("UTF-8");

				// Change the initialization vector (IV) on the cipher
				byte[] iv = Ciphers.createIv(salt);
				// The IV comes from the salt, which for values is the preference key, so equal
				// values under different keys encrypt differently.
				mEncryptCipher.init(Cipher.ENCRYPT_MODE, mCipherKey, new IvParameterSpec(iv));

				// Encrypt the data
				byte[] results = mEncryptCipher.doFinal(dataBytes);

				// Base-64 encode the encrypted data. This encoding ensures that we handle unprintable character.
				encrypted = Base64.encodeToString(results, Base64.NO_WRAP);

				// Cache result in both caches
				mEncryptionCache.put(salt + data, encrypted);
				// The decryption cache maps ciphertext to salt plus plaintext, while decrypt reads
				// it back under salt plus ciphertext; the two entry formats differ.
				mDecryptionCache.put(encrypted, salt + data);

			} catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return encrypted;
	}

	private String decrypt(String data, String salt)
	{
		String decrypted = mDecryptionCache.get(salt + data);
		if (decrypted != null)
		{
			return decrypted;
		}

		// Perform the decryption in a synchronized block
		// to make certain that only one caller is using
		// the cipher instance at a time. The alternative
		// is that a new cipher instance is created for
		// every caller.
		synchronized (mDecryptCipher)
		{
			try
			{
				// Convert the data to bytes
				byte[] dataBytes = data.getBytes("UTF-8");

				// Decode the data
				byte[] decodedData = Base64.decode(dataBytes, Base64.NO_WRAP);

				// Change the initialization vector (IV) on the cipher
				byte[] iv = Ciphers.createIv(salt);
				// Decryption must use the same salt as encryption to rebuild the matching IV.
				mDecryptCipher.init(Cipher.DECRYPT_MODE, mCipherKey, new IvParameterSpec(iv));

				// Decrypt the data
				byte[] results = mDecryptCipher.doFinal(decodedData);

				// Convert the data back to a string
				decrypted = new String(results, "UTF-8");

				// Cache result in both caches
				mEncryptionCache.put(salt + decrypted, data);
				mDecryptionCache.put(salt + data, decrypted);

			} catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return decrypted;
	}

	@Override
	public Map<String, String> getAll()
	{
		Map<String, ?> map = mSharedPreferences.getAll();
		Map<String, String> mapOfStrings = new HashMap<>(map.size());

		// Go through the map and decrypt each of the keys and values.
		for (Map.Entry<String, ?> entry : map.entrySet())
		{
			String encryptedKey = entry.getKey();
			// Every stored value is expected to be an encrypted string; a non-string entry would
			// fail to decrypt and throw.
			String encryptedValue = entry.getValue().toString();
			String key = getDecryptedKey(encryptedKey);
			// The decrypted key is the salt for its value, matching putString.
			String value = decrypt(encryptedValue, key);
			mapOfStrings.put(key, value);
		}

		return mapOfStrings;
	}

	@Override
	public String getString(String key, String defValue)
	{
		String encryptedKey = getEncryptedKey(key);
		String encryptedValue = mSharedPreferences.getString(encryptedKey, null);
		// A missing key returns the default without touching the cipher.
		return (encryptedValue != null) ? decrypt(encryptedValue, key) : defValue;
	}

	@Override
	public int getInt(String key, int defValue)
	{
		String strValue = getString(key, Integer.toString(defValue));
		// The default passes through as a string and is parsed back; a stored non-numeric string
		// throws NumberFormatException.
		return Integer.parseInt(strValue);
	}

	@Override
	public long getLong(String key, long defValue)
	{
		String strValue = getString(key, Long.toString(defValue));
		return Long.parseLong(strValue);
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		String strValue = getString(key, Float.toString(defValue));
		return Float.parseFloat(strValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		String strValue = getString(key, Boolean.toString(defValue));
		// Any stored text other than "true" (any case) reads as false.
		return Boolean.parseBoolean(strValue);
	}

	@Override
	public Set<String> getStringSet(String s, Set<String> set)
	{
		return null;
	}

	@Override
	public boolean contains(String key)
	{
		String encryptedKey = getEncryptedKey(key);
		return mSharedPreferences.contains(encryptedKey);
	}

	@Override
	public Editor edit()
	{
		return new SecuredEditor(this, mSharedPreferences);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Editor that encrypts keys and values before handing them to the wrapped editor.
	 */
	private static final class SecuredEditor implements Editor
	{
		private final SecuredSharedPreferences mSecuredSharedPreferences;
		private final SharedPreferences.Editor mEditor;

		public SecuredEditor(SecuredSharedPreferences securedSharedPreferences, SharedPreferences preferences)
		{
			mSecuredSharedPreferences = securedSharedPreferences;
			mEditor = preferences.edit();
		}

		@Override
		public Editor putString(String key, String value)
		{
			String encryptedKey = mSecuredSharedPreferences.getEncryptedKey(key);
			// The plaintext key salts the value, so a value cannot be read back under a different
			// key.
			String encryptedValue = mSecuredSharedPreferences.encrypt(value, key);
			mEditor.putString(encryptedKey, encryptedValue);
			return this;
		}

		@Override
		public Editor putInt(String key, int value)
		{
			String strValue = Integer.toString(value);
			return putString(key, strValue);
		}

		@Override
		public Editor putLong(String key, long value)
		{
			String strValue = Long.toString(value);
			return putString(key, strValue);
		}

		@Override
		public Editor putFloat(String key, float value)
		{
			String strValue = Float.toString(value);
			return putString(key, strValue);
		}

		@Override
		public Editor putBoolean(String key, boolean value)
		{
			String strValue = Boolean.toString(value);
			return putString(key, strValue);
		}

		@Override
		public Editor remove(String key)
		{
			String encryptedKey = mSecuredSharedPreferences.getEncryptedKey(key);
			mEditor.remove(encryptedKey);
			return this;
		}

		@Override
		public Editor clear()
		{
			// Clears every entry in the underlying file, including ones not written through this
			// wrapper.
			mEditor.clear();
			return this;
		}

		@Override
		public boolean commit()
		{
			return mEditor.commit();
		}

		@Override
		public void apply()
		{
			mEditor.apply();
		}

		@Override
		public Editor putStringSet(String s, Set<String> set)
		{
			return this;
		}
	}
}

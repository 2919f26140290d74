/*
 * Stores strings in a private SharedPreferences file, encrypting and Base64-encoding each value,
 * and also encrypts each key when a mac algorithm is given. The constructor creates the ciphers,
 * derives one key from the SHA-256 digest of the passphrase, and initialises every cipher with it
 * before opening the file. putString and getString apply the same key transformation, so a stored
 * value is found again only with identical constructor arguments. Checked crypto and encoding
 * failures are rethrown as CipherRuntimeException.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPreferences
{
    private final SharedPreferences prefs;
    private final Cipher encryptor;
    private final Cipher decryptor;
    private final Cipher macCipher;
    private final boolean hasMac;

    public EncryptedPreferences(Context context, String fileName, String encryptionKey, String transformation, byte[] initVector, String macAlgo)
    {
        try
        {
        	encryptor = Cipher.getInstance( transformation );
        	decryptor = Cipher.getInstance( transformation );

    		// hasMac must be set before initCiphers, which reads it to decide whether to
    		// initialise macCipher.
    		hasMac = macAlgo!=null && macAlgo.length() > 0;
    		macCipher = hasMac ? Cipher.getInstance( macAlgo ) : null;

			initCiphers(encryptionKey, transformation, initVector);
			
            prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
        catch (GeneralSecurityException e)
        {
            throw new CipherRuntimeException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CipherRuntimeException(e);
        }
    }

    public String getString(String key, String defValue)
    {
    	String keyMac = applyMac(key);
        // A missing entry returns defValue without touching the cipher. A stored value is
        // Base64-decoded, decrypted and read as UTF-8.
        if (prefs.contains(keyMac))
        {
            String encrypted = prefs.getString(keyMac, "");
            return decryptString(encrypted);
        }
        else
        {
            return defValue;
        }
    }

    public void putString(String key, String value)
    {
        // A null or empty value deletes the entry instead of storing it, so reading the key back
        // gives defValue.
        if (value != null && value.length() != 0)
        {
            putEncrypted(applyMac(key), value);
        }
        else
        {
            prefs.edit().remove(applyMac(key)).commit();
        }
    }

    private String applyMac(String key)
    {
    	// Keys go through the same encrypt-then-Base64 path as values, but use macCipher.
    	return hasMac ? encryptString(key, macCipher) : key;
	}

	private void putEncrypted(String key, String value)
    {
        String encrypted = encryptString(value, encryptor);
        prefs.edit().putString(key, encrypted).commit();
    }

    protected IvParameterSpec createIv(byte[] initVector){
	    byte[] iv = new byte[encryptor.getBlockSize()];
	    // initVector must hold at least one cipher block of bytes, for instance 16 for a 16-byte
	    // block. Only that prefix is used.
	    System.arraycopy(initVector, 0, iv, 0, encryptor.getBlockSize());
	    return new IvParameterSpec(iv);
	}

	protected byte[] sha256(String base) throws UnsupportedEncodingException, NoSuchAlgorithmException {
	    MessageDigest mda = MessageDigest.getInstance("SHA-256");
	    mda.reset();
	    byte[] bytes = mda.digest(base.getBytes("UTF-8"));
	    return bytes;
	}

    protected void initCiphers(final String secretKey, final String algo, byte[] initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    	IvParameterSpec ivSpec = initVector!=null ? createIv(initVector) : null;
    	// The SHA-256 digest gives a 32-byte key whatever the passphrase length.
    	SecretKeySpec secretKeySpec = deriveKey(secretKey, algo);

    	if( ivSpec!=null )encryptor.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
    	else encryptor.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		if( ivSpec!=null )decryptor.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		else decryptor.init(Cipher.DECRYPT_MODE, secretKeySpec);
		
		// macCipher is initialised without an IV even when the value ciphers use one.
		if( hasMac ) macCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
	}

    protected SecretKeySpec deriveKey(final String secretKey, final String algo) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    	byte[] bytes = sha256(secretKey);
        return new SecretKeySpec(bytes, algo);
    }

	protected String decryptString(String encrypted)
    {
        byte[] bytes;
        try
        {
            bytes = Base64Codec.decode(encrypted, 0);
        }
        catch (IOException e)
        {
            throw new CipherRuntimeException(e);
        }
        bytes = runCipher(decryptor, bytes);
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CipherRuntimeException(e);
        }
    }

    protected String encryptString(String value, Cipher cipher)
    {
        byte[] bytes;
        try
        {
            bytes = runCipher(cipher, value.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CipherRuntimeException(e);
        }
        try
        {
            return Base64Codec.encodeToString(bytes, 0);
        }
        catch (IOException e)
        {
            throw new CipherRuntimeException(e);
        }
    }

    private static byte[] runCipher(Cipher cipher, byte[] bytes)
    {
        try
        {
            // doFinal returns the cipher to its initialised state, so the shared instances can be
            // reused call after call.
            return cipher.doFinal(bytes);
        }
        catch (Exception e)
        {
            throw new CipherRuntimeException(e);
        }
    }
}

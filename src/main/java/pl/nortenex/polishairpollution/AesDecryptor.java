/*
 * Turns a hex string into bytes and decrypts them with AES in CBC mode without padding. The key
 * and IV are built once in the constructor, which must run before decrypt. Every call to decrypt
 * reuses the same cipher object.
 */
package pl.nortenex.polishairpollution;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private String ivString;
    private String keyString;
    private IvParameterSpec iv;
    private SecretKeySpec secretKey;
    private Cipher cipher;

    AesDecryptor() {
        ivString = "YOUR_AES_IV_HERE";  //16 bytes
        keyString = "YOUR_AES_KEY_16B";  //16 bytes

        iv = new IvParameterSpec(ivString.getBytes());
        secretKey = new SecretKeySpec(keyString.getBytes(), "AES");
        try
        {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.toString();
        }
        catch (NoSuchPaddingException e)
        {
            e.toString();
        }
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {10, -1}. Null or fewer than two characters
     * yields null, and an odd trailing digit is dropped.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        } else if (hex.length() < 2) {
            return null;
        } else {
            int len = hex.length() / 2;
            byte[] buffer = new byte[len];

            for (int i = 0; i < len; ++i) {
                buffer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    /**
     * Re-initialises the cipher on each call, so every message starts its CBC chain from the same
     * IV. With NoPadding the decoded input must be a whole number of 16-byte blocks. Any failure
     * is rethrown as a plain Exception that carries only the message.
     */
    byte[] decrypt(String what) throws Exception
    {
        try
        {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return cipher.doFinal(hexToBytes(what));
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
}

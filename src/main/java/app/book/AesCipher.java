/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as uppercase hex text. encryptString and decryptString both get their key from loadKey, which
 * turns the built-in hex key text into raw bytes, then hand off to encryptAes or decryptAes.
 * bytesToHex and hexToBytes convert between ciphertext bytes and text. Both string methods catch
 * every exception and return null on failure.
 */
package app.book;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    // placeholder key: 32 ASCII hex digits
    public static byte[] keyBytes = {
                         0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,
                         0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,
                         0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,
                         0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30};    
    
    /**
     * Writes the high nibble, then the low one. Masking with 0x0f drops the sign bits that >>
     * copies for a negative byte, so -1 gives "FF" instead of a negative index.
     */
    private static void appendHexByte(StringBuffer buf, byte b) {
        buf.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f))
           .append("0123456789ABCDEF".charAt(b & 0x0f));
    }

    
    /**
     * Reads two characters per byte, so an odd trailing character is ignored and a non-hex pair
     * throws NumberFormatException. For example, "0aFF" gives {10, -1}, because 255 wraps in
     * byteValue.
     */
    public static byte[] hexToBytes(String sSrc) {
        int nLen = sSrc.length() / 2; // two hex digits per byte
        byte[] baKeyword = new byte[nLen];
        for (int i = 0; i < baKeyword.length; i++) {
            baKeyword[i] = Integer.valueOf(sSrc.substring( 2 * i, 2 * i + 2),
                    16).byteValue();
        }
        return baKeyword;
    }

    // The passed key is ignored; the built-in key is always used.
    private static byte[] loadKey(byte[] key) {
        // The 32 key characters become 16 raw bytes, and those bytes are the key for both
        // directions.
        return hexToBytes(new String(keyBytes, 0, 32));    		
    }

    private static byte[] encryptAes(byte[] rawKey, byte[] clear)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                    NoSuchAlgorithmException, BadPaddingException,
                    IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // A new Cipher is built on each call, so no cipher state is carried between calls. PKCS5
        // pads up to the next full block: 5 input bytes become 16, and 16 become 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(clear);
    }

    public static String encryptString(String key, String input) {
        byte[] encrypted = null;
        String encrypt_string = null;
        try {
            // key.getBytes() and input.getBytes() run inside the try, so a null key or input gives
            // null, like any cipher failure. Both strings are encoded with the platform default
            // charset.
            encrypted =
                    encryptAes(loadKey(key.getBytes()), input.getBytes());
        } catch (Exception e) {
        }
        if (encrypted != null) {
            encrypt_string = bytesToHex(encrypted);
        }
        return encrypt_string;
    }
    
    public static String bytesToHex(byte[] pBytes)
    {
        // A null array gives an empty string, not null.
        if(pBytes!=null)
        {
            // Each byte yields two characters, so the capacity is preset to twice the length.
            StringBuffer sb = new StringBuffer(pBytes.length*2);
            for(int i=0;i<pBytes.length;i++)
            {
                appendHexByte(sb,pBytes[i]);
            }
            return sb.toString();
        }
        return "";
    }


    private static byte[] decryptAes(byte[] raw, byte[] encrypted)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                    NoSuchAlgorithmException, BadPaddingException,
                    IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(encrypted);
    }

    public static String decryptString(String key, String input) {
        String decrypt_string = null;
        byte[] decrypted = null;
        try {
            // The input must be hex whose byte count is a multiple of the block size, or doFinal
            // throws. A padding mismatch also throws; either way the method returns null.
            byte[] bendrypt = hexToBytes(input);
    
            decrypted =
                    decryptAes(loadKey(key.getBytes()), bendrypt);
            // Decoded with the default charset, matching the getBytes call in encryptString.
            decrypt_string = new String(decrypted);
        } catch (Exception e) {
        }
        return decrypt_string;
    }


}

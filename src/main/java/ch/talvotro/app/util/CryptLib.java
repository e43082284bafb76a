package ch.talvotro.app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC decryption of the scanned QR payloads, with keys made from a SHA-256 hex digest.
 */
public class CryptLib {

    /**
     * The first length hex characters of the SHA-256 digest of text's UTF-8 bytes.
     */
    public static String SHA256(String text, int length) throws GeneralSecurityException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.length() > length ? hex.substring(0, length) : hex.toString();
    }

    /**
     * Decrypts base64 text with AES/CBC/PKCS5Padding; key and iv are used as their UTF-8 bytes.
     */
    public String decrypt(String base64, String key, String iv) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
    }
}

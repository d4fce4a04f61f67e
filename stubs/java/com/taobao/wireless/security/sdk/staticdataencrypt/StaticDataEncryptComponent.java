// Stand-in for the Taobao Security Guard SDK's static data encryption, which no registry serves. It is
// real, reversible encryption: AES-128/CBC/PKCS5 with the key taken from SHA-256 of the appKey. The IV
// is the first 16 bytes of HMAC-SHA256(key, data), so the same data always encrypts the same way, as
// static encryption does; the output is Base64 (no wrap) of IV + ciphertext. decrypt() is the inverse,
// for a server stand-in to read what the app sent.
package com.taobao.wireless.security.sdk.staticdataencrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StaticDataEncryptComponent implements IStaticDataEncryptComponent {
    private static final int IV_LENGTH = 16;

    @Override
    public String staticSafeEncrypt(int mode, String appKey, String data) {
        return encrypt(appKey, data);
    }

    /**
     * @return the Base64 of IV + AES ciphertext, or null without an appKey or data
     */
    public static String encrypt(String appKey, String data) {
        if (appKey == null || appKey.isEmpty() || data == null) {
            return null;
        }
        try {
            byte[] key = key(appKey);
            byte[] plain = data.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of encrypt.
     *
     * @return the plain text, or null if the input was not made by encrypt with this appKey (its IV is checked)
     */
    public static String decrypt(String appKey, String encrypted) {
        if (appKey == null || appKey.isEmpty() || encrypted == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            byte[] key = key(appKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            // The IV is the HMAC of the plain text: a wrong key whose output happens to unpad fails here.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            if (!Arrays.equals(Arrays.copyOf(mac.doFinal(plain), IV_LENGTH), Arrays.copyOf(in, IV_LENGTH))) {
                return null;
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] key(String appKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, 16);
    }
}

/*
 * Derives an AES key by hashing arbitrary key bytes with SHA-256, then encrypts strings to Base64
 * text and decrypts that text back. Callers build a key once with aesKey and pass the same key to
 * both aesEncrypt and aesDecrypt. Decryption undoes encryption's steps in reverse order:
 * Base64-decode, decrypt, then turn the bytes into a string.
 */
package com.library.crypto;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * Used both to tag the key and to pick the cipher, so the key and the ciphers always name the
     * same algorithm.
     */
    public static  String ALGORITHM = "AES";

    @NonNull
    public static SecretKeySpec aesKey(byte[] keyBytes) throws NoSuchAlgorithmException {
        // A SHA-256 digest is always 32 bytes, so any input length gives a 256-bit AES key; a
        // 5-byte password and a 100-byte one both yield 32 bytes.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(keyBytes);
        byte[] byteData = md.digest();
        return new SecretKeySpec(byteData, 0, byteData.length, ALGORITHM);
    }

    @NonNull
    public static String aesEncrypt(String content, SecretKeySpec secretKeySpec) throws IllegalArgumentException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {

        Cipher input = Cipher.getInstance(ALGORITHM);

        input.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        // Perform the encryption
        byte[] result = input.doFinal(content.getBytes());
        // Base64.DEFAULT adds line breaks, which aesDecrypt's decode with the same flag accepts.
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    @NonNull
    public static String aesDecrypt(String encrypted, SecretKeySpec secretKeySpec) throws IllegalArgumentException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // The text must be the Base64 output of aesEncrypt made with an equal key, or doFinal
        // throws.
        byte[] encodedBytes =Base64.decode(encrypted, Base64.DEFAULT);
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.DECRYPT_MODE, secretKeySpec);
        byte[] decodedBytes = c.doFinal(encodedBytes);
        return new String(decodedBytes);
    }
}

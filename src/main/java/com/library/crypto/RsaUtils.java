package com.library.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA helpers for the QR access code. The public key goes to the server as Base64(X.509) and the
 * private key is stored as Base64(PKCS#8). rsaEncrypt signs-by-encrypting with the private key, so
 * the server decrypts with the public key; the text must fit one block (245 bytes for 2048 bits).
 */
public class RsaUtils {

    public static String ALGORITHM = "RSA";
    public static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static KeyPair keyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static PrivateKey getPrivateKey(byte[] pkcs8) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /**
     * Returns the cipher text as Base64 (DEFAULT, so with line breaks), ready to go into a QR code.
     */
    public static String rsaEncrypt(String plain, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] result = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(result, Base64.DEFAULT);
    }
}

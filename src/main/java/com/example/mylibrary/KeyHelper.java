/*
 * Builds a hybrid-encryption envelope. A random 128-bit AES key and a 16-byte IV encrypt the text
 * in CBC mode, the AES key is encrypted under an RSA public key, and the ciphertext is signed with
 * an RSA private key. hybridEncrypt calls generateAesKeyAndIv, encryptData, encryptAesKeyWithRSA
 * and signData in that order, then Base64-encodes each result into a JSON string. decryptData
 * reverses encryptData when given the same key and IV. No state is kept between calls; each method
 * builds its own Cipher, KeyFactory or Signature.
 */
package com.example.mylibrary;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyHelper {

    /**
     * Shared by encryptData and decryptData so both sides agree on mode and padding. Padding
     * always adds at least one byte, so 20 plaintext bytes become 32 ciphertext bytes, and 16
     * bytes also become 32.
     */
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    /**
     * Measured in bits, so the encoded key is 16 bytes.
     */
    private static final int AES_KEY_SIZE = 128;

    public static byte[] decryptData(byte[] encryptedData, byte[] aesKey, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
        // CBC needs the IV to match the 16-byte block size, otherwise init throws.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        return cipher.doFinal(encryptedData);
    }

    public static byte[] encryptAesKeyWithRSA(byte[] aesKey, String publicKeyStr) throws Exception {

        // The basic decoder rejects line breaks and PEM header lines, so the string must be bare
        // Base64 of an X.509 SubjectPublicKeyInfo structure.
        byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyStr);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);


        // PKCS#1 v1.5 output is as long as the modulus, for example 256 bytes for a 2048-bit key;
        // the 16-byte AES key fits well under the input limit.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(aesKey);
    }

    public static byte[] encryptData(byte[] data, byte[] aesKey, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    // Returns { aesKey, iv }
    public static byte[][] generateAesKeyAndIv() throws Exception {
        byte[][] result = new byte[2][];

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(AES_KEY_SIZE);
        result[0] = keyGen.generateKey().getEncoded();

        // Matches the AES block size that CBC requires for its IV.
        result[1] = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(result[1]);

        return result;
    }

    // Encrypts with a fresh AES key, wraps the key with RSA and signs the ciphertext; result is a JSON string
    public static String hybridEncrypt(String plainText, String publicKeyStr, String privateKeyStr) throws Exception {

        byte[][] aesKeyAndIv = generateAesKeyAndIv();
        byte[] aesKey = aesKeyAndIv[0];
        byte[] iv = aesKeyAndIv[1];


        // Text is encoded as UTF-8, so the receiver must decode the plaintext bytes as UTF-8.
        byte[] encryptedData = encryptData(plainText.getBytes("UTF-8"), aesKey, iv);


        byte[] encryptedAesKey = encryptAesKeyWithRSA(aesKey, publicKeyStr);


        // Only the ciphertext bytes are signed; the IV and the wrapped key are not part of the
        // signed input.
        byte[] signature = signData(encryptedData, privateKeyStr);


        // Base64 without '=' padding, so the 16-byte IV becomes 22 characters instead of 24. The
        // Base64 alphabet contains no quotes or backslashes, so no JSON escaping is needed.
        return "{" +
                "\"iv\":\"" + Base64.getEncoder().withoutPadding().encodeToString(iv) + "\"," +
                "\"encryptedData\":\"" + Base64.getEncoder().withoutPadding().encodeToString(encryptedData) + "\"," +
                "\"encryptedAesKey\":\"" + Base64.getEncoder().withoutPadding().encodeToString(encryptedAesKey) + "\"," +
                "\"signature\":\"" + Base64.getEncoder().withoutPadding().encodeToString(signature) + "\"" +
                "}";
    }

    public static byte[] signData(byte[] data, String privateKeyStr) throws Exception {

        byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyStr);

        // The private key string must be Base64 of a PKCS#8 DER key.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);


        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }
}

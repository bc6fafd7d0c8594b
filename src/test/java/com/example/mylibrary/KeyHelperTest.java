/*
 * Tests KeyHelper's hybrid scheme from the receiving side, with the client's private key signing
 * and the server's public key wrapping. Each helper in this class uses the matching other half,
 * acting as the server would. setUp has to run before any test because it registers Bouncy Castle
 * and fills the shared static key pairs. The first test parses hybridEncrypt's JSON, decodes each
 * Base64 field, unwraps the AES key, decrypts the data and checks the signature. The other tests
 * check each step on its own.
 */
package com.example.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyHelperTest {

    /**
     * The fields must appear in exactly this order with no whitespace, so reordered or
     * pretty-printed output fails matches(). Groups 1 to 4 hold iv, encryptedData, encryptedAesKey
     * and signature.
     */
    private static final Pattern JSON = Pattern.compile(
            "\\{\"iv\":\"([^\"]*)\",\"encryptedData\":\"([^\"]*)\",\"encryptedAesKey\":\"([^\"]*)\",\"signature\":\"([^\"]*)\"}");

    private static KeyPair server;
    private static KeyPair client;

    @BeforeClass
    public static void setUp() throws Exception {
        // Stands in for Android's provider, which serves AES/CBC/PKCS7Padding.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key under PKCS#1 v1.5 can wrap at most 256 - 11 = 245 bytes, well above a
        // 16-byte AES key.
        generator.initialize(2048);
        server = generator.generateKeyPair();
        client = generator.generateKeyPair();
    }

    private static String base64(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * Decryption only succeeds if the AES key was wrapped with PKCS#1 v1.5 padding under the
     * server's public key.
     */
    private static byte[] unwrapForServer(byte[] encryptedAesKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, server.getPrivate());
        return cipher.doFinal(encryptedAesKey);
    }

    private static boolean verifiesForClient(byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(client.getPublic());
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void hybridEncryptGivesTheServerTheTextSignedByTheClient() throws Exception {
        // The non-ASCII characters show whether the text is turned into UTF-8 bytes, since the
        // result is decoded as UTF-8 below.
        String text = "Grüße, 世界";
        Matcher json = JSON.matcher(KeyHelper.hybridEncrypt(text, base64(server.getPublic()), base64(client.getPrivate())));
        assertTrue(json.matches());
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] iv = decoder.decode(json.group(1));
        byte[] encryptedData = decoder.decode(json.group(2));
        byte[] aesKey = unwrapForServer(decoder.decode(json.group(3)));

        assertEquals(text, new String(KeyHelper.decryptData(encryptedData, aesKey, iv), "UTF-8"));
        // The signature has to verify over the encrypted bytes, not over the plaintext or the iv.
        assertTrue(verifiesForClient(encryptedData, decoder.decode(json.group(4))));
    }

    @Test
    public void decryptDataGivesBackWhatEncryptDataMade() throws Exception {
        byte[][] aesKeyAndIv = KeyHelper.generateAesKeyAndIv();
        // The string is 31 bytes, so it spans two 16-byte AES blocks; with the PKCS7 padding named
        // in setUp it encrypts to 32 bytes.
        byte[] data = "more than one AES block of data".getBytes("UTF-8");
        byte[] encryptedData = KeyHelper.encryptData(data, aesKeyAndIv[0], aesKeyAndIv[1]);
        assertArrayEquals(data, KeyHelper.decryptData(encryptedData, aesKeyAndIv[0], aesKeyAndIv[1]));
    }

    // These fixed bytes are seen to fail the padding check; some other wrong keys would not.
    @Test(expected = BadPaddingException.class)
    public void decryptDataWithAnotherKeyThrows() throws Exception {
        byte[] iv = new byte[16];
        byte[] encryptedData = KeyHelper.encryptData(new byte[20], new byte[16], iv);
        byte[] otherKey = new byte[16];
        otherKey[0] = 1;
        KeyHelper.decryptData(encryptedData, otherKey, iv);
    }

    @Test
    public void generateAesKeyAndIvGivesFreshSixteenByteKeyAndIv() throws Exception {
        byte[][] first = KeyHelper.generateAesKeyAndIv();
        byte[][] second = KeyHelper.generateAesKeyAndIv();
        assertEquals(16, first[0].length);
        assertEquals(16, first[1].length);
        // Random 16-byte values almost never collide, so this check is very unlikely to fail by
        // chance.
        assertFalse(Arrays.equals(first[0], second[0]));
        assertFalse(Arrays.equals(first[1], second[1]));
    }

    @Test
    public void encryptAesKeyWithRsaWrapsTheKeyForTheServer() throws Exception {
        byte[] aesKey = KeyHelper.generateAesKeyAndIv()[0];
        assertArrayEquals(aesKey, unwrapForServer(KeyHelper.encryptAesKeyWithRSA(aesKey, base64(server.getPublic()))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void encryptAesKeyWithRsaRejectsPem() throws Exception {
        // The key is Base64 wrapped in PEM header lines and newlines, and the test expects this
        // form to raise IllegalArgumentException.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + base64(server.getPublic()) + "\n-----END PUBLIC KEY-----\n";
        KeyHelper.encryptAesKeyWithRSA(new byte[16], pem);
    }

    @Test
    public void signDataVerifiesOnlyOverTheSignedBytes() throws Exception {
        byte[] data = "order 42".getBytes("UTF-8");
        byte[] signature = KeyHelper.signData(data, base64(client.getPrivate()));
        assertTrue(verifiesForClient(data, signature));
        // Flipping the lowest bit turns 'o' (0x6F) into 'n' (0x6E), and that single change must
        // make the same signature fail.
        data[0] ^= 1;
        assertFalse(verifiesForClient(data, signature));
    }
}

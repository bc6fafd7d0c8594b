package com.example.mylibrary;

import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

// Example, not a test: prints the JSON that hybridEncrypt makes of args[0].
public class Example {

    public static void main(String[] args) throws Exception {
        // On the JVM, Bouncy Castle serves AES/CBC/PKCS7Padding as Android's provider does.
        Security.addProvider(new BouncyCastleProvider());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Base64.Encoder encoder = Base64.getEncoder();
        String serverPublicKey = encoder.encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String clientPrivateKey = encoder.encodeToString(generator.generateKeyPair().getPrivate().getEncoded());

        System.out.println(KeyHelper.hybridEncrypt(args[0], serverPublicKey, clientPrivateKey));
    }
}

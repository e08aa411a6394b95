/*
 * Checks the SDK's hashing and encryption helpers against the JDK's own implementations. It covers
 * MD5 of a string and of a file's bytes, a case-insensitive digest comparison, AES with a raw
 * 16-byte key, and RSA with a public key parsed from PEM text. The ciphertexts are checked by
 * decrypting them with standard Cipher objects, not by comparing them with fixed bytes.
 */
package com.mivaria.operate.support.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5OfTextAndFile() throws Exception {
        // md5 returns the digest as lowercase hex.
        assertEquals("5d41402abc4b2a76b9719d911017c592", Sign.md5("hello"));

        File file = tmp.newFile("dll.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // A file holding the same bytes gives the same digest, so the file's contents are what
        // gets hashed.
        assertEquals("5d41402abc4b2a76b9719d911017c592", Sign.md5(file));
        // The digest comparison ignores case: the uppercase form matches.
        assertTrue(Sign.equalMd5(file.getPath(), "5D41402ABC4B2A76B9719D911017C592"));
        assertFalse(Sign.equalMd5(file.getPath(), "d41d8cd98f00b204e9800998ecf8427e"));
        // A missing file gives false rather than an exception.
        assertFalse(Sign.equalMd5(new File(tmp.getRoot(), "missing").getPath(), "5d41402abc4b2a76b9719d911017c592"));
    }

    @Test
    public void aesEncryptsSoTheKeyDecrypts() throws Exception {
        // A 16-byte key selects AES-128.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] data = "header bytes".getBytes(StandardCharsets.UTF_8);
        byte[] cipherText = AES.encrypt(data, key);
        // The 12 bytes of data are padded to one 16-byte block, so the output is exactly one block
        // long.
        assertEquals(16, cipherText.length);

        // Decrypting with AES/ECB/PKCS5Padding and the raw key confirms that encrypt uses that
        // same mode and padding.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(data, cipher.doFinal(cipherText));
    }

    @Test
    public void rsaEncryptsWithPemPublicKeySoThePrivateKeyDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key with PKCS#1 padding can encrypt up to 117 bytes, so the 16-byte plaintext
        // fits.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The X.509 public key is Base64-encoded in 64-character lines between the PEM header and
        // footer, which is the form getPemPublicKey has to parse.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        byte[] plain = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

        byte[] cipherText = RSA.encryptByPublic(plain, RSA.getPemPublicKey(pem));

        // PKCS#1 encryption is randomized, so the test checks the ciphertext by decrypting it with
        // the private key instead of comparing bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(plain, cipher.doFinal(cipherText));
    }
}

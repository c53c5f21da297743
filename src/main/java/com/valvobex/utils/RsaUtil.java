package com.valvobex.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's public key: encrypts requests and decrypts the server's answers.
 */
public class RsaUtil {

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHieAWJA7s3MK3ZrXjJD1s2cSJ9/IiP0AzCUC9wV8r/KAzbktn87+DSm8HsRjmlXmji2b+P8w6avGN5za3dWsSx4b+9Gaqm50IewFtnLIn3hMtNmdwzEhwYHGPKpuPL1oqBcwr87p3ABFyuELAMpjVrZnBwlXFw3zRlH7/S0y4OwIDAQAB";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * 1024-bit key: 128-byte cipher blocks, at most 117 plain bytes per block with PKCS#1 padding.
     */
    private static final int ENCRYPT_BLOCK = 117;
    /**
     * Decryption input must come in whole 128-byte blocks; a shorter last block makes doFinal
     * throw.
     */
    private static final int DECRYPT_BLOCK = 128;

    /**
     * Encrypts the UTF-8 text in 117-byte chunks and returns the joined blocks as Base64 without
     * line breaks.
     */
    public static String rsaEncrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            // Bytes are chunked after UTF-8 encoding, so one character may span two blocks.
            // Example: 300 bytes give blocks of 117, 117 and 66, then 384 cipher bytes, then 512
            // Base64 characters.
            byte[] data = doBlocks(cipher, plain.getBytes(StandardCharsets.UTF_8), ENCRYPT_BLOCK);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            // Checked crypto exceptions are wrapped here, so callers need no throws clause;
            // rsaDecrypt lets them through instead.
            throw new IllegalStateException("rsa encrypt failed", e);
        }
    }

    /**
     * Decrypts Base64 text that the server encrypted with its private key, 128 bytes at a time.
     */
    public static String rsaDecrypt(String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
        byte[] data = doBlocks(cipher, Base64.decode(cipherText, Base64.DEFAULT), DECRYPT_BLOCK);
        // Decoded only after all blocks are joined, so characters split across blocks come out
        // whole.
        return new String(data, StandardCharsets.UTF_8);
    }

    private static PublicKey getPublicKey() throws Exception {
        // The key is parsed again on every call.
        byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Each doFinal finishes one block and resets the cipher for the next. Empty input gives empty
     * output.
     */
    private static byte[] doBlocks(Cipher cipher, byte[] input, int blockSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += blockSize) {
            out.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
        }
        return out.toByteArray();
    }
}

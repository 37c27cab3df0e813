/*
 * Shared string helpers: random letters and digits, a SHA-256 hex digest, and reading a whole file
 * as UTF-8 text.
 */
package app.core.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CommonUtils {

    /**
     * 62 symbols, drawn uniformly by one SecureRandom instance that serves all calls.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Letters and digits, for file names and request ids. */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        // A negative length throws NegativeArraySizeException from the StringBuilder constructor.
        for (int i = 0; i < length; i++) builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        return builder.toString();
    }

    /** One-way hash (SHA-256, lower-case hex) of a value whose integrity is checked later. */
    public static String encrypt(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte formats as two hex digits even when it is negative (-1 becomes ff), so the
            // 32 digest bytes give 64 characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String readFileContent(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from the file's length. readFully fills all of it, or throws
        // EOFException if the file holds fewer bytes by the time it is read.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            // Closed in finally, so the file handle is released even when reading fails.
            in.close();
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}

package resto.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Message digests as lower-case hexadecimal text.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /** The SHA-256 digest of the bytes (64 hex digits), or null for null. */
    @Contract("null -> null; !null -> !null")
    @Nullable
    public static String sha256Hash(@Nullable byte[] data) {
        return data == null ? null : hash("SHA-256", data);
    }

    /** The digest of the bytes with the given algorithm, as lower-case hex. */
    @NotNull
    public static String hash(@NotNull String algorithm, @NotNull byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, high nibble first. Masking with 0xF drops the sign bits
                // the shift brings in, so byte -1 gives "ff". forDigit yields lower-case letters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Only an unknown algorithm name lands here. SHA-256 must be present on every Java
            // platform.
            throw RestoException.wrap(e);
        }
    }
}

// Stand-in: no default password is known, so each service user gets a random secret made at start and only its hash is used.
package resto.security.passwords;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

import resto.utils.HashUtils;

/**
 * Default password hashes of the service users the upgrades create. The secrets are random and
 * kept nowhere, so these users cannot log in until an administrator sets their passwords.
 */
public enum DefaultPasswords {
    API_IMPORT,
    DELIVERY,
    TRANSPORT;

    @NotNull
    private final String sha1Hash;

    DefaultPasswords() {
        // 24 random bytes encode to a 32-character Base64 password (24 / 3 × 4 = 32), with no
        // padding.
        byte[] secret = new byte[24];
        // The secret is made when the enum class loads, so the hash differs on every start.
        new SecureRandom().nextBytes(secret);
        String password = Base64.getEncoder().encodeToString(secret);
        // Only the hash is kept; the password is not stored anywhere.
        this.sha1Hash = HashUtils.hash("SHA-1", password.getBytes(StandardCharsets.UTF_8));
    }

    /** The SHA-1 hash (lower-case hex) of the user's default password. */
    @NotNull
    public String getSha1Hash() {
        return sha1Hash;
    }
}

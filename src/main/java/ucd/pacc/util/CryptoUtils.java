/*
 * Encrypts and decrypts password strings reversibly and marks encrypted values with the
 * "{encrypted}" prefix, so both directions pass through values already in the target form. The key
 * is derived with PBKDF2-HMAC-SHA256 from a fixed passphrase and salt, so it depends only on the
 * algorithm name and key length. The cipher transformation comes from PACC_ENCRYPTION_ALGORITHM or
 * from a detected default that is cached. The key length comes from PACC_KEY_LENGTH or from a
 * cached per-algorithm default. A value can only be decrypted under the same transformation and
 * key length that produced it.
 */
package ucd.pacc.util;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    
    private static final String DEFAULT_SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String PASSPHRASE = "<PASSPHRASE_PLACEHOLDER>";
    private static final byte[] SALT = "<SALT_PLACEHOLDER>".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATION_COUNT = 65536;
    private static final String ENCRYPTED_PREFIX = "{encrypted}";

    private static final String ENV_ENCRYPTION_ALGORITHM = "PACC_ENCRYPTION_ALGORITHM";
    private static final String ENV_KEY_LENGTH = "PACC_KEY_LENGTH";

    /**
     * Set lazily on first need. Two threads racing here both run the same detection and store the
     * same result.
     */
    private static volatile String cachedTransformation = null;
    private static volatile Integer cachedKeyLength = null;

    /**
     * The environment variable is read on every call, before the cache, so it overrides the
     * detected default at any time. When it names an unavailable transformation, a warning is
     * printed on each call and the cached or detected value is used instead.
     */
    private static String getTransformation() {
        String envAlgo = System.getenv(ENV_ENCRYPTION_ALGORITHM);
        if (envAlgo != null && !envAlgo.isEmpty()) {
            if (isAlgorithmAvailable(envAlgo)) {
                return envAlgo;
            } else {
                System.err.println("[WARN] Specified algorithm not available: " + envAlgo);
            }
        }

        if (cachedTransformation != null) {
            return cachedTransformation;
        }

        cachedTransformation = detectBestAvailableTransformation();
        return cachedTransformation;
    }

    /**
     * Tries the fixed preference list in order and returns the first entry this JDK's providers
     * can instantiate. Only if none of them exists does it probe every registered cipher name with
     * ECB or CBC mode and PKCS5Padding or NoPadding, and it throws when nothing works.
     */
    private static String detectBestAvailableTransformation() {
        String[] preferredTransformations = {
            "AES/ECB/PKCS5Padding",
            "AES/CBC/PKCS5Padding",
            "DESede/CBC/PKCS5Padding",
            "DESede/ECB/PKCS5Padding",
            "DES/CBC/PKCS5Padding",
            "DES/ECB/PKCS5Padding"
        };

        for (String transformation : preferredTransformations) {
            if (isAlgorithmAvailable(transformation)) {
                return transformation;
            }
        }

        Set<String> availableCiphers = Security.getAlgorithms("Cipher");
        for (String cipher : availableCiphers) {
            String[] commonModes = {"ECB", "CBC"};
            String[] commonPaddings = {"PKCS5Padding", "NoPadding"};
            for (String mode : commonModes) {
                for (String padding : commonPaddings) {
                    String transformation = cipher + "/" + mode + "/" + padding;
                    if (isAlgorithmAvailable(transformation)) {
                        System.err.println("[WARN] Using fallback algorithm: " + transformation);
                        return transformation;
                    }
                }
            }
        }

        throw new RuntimeException(
            "No supported encryption algorithm found in JDK. " +
            "This JDK may not be compliant."
        );
    }

    /**
     * Only checks that the transformation can be looked up. It does not check that a key of the
     * chosen length will be accepted later.
     */
    private static boolean isAlgorithmAvailable(String transformation) {
        try {
            Cipher.getInstance(transformation);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The algorithm is the part before the first slash: "AES/CBC/PKCS5Padding" gives "AES", and a
     * bare "AES" from the environment gives "AES".
     */
    private static String getAlgorithm() {
        return getTransformation().split("/")[0];
    }

    /**
     * An override is parsed on every call and is never cached. A non-numeric value prints a
     * warning and falls through to the cached default, which is computed once from the current
     * algorithm.
     */
    private static int getKeyLength() {
        String envKeyLength = System.getenv(ENV_KEY_LENGTH);
        if (envKeyLength != null && !envKeyLength.isEmpty()) {
            try {
                return Integer.parseInt(envKeyLength);
            } catch (NumberFormatException e) {
                System.err.println("[WARN] Invalid PACC_KEY_LENGTH value, using default");
            }
        }

        if (cachedKeyLength != null) {
            return cachedKeyLength;
        }

        cachedKeyLength = getDefaultKeyLengthForAlgorithm(getAlgorithm());
        return cachedKeyLength;
    }

    /**
     * Returns a length in bits that is passed straight to PBEKeySpec. AES gets 256 only when the
     * JDK policy allows at least 256 bits, otherwise 128. The algorithm name is matched
     * case-insensitively.
     */
    private static int getDefaultKeyLengthForAlgorithm(String algorithm) {
        switch (algorithm.toUpperCase()) {
            case "AES":
                try {
                    int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
                    if (maxKeyLength >= 256) {
                        return 256;
                    } else {
                        System.out.println("[INFO] AES 256-bit not available, using 128-bit");
                        return 128;
                    }
                } catch (Exception e) {
                    return 128;
                }
            case "DESEDE":
            case "TRIPLEDES":
                return 168;
            case "DES":
                return 56;
            case "BLOWFISH":
                return 128;
            default:
                System.err.println("[WARN] Unknown algorithm: " + algorithm + ", using 128-bit key");
                return 128;
        }
    }

    public static String encrypt(String plainPassword) throws Exception {
        if (plainPassword == null || plainPassword.isEmpty()) {
            return plainPassword;
        }
        
        // A value that already carries the prefix is returned unchanged, so encrypting twice gives
        // the same result as encrypting once.
        if (isEncrypted(plainPassword)) {
            return plainPassword;
        }

        String transformation = getTransformation();
        // The key is derived afresh on every call, running all 65536 PBKDF2 iterations each time.
        SecretKey secretKey = generateSecretKey();
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        
        byte[] encryptedBytes = cipher.doFinal(plainPassword.getBytes(StandardCharsets.UTF_8));
        // CBC keeps its random IV in front of the cipher text, where decrypt reads it back.
        if (transformation.toUpperCase().contains("/CBC/")) {
            // init without an IV lets the cipher choose a random one. For AES-CBC, "secret" gives
            // a 16-byte IV plus 16 bytes of padded cipher text, 32 bytes that encode to 44 Base64
            // characters after the prefix.
            byte[] iv = cipher.getIV();
            byte[] ivAndText = Arrays.copyOf(iv, iv.length + encryptedBytes.length);
            System.arraycopy(encryptedBytes, 0, ivAndText, iv.length, encryptedBytes.length);
            encryptedBytes = ivAndText;
        }
        String encoded = Base64.getEncoder().encodeToString(encryptedBytes);
        
        return ENCRYPTED_PREFIX + encoded;
    }

    public static String decrypt(String encryptedPassword) throws Exception {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return encryptedPassword;
        }
        
        // Values without the prefix are treated as plain text and returned as they are.
        if (!isEncrypted(encryptedPassword)) {
            return encryptedPassword;
        }

        String encodedPassword = encryptedPassword.substring(ENCRYPTED_PREFIX.length());

        String transformation = getTransformation();
        SecretKey secretKey = generateSecretKey();
        Cipher cipher = Cipher.getInstance(transformation);
        byte[] decodedBytes = Base64.getDecoder().decode(encodedPassword);
        if (transformation.toUpperCase().contains("/CBC/")) {
            // The IV is as long as one block (16 bytes for AES), so the first block of the decoded
            // bytes is the IV and the rest is the cipher text that encrypt wrote.
            int ivLength = cipher.getBlockSize();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(decodedBytes, 0, ivLength));
            decodedBytes = Arrays.copyOfRange(decodedBytes, ivLength, decodedBytes.length);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        }
        
        byte[] decryptedBytes = cipher.doFinal(decodedBytes);
        
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String password) {
        return password != null && password.startsWith(ENCRYPTED_PREFIX);
    }

    /**
     * The same passphrase, salt, iteration count and length always derive the same key bytes,
     * which is what lets decrypt reverse encrypt. The bytes are relabelled with the cipher's
     * algorithm name instead of the PBKDF2 one.
     */
    private static SecretKey generateSecretKey() throws Exception {
        String algorithm = getAlgorithm();
        int keyLength = getKeyLength();
        SecretKeyFactory factory = SecretKeyFactory.getInstance(DEFAULT_SECRET_KEY_ALGORITHM);
        KeySpec spec = new PBEKeySpec(
            PASSPHRASE.toCharArray(),
            SALT,
            ITERATION_COUNT,
            keyLength
        );
        SecretKey derivedKey = factory.generateSecret(spec);
        return new SecretKeySpec(derivedKey.getEncoded(), algorithm);
    }
}

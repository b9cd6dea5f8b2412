/*
 * Keeps the calling user's access tokens as small property files in one folder. createToken draws
 * 32 random bytes, stores owner and expiry, and returns a copy with the token added. updateToken
 * and removeToken both go through load, which rejects a token owned by another user before
 * anything on disk changes. Every path is built by file(), which admits only lower-case
 * hexadecimal names, so every public method checks its argument first. The only state is the
 * environment, which is read again on each call for the user and the validity, so a change to it
 * applies from the next call.
 */
package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The personal access tokens of the users, for the eftoken authority. Each token is a file of
 * ${EF_ROOT}/plugins/eftoken/tokens named after the token, holding the properties "user" (its
 * owner) and "expiration" (epoch milliseconds). A Token acts for the user of the service
 * environment it is built from (EF_USER), on that user's tokens only. New and renewed tokens are
 * valid for EFTOKEN_VALIDITY_DAYS days of the environment (30 when unset).
 */
public class Token {

    /**
     * Keys of the token files; TOKEN is only added to the copies returned to callers and is never
     * written to a file.
     */
    static final String USER = "user";
    static final String EXPIRATION = "expiration";
    static final String TOKEN = "token";
    static final String VALIDITY_DAYS = "EFTOKEN_VALIDITY_DAYS";
    private static final String DEFAULT_VALIDITY_DAYS = "30";

    /**
     * One generator serves all instances.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Properties env;

    public Token(final Properties env) {
        this.env = env;
    }

    /**
     * Creates a new token of the user.
     *
     * @return the token ("token"), its owner and its expiration
     */
    public Properties createToken() throws IOException {
        final byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 bytes become 64 lower-case hex digits, the only form file() accepts.
        final String token = HexFormat.of().formatHex(bytes);

        final Properties properties = new Properties();
        properties.setProperty(USER, user());
        properties.setProperty(EXPIRATION, expiration());
        // Created on first use, because store opens the file directly and needs its folder to
        // exist.
        Files.createDirectories(tokensDir());
        store(token, properties);
        return withToken(token, properties);
    }

    /**
     * Renews a token of the user from now on.
     *
     * @return the token ("token"), its owner and its new expiration
     * @throws IllegalArgumentException for an unknown token or one of another user
     */
    public Properties updateToken(final String token) throws IOException {
        // load also throws for a token of another user, so a foreign file is never rewritten; the
        // stored owner is kept as it is.
        final Properties properties = load(token);
        if (properties == null) {
            throw new IllegalArgumentException("Unknown token");
        }
        properties.setProperty(EXPIRATION, expiration());
        store(token, properties);
        return withToken(token, properties);
    }

    /**
     * Removes a token of the user.
     *
     * @return false for an unknown token
     * @throws IllegalArgumentException for a token of another user
     */
    public boolean removeToken(final String token) throws IOException {
        // The ownership check in load runs before the delete. If the file vanishes between the two
        // steps, deleteIfExists returns false.
        return load(token) != null && Files.deleteIfExists(file(token));
    }

    private String user() {
        final String user = env.getProperty("EF_USER");
        if (Utils.isVoid(user)) {
            throw new IllegalStateException("No user in the environment");
        }
        return user;
    }

    private String expiration() {
        // Example: EFTOKEN_VALIDITY_DAYS=" 7 " is trimmed to 7, giving now + 604800000 ms. A value
        // that is not a number throws NumberFormatException.
        final long days = Long.parseLong(env.getProperty(VALIDITY_DAYS, DEFAULT_VALIDITY_DAYS).trim());
        return String.valueOf(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
    }

    private static Path tokensDir() {
        return Paths.get(Utils.getEfRoot(), "plugins", "eftoken", "tokens");
    }

    /**
     * Null, empty or upper-case input throws IllegalArgumentException before any file is touched.
     */
    private static Path file(final String token) {
        // tokens are hexadecimal, so a token never names a path outside the tokens folder
        if (token == null || !token.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("Invalid token");
        }
        return tokensDir().resolve(token);
    }

    /**
     * @return the properties of a token of the user, or null for an unknown token
     */
    private Properties load(final String token) throws IOException {
        final Path file = file(token);
        // A missing file or a directory counts as unknown, so updateToken throws and removeToken
        // returns false.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        // Compared with the current EF_USER; a file with no user property also fails here.
        if (!user().equals(properties.getProperty(USER))) {
            throw new IllegalArgumentException("The token belongs to another user");
        }
        return properties;
    }

    private static void store(final String token, final Properties properties) throws IOException {
        // Opening with default options truncates an existing file, so a renewal rewrites the whole
        // file.
        try (OutputStream out = Files.newOutputStream(file(token))) {
            properties.store(out, null);
        }
    }

    /**
     * The returned copy carries the token beside owner and expiration, while the stored file does
     * not.
     */
    private static Properties withToken(final String token, final Properties properties) {
        final Properties result = new Properties();
        result.putAll(properties);
        result.setProperty(TOKEN, token);
        return result;
    }
}

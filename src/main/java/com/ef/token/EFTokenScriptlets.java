/*
 * Static entry points that manage tokens from a scriptlet environment. createToken, updateToken
 * and removeToken each build a Token handler from the environment properties, call it, and print
 * the outcome to standard output. cleanTokens sweeps the token folder and deletes files whose
 * expiration has passed. Every entry point catches Throwable, so failures are reported on standard
 * error or in the log and are never thrown to the caller.
 */
package com.ef.token;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EFTokenScriptlets {

    public static void createToken(final ScriptletEnvironment scriptletEnv) {
        try {
            final Token tokenAuth = scriptletEnv.createToken(scriptletEnv.getEnvironment());

            // The result is printed as a properties listing with no header comment, because store
            // receives null.
            tokenAuth.createToken().store(System.out, null);
        }
        catch (final Throwable t) {
            System.err.println(t.toString());
        }
    }

    public static void updateToken(final ScriptletEnvironment scriptletEnv) {
        try {
            final Properties env = scriptletEnv.getEnvironment();
            // If EFTOKEN is absent, getProperty yields null and that null is passed on to
            // updateToken.
            final String myToken = env.getProperty("EFTOKEN");
            final Token tokenAuth = scriptletEnv.createToken(env);
            tokenAuth.updateToken(myToken).store(System.out, null);
        }
        catch (final Throwable t) {
            System.err.println(t.toString());
        }
    }

    public static void removeToken(final ScriptletEnvironment scriptletEnv) {
        try {
            final Properties env = scriptletEnv.getEnvironment();
            final String myToken = env.getProperty("EFTOKEN");

            final Token tokenAuth = scriptletEnv.createToken(env);
            // Nothing is printed when removeToken returns false, so standard output stays empty
            // unless the removal succeeds.
            if (tokenAuth.removeToken(myToken)) {
                System.out.println("Token removed successfully");
            }
        }
        catch (final Throwable t) {
            System.err.println(t.toString());
        }
    }

    public static void cleanTokens(ScriptletEnvironment scriptletEnv) {
        final Log log  = scriptletEnv.getLog("CoreTriggers");
        try {
            final String tokensFolder = scriptletEnv.expand("${EF_ROOT}/plugins/eftoken/tokens");
            log.info(String.format("Using %s as tokens folder", tokensFolder));
            // The time is taken once, so every file in one sweep is judged against the same
            // instant.
            final long now = System.currentTimeMillis();
            try (final Stream<Path> files = Files.list(Paths.get(tokensFolder))) {
                // Only regular files are considered, so subdirectories are skipped, and the
                // listing is collected into a list before any deletion starts.
                for (final Path file: files.filter(
                        candidate -> Files.isRegularFile(candidate)).collect(Collectors.toList())) {
                    final Properties props = new Properties();
                    try (final InputStream in = Files.newInputStream(file)) {
                        props.load(in);
                    }
                    log.info(String.format("Found token file of %s", props.getProperty("user")));
                    // A file with no expiration defaults to now and is therefore deleted by the <=
                    // test below; with now at 1000, a missing value gives 1000 <= 1000.
                    final String property = props.getProperty("expiration", String.valueOf(now));
                    try {
                        // A non-numeric value is logged and that file is kept while the loop
                        // continues, but an I/O error on any file ends the whole sweep through the
                        // outer catch.
                        final long expiration = Long.parseLong(property.trim());
                        if (expiration <= now) {
                            Files.deleteIfExists(file);
                            log.info(String.format("Deleted token file of %s", props.getProperty("user")));
                        }
                        else {
                            log.info(String.format("Kept token file of %s", props.getProperty("user")));
                        }
                    } catch (final NumberFormatException e) {
                        log.error("The expiration property was not a number", e);
                    }
                }
            }
        }
        catch (final Throwable t) {
            log.fatalError("Something went wrong executing clean tokens trigger", t);
        }
    }
}

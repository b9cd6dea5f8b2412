/*
 * Checks both modes of LogFactory with one Log obtained at the start. With no manager, the Log
 * prints to System.out at warn level, so a debug line is dropped. The test then points the EF
 * directories at a temporary root, loads server utilities, and installs a manager built from a
 * LogKit configuration that writes raw lines to a file at INFO level. The same Log then writes
 * through the manager into that file. The manager is cleared at the start and again at the end, so
 * static state from other tests does not leak in or out.
 */
package com.raldanor.common.utils.log;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    @TempDir
    Path root;

    @Test
    void logsToTheConsoleBeforeAnyManagerThenToTheConfiguredFile() throws Exception {
        // Clears any manager an earlier test in the same JVM left installed.
        LogFactory.setRaldaNorLoggerManager(null);
        Log log = LogFactory.getLog(LoggingTest.class);
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Captures console output with autoflush. The finally block restores the original
        // System.out even if logging throws.
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            log.warn("before any manager");
            log.debug("not at warn level");
        } finally {
            System.setOut(out);
        }
        String printed = console.toString("UTF-8");
        assertTrue(printed.contains("before any manager"), printed);
        assertTrue(!printed.contains("not at warn level"), printed);

        for (String dir : new String[] { "EF_ROOT", "EF_CONF_ROOT", "EF_DATA_ROOT", "EF_LOGDIR" }) {
            Files.createDirectories(root.resolve(dir));
            // These system properties are set for the whole JVM and are not reset afterwards.
            System.setProperty(dir, root.resolve(dir).toString());
        }
        Files.createDirectories(root.resolve("EF_ROOT/conf"));
        // An empty server.conf is enough for loadUtils to find the configuration.
        Files.write(root.resolve("EF_ROOT/conf/server.conf"), new byte[0]);
        Utils.loadUtils(new ServerUtils(""));
        File logFile = root.resolve("EF_LOGDIR/server.log").toFile();
        File xconf = root.resolve("log.server.xconf").toFile();
        // Defines one file target, main, writing "priority category message" lines to server.log,
        // and one category at INFO level that sends to it, so debug lines are dropped.
        Files.write(xconf.toPath(), ("<logkit><factories><factory type=\"file\""
                + " class=\"org.apache.avalon.excalibur.logger.factory.FileTargetFactory\"/></factories>"
                + "<targets><file id=\"main\"><filename>" + logFile + "</filename>"
                + "<format type=\"raw\">%{priority} %{category} %{message}\\n</format></file></targets>"
                + "<categories><category name=\"\" log-level=\"INFO\"><log-target id-ref=\"main\"/>"
                + "</category></categories></logkit>").getBytes(StandardCharsets.UTF_8));
        // The Log obtained before any manager existed now goes through this manager, as the file
        // check below shows.
        LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(xconf));
        try {
            log.info("through the manager");
            log.debug("below the level");
        } finally {
            // release runs before the file is read, and the manager is then cleared for other
            // tests.
            LogFactory.release();
            LogFactory.setRaldaNorLoggerManager(null);
        }
        String written = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("through the manager"), written);
        assertTrue(!written.contains("below the level"), written);
    }
}

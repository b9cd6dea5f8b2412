package jonelo.jacksum.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jonelo.sugar.util.ExitException;

/**
 * Stand-in for the command-line class of the Jacksum checksum tool (jonelo.jacksum, not on Maven
 * Central). Written from its only caller, com.raldanor.ant.Jacksum: it writes the checksums of the
 * files under a directory to a list, or verifies the files named in such a list.
 * <p>
 * List format: one line per entry, {@code <hex checksum>  <path>} (a directory, listed when
 * onlyFiles is off, has "-" as checksum). With the meta information on, lines
 * {@code # algorithm: <name>} and {@code # directory: <path>} give the algorithm and the directory
 * the following paths are relative to; without them verification uses the set algorithm and the
 * list's own directory.
 * <p>
 * Exit codes (in the ExitException): 1 when verification finds a changed or missing entry, 2 on
 * any other error.
 */
public class Jacksum {

    private static final String META_ALGORITHM = "# algorithm: ";
    private static final String META_DIRECTORY = "# directory: ";
    private static final String NO_CHECKSUM = "-";
    private static final String SEPARATOR = "  ";

    private File checkFile;
    private String algorithm = "md5";
    private boolean usePath;
    private boolean printMetainfo;
    private boolean onlyFiles;
    private File[] excludeDirectories = new File[0];
    private File outputFile;
    private File directory;
    private boolean appendOutput;

    public void setCheckFile(final File checkFile) {
        this.checkFile = checkFile;
    }

    public void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    public void setUsePath(final boolean usePath) {
        this.usePath = usePath;
    }

    public void setPrintMetainfo(final boolean printMetainfo) {
        this.printMetainfo = printMetainfo;
    }

    public void setOnlyFiles(final boolean onlyFiles) {
        this.onlyFiles = onlyFiles;
    }

    public void setExcludeDirectories(final File[] excludeDirectories) {
        this.excludeDirectories = excludeDirectories;
    }

    public void setOutputFile(final File outputFile) {
        this.outputFile = outputFile;
    }

    public void setDirectory(final File directory) {
        this.directory = directory;
    }

    public void setAppendOutput(final boolean appendOutput) {
        this.appendOutput = appendOutput;
    }

    /**
     * Verifies the check file when one is set, otherwise writes the list of the directory.
     */
    public void execute() throws ExitException {
        try {
            if (checkFile != null) {
                verify();
            } else {
                write();
            }
        } catch (IOException ioe) {
            throw new ExitException(ioe.toString(), 2);
        }
    }

    private void write() throws IOException, ExitException {
        final MessageDigest digest = digest(algorithm);
        final File base = directory.getCanonicalFile();
        final Set<File> excluded = new HashSet<File>();
        for (final File dir : excludeDirectories) {
            excluded.add(dir.getCanonicalFile());
        }
        // the list never sums itself
        if (outputFile != null) {
            excluded.add(outputFile.getCanonicalFile());
        }
        final PrintWriter out = outputFile == null
                ? new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8))
                : new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile, appendOutput),
                        StandardCharsets.UTF_8));
        try {
            if (printMetainfo) {
                out.println(META_ALGORITHM + algorithm);
                out.println(META_DIRECTORY + base.getPath());
            }
            writeEntries(out, digest, base, base, excluded);
        } finally {
            if (outputFile == null) {
                out.flush();
            } else {
                out.close();
            }
        }
    }

    private void writeEntries(final PrintWriter out, final MessageDigest digest, final File base, final File dir,
            final Set<File> excluded) throws IOException {
        final File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Unable to list " + dir);
        }
        Arrays.sort(children);
        for (final File child : children) {
            if (excluded.contains(child.getCanonicalFile())) {
                continue;
            }
            if (child.isDirectory()) {
                if (!onlyFiles) {
                    out.println(NO_CHECKSUM + SEPARATOR + name(base, child) + "/");
                }
                writeEntries(out, digest, base, child, excluded);
            } else {
                out.println(checksum(digest, child) + SEPARATOR + name(base, child));
            }
        }
    }

    private String name(final File base, final File file) {
        if (!usePath) {
            return file.getName();
        }
        return base.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private void verify() throws IOException, ExitException {
        MessageDigest digest = digest(algorithm);
        File base = checkFile.getAbsoluteFile().getParentFile();
        int entries = 0;
        int failures = 0;
        try (BufferedReader in = Files.newBufferedReader(checkFile.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(META_ALGORITHM)) {
                    digest = digest(line.substring(META_ALGORITHM.length()));
                } else if (line.startsWith(META_DIRECTORY)) {
                    base = new File(line.substring(META_DIRECTORY.length()));
                } else if (!line.startsWith("#") && line.indexOf(SEPARATOR) > 0) {
                    final int split = line.indexOf(SEPARATOR);
                    final String sum = line.substring(0, split);
                    final File file = new File(base, line.substring(split + SEPARATOR.length()));
                    entries++;
                    final boolean ok = NO_CHECKSUM.equals(sum)
                            ? file.isDirectory()
                            : file.isFile() && sum.equals(checksum(digest, file));
                    if (!ok) {
                        failures++;
                        System.err.println(file + ": " + (file.exists() ? "FAILED" : "MISSING"));
                    }
                }
            }
        }
        if (failures > 0) {
            throw new ExitException(failures + " of " + entries + " entries failed verification", 1);
        }
    }

    /**
     * Only names that the JDK's MessageDigest knows work in this stub, so checksums Jacksum
     * computes itself, such as crc32 or adler32, end here with exit code 2.
     */
    private static MessageDigest digest(final String name) throws ExitException {
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ExitException("Unknown algorithm: " + name, 2);
        }
    }

    private static String checksum(final MessageDigest digest, final File file) throws IOException {
        digest.reset();
        final byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (final byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

}

package com.raldanor.tools;

import com.raldanor.common.User;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.Spooler.Metadata;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.spoolers.SpoolerImpl;
import com.raldanor.server.spoolers.SpoolerRepositoryUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This tool "dumps" the content of a spooler repository thus allowing to check
 * its consistency without using as much as IDE or other tool
 * 
 */
public class SpoolerDumper {
  /*
   * Format structures for writing the various typologies.
   */
  private static final String STR_FORMAT   = "%s is '%s'";
  /**
   * %b prints false for a null argument and true for any non-null value that is not a Boolean.
   */
  private static final String BOOL_FORMAT  = "%s %b";
  /**
   * %tc needs a long, Long, Calendar, Date or TemporalAccessor argument. Any other type makes
   * String.format throw IllegalFormatConversionException.
   */
  private static final String DATE_FORMAT  = "%s '%tc'";
  private static final String GUEST_FORMAT = "%s for groups %s";
  private static final String MAP_FORMAT   = "%s = '%s'";

  /**
   * Runs the dumper
   * 
   * @param args
   *          an optional -v flag followed by the location of the spoolers.
   */
  public static void main(String[] args) {

    // [-v][basedir | filename]
    int startFrom = 0;
    boolean verbose = false;
    if (args.length == 0) {
      // Provide usage
      printHelp();

      // and exit
      System.exit(1);
    }
    else {
      // Only the first argument is checked for -v. When it is present, the path moves to the
      // second argument. Anything after the path is ignored.
      if ("-v".equals(args[0])) {
        // Verbose dump

        // This makes 2 at least
        if (args.length == 1) {
          printHelp();
          System.exit(1);
        }

        ++startFrom;
        verbose = true;
      }

      // Initalize utilities
      Utils.loadUtils(new ServerUtils(""));

      File file = new File(args[startFrom]);

      // Anything that is not a regular file, including a path that does not exist, is handed to
      // the directory scanner.
      if (!file.isFile()) {
        // A directory has been specified, traverse each spooler file
        final DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();

        // A file that fails to load is logged by dump and skipped, so the remaining files are
        // still dumped and the exit status stays 0.
        for (File f : scanner.scan(file)) {
          // Dump
          dump(f, verbose);
        }
      }
      else {
        // An actual spooler has been selected
        dump(file, verbose);
      }
    }

    // Explicitly exit
    System.exit(0);
  }

  /**
   * Writes info about a spooler
   * 
   * @param file
   *          the file to inspect
   * @param verbose
   *          enable additional info like user, guests and serialVersionUIDs
   */
  private static void dump(final File file,
                           final boolean verbose) {

    try {
      // Save data about ALL serialVersionUID seen while deserializing the
      // spooler
      final Map<String, Long> serialVersionUIDs = new HashMap<String, Long>();

      // Use a mangled objctinputstream in order
      // to dump serialVersionUIDs
      ObjectInputStream oos = new ObjectInputStream(new FileInputStream(file)) {
        /**
         * Saves serialVersionUIDs only for classes other than java.* and
         * [Ljava.* ones
         */
        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException,
                                                         ClassNotFoundException {
          // ObjectInputStream calls this for each class descriptor it reads. The descriptor must
          // be returned unchanged for deserialization to go on.
          final ObjectStreamClass descriptor = super.readClassDescriptor();
          // Descriptors are recorded only with -v, the only case in which the map is printed.
          // Keying by class name keeps one entry per class however often its descriptor appears.
          if (verbose &&
              !descriptor.getName().startsWith("java.") &&
              !descriptor.getName().startsWith("[Ljava.")) {
            serialVersionUIDs.put(descriptor.getName(),
                                  descriptor.getSerialVersionUID());
          }
          return descriptor;
        }
      };

      try {
        final Spooler spooler = new SpoolerImpl(null, oos);

        // Start with static things
        write("Dumping '" + file + "' contents", 0);

        // General
        write("GENERAL INFORMATION", 4);
        write(String.format(STR_FORMAT, "Name", spooler.getName()), 8);
        write(String.format(STR_FORMAT, "Owner", spooler.getOwnerName()), 8);
        write(String.format(STR_FORMAT, "Type", spooler.getType()), 8);
        write(String.format(STR_FORMAT,
                            "Working directory",
                            spooler.getWorkingDirectory().getPath()),
              8);

        // Dates
        write("DATES", 4);
        write(String.format(DATE_FORMAT,
                            "Created on",
                            spooler.creationTime()),
              8);
        write(String.format(DATE_FORMAT, "Expires on", spooler.lifeTime()), 8);
        write(String.format(BOOL_FORMAT, "Can live?", spooler.canLive()), 8);

        // Agent
        writeAgentInfo(spooler);

        // Metadata
        write("METADATA", 4);
        for (Metadata md : spooler.getAllMetadata()) {
          write(String.format(STR_FORMAT, md.getKey(), md.getValue()), 8);
        }

        if (verbose) {
          // User
          write("USER", 4);
          final User user = spooler.getUser();
          write(String.format(STR_FORMAT, "User", user), 8);

          // Guests
          write("GUESTS", 4);
          final Set<SpoolerGuest> guests = spooler.getGuests();
          for (SpoolerGuest guest : guests) {
            final Set<String> groups = guest.getGroups();
            // Groups are quoted and each is followed by a space, so {a, b} gives "'a' 'b' ". Their
            // order follows the set's iteration.
            String gvalue = "";
            if (!groups.isEmpty()) {
              for (String group : groups) {
                gvalue += "'" + group + "' ";
              }
            }
            else {
              gvalue = "<none>";
            }
            write(String.format(GUEST_FORMAT, guest.getId(), gvalue),
                  8);

            // Write guest attributes, if any
            Map<String, String> attributes = guest.getAttributes();
            if (!attributes.isEmpty()) {
              for (Entry<String, String> entry : attributes.entrySet()) {
                write(String.format(MAP_FORMAT,
                                    entry.getKey(),
                                    entry.getValue()),
                      12);
              }
            }
          }

          // Other stuff
          write("OTHER", 4);
          // Each class recorded from the file is compared with the same class as loaded now. For
          // example, a stream value of 1 against a classpath value of 2 prints "1 differs from 2
          // loaded from classpath".
          for (Entry<String, Long> entry : serialVersionUIDs.entrySet()) {
            Long serialVersionUID = entry.getValue();

            String value = serialVersionUID + "";

            // Class.forName needs the recorded class on the classpath. If it is absent, the
            // ClassNotFoundException ends the rest of this dump, and the stream is still closed by
            // the finally block.
            final ObjectStreamClass loadedDescriptor =
                ObjectStreamClass.lookup(Class.forName(entry.getKey()));
            final long loadedSerialVersionUID =
                loadedDescriptor.getSerialVersionUID();

            if (serialVersionUID.longValue() != loadedSerialVersionUID) {
              value += " differs from " +
                       loadedSerialVersionUID +
                       " loaded from classpath";
            }

            write(String.format(MAP_FORMAT, entry.getKey(), value),
                  8);
          }
        }

        // Insert a newline
        System.out.println();

      }
      catch (final ClassNotFoundException cnfe) {
        log(file, cnfe);
      }
      finally {
        oos.close();
      }
    }
    catch (final IOException ex) {
      log(file, ex);
    }
  }

  /**
   * Log an error attempting to write info about a spooler
   * 
   * @param file
   *          the file string
   * @param e
   *          the exception
   */
  private static void log(File file,
                          Throwable e) {
    // Errors go to stderr, apart from the dump on stdout, and a blank line separates one failure
    // from the next.
    System.err.println("Error loading file '" + file + "'");
    e.printStackTrace(System.err);
    System.err.println();
  }

  /**
   * Writes agent info, if any
   * 
   * @param sp
   *          the spooler
   */
  private static void writeAgentInfo(Spooler sp) {

    AgentInfo agent = sp.getAgent();
    // A spooler without an agent prints no AGENT INFORMATION section at all.
    if (agent != null) {
      write("AGENT INFORMATION", 4);
      write(String.format(STR_FORMAT, "Agent name", agent.getName()), 8);
      write(String.format(STR_FORMAT, "Agent SDF", agent.getFile()), 8);
      write(String.format(STR_FORMAT,
                          "Agent authority",
                          agent.getAuthority()),
            8);
      write(String.format(STR_FORMAT, "Agent location", agent.getUrl()),
            8);
    }
  }

  /**
   * Writes a formatted string
   * 
   * @param string
   *          the string to write
   * @param column
   *          the column to indent to
   */
  private static void write(String string,
                            int column) {
    // Indentation is plain spaces: column 8 prefixes eight spaces, and column 0 prints the text as
    // it is.
    StringBuilder sb = new StringBuilder();
    // Add column start spaces
    for (int i = 0; i < column; ++i) {
      sb.append(" ");
    }
    sb.append(string);
    System.out.println(sb);
  }

  /**
   * Prints the help
   */
  private static void printHelp() {
    System.out.println("Usage: SpoolerDumper [-v] [directory containing repository files|repository file]");
  }
}

package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.processor.commands.listspoolers.SpoolerData;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.InvalidPathException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This command goes through all
 * {@link com.raldanor.server.processor.commands.Constants#EF_SHOW_SPOOLER}
 * and builds up the dirs/files tree, and adds as child of the tag itself.
 * <p/>
 * Nested spoolers will be skipped.
 * 
 * @see com.raldanor.server.processor.commands.ListSpoolers
 */
public class ShowSpooler extends AbstractCommand {
  // The name of this command
  private static final String EF_SHOW_SPOOLER = "ef:show-spooler";
  private static final String SUB = "sub";
  private static final String EF_SPOOLER = "ef:spooler";
  private static final String EF_TITLE = "ef:title";
  private static final String ORDER_PRIORITY = "order-priority";
  // if no order priority was found the default
  // is 100
  private static final String DEFAULT_PRIORITY = "100";
  private static final String PLUGIN = "plugin";
  /**
   * The name of the system plugin
   */
  private static final String SYSTEM_PLUGIN = "ef";
  /**
   * Attribute name for the <code>compact</code> mode
   */
  private static final String ATTRIBUTE_COMPACT = "compact";
  private static final String FILE = "ef:file";
  private static final String SIZE = "size";
  private static final String TIME_STAMP = "timestamp";
  private static final String DIR = "dir";
  private static final String PATH = "path";
  private static final String ENCODED_NAME = "enc-name";
  private static final String IS_READABLE = "is-readable";
  private static final String COUNT_HIDDEN_FILES = "countHiddenFiles";
  private static final String PPT_IGNORE = "ppt-ignore";

  /**
   * Constructor
   */
  public ShowSpooler() {
  }

  /**
   * @see AbstractCommand#execute(Document,
   *      Map)
   */
  @Override
  public Document execute(final Document document,
      final Map<String, Object> environment) {
    // get the current user from the session
    final User user = getUser(environment);
    // Without a user, every tag stays in the document unchanged.
    if (user != null) {
      getLog().debug("found user (" + user.getUsername() + ")");
      // find <ef:show-spooler> tag(s)
      final List<Element> tags = getTags(document, EF_SHOW_SPOOLER);

      // iterate over all <ef:show-spooler> tags
      for (final Element showSpooler : tags) {
        // skip the tags that must be ignored
        if (!XMLUtils.getAttributeAsBoolean(showSpooler, PPT_IGNORE, false,
            getLog())) {
          // handle the <ef:show-spooler> tag
          handleShowSpoolerTag(document, showSpooler, user, environment);
        } else {
          getLog().debug(
              "Ignore <ef:show-spooler> tag since the ppt-ignore attribute is"
                  + " true");
        }
      }
    } else {
      getLog().warn("user is NULL");
    }

    return document;
  }

  /**
   * Handles the <code>&lt;ef:show-spooler&gt;</code> tag.
   * 
   * @param document
   *          the document to process
   * @param showSpooler
   *          the <code>&lt;ef:show-spooler&gt;</code> tag
   * @param user
   *          the user logged in
   * @param environment
   *          the evironment
   */
  private void handleShowSpoolerTag(final Document document,
      final Element showSpooler, final User user,
      final Map<String, Object> environment) {
    // get the URI of the spooler
    final String uri = showSpooler.getAttribute("uri");
    final String subDir = showSpooler.getAttribute(SUB);
    getLog().debug("found uri(" + uri + ") and sub(" + subDir + ")");
    // if the URI is valid
    if (!Utils.isVoid(uri)) {
      // Look for the specified spooler.
      final SpoolerRepository repository = (SpoolerRepository) environment
          .get("repository");
      // The repository is read from the environment under the "repository" key and is not
      // null-checked.
      final Spooler spooler = repository.getSpooler(uri);
      // if the spooler exists
      if (spooler != null) {
        // The spooler lock is held across the hidden check, the authorization check and the
        // listing, so all three see the same spooler state. addMetadata takes the same lock again,
        // which Java monitors allow.
        synchronized (spooler) {
          // if spooler is not hidden
          if (!spooler.isHidden()) {
            if (getLog().isDebugEnabled()) {
              getLog().debug("found spooler(" + spooler + ") for uri (" + uri
                  + ")");
            }
            // get the spooler contents only if
            // the user is authorized to read the spooler
            try {
              AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);

              // add the spooler information
              getLog().debug("adding spooler info");
              if (!addSpoolerContentTo(document, showSpooler, spooler, subDir,
                  user)) {
                getLog().warn(
                    "spooler (" + uri + ") is empty so show-spooler"
                        + " tag has been removed");
                // A spooler with nothing to show, or a missing working directory, drops the whole
                // tag.
                remove(showSpooler);
              } else {
                // Marks a filled tag so that a later pass of execute skips it instead of listing
                // the spooler a second time.
                showSpooler.setAttribute(PPT_IGNORE, "true");
              }
            } catch (UnauthorizedOperationException ex) {
              getLog().warn(
                  "user (" + user.getUsername()
                      + ") is not authorized to read spooler" + " (" + uri
                      + "), show-spooler tag has been removed");
              remove(showSpooler);
            }
          } else {
            getLog().debug(
                "the spooler (" + uri + ") is hidden"
                    + " so show-spooler tag has been removed");
            remove(showSpooler);
          }
        }
      } else {
        getLog().warn(
            "no spooler found for (" + uri + ")"
                + " so show-spooler tag has been removed");
        remove(showSpooler);
      }
    } else {
      getLog().warn(
          "invalid spooler uri (" + uri + ")"
              + " so show-spooler tag has been removed");
      remove(showSpooler);
    }
  }

  /**
   * Removes the given node from the document.
   * 
   * @param element
   *          the <code>Element</code> to remove
   */
  private void remove(final Element element) {
    final Node parent = element.getParentNode();
    if (parent != null) {
      parent.removeChild(element);
    }
  }

  /**
   * Adds the spooler information and content into the input
   * <code>&lt;ef:show-spooler&gt;</code> tag.
   * 
   * @param document
   *          the document to process
   * @param showSpoolerElement
   *          the Show Spooler element
   * @param spooler
   *          the spooler
   * @param subDir
   *          the optional sub-directory to list the contents of
   * @param user
   *          the user
   * @return <code>true</code> if the spooler has contents,
   *         otherwise <code>false</code>
   */
  private boolean addSpoolerContentTo(final Document document,
      final Element showSpoolerElement, final Spooler spooler,
      final String subDir, final User user) {
    // add the spooler content
    boolean contentAdded = false;
    // A null working directory leaves contentAdded false, so the caller removes the tag.
    if (spooler.getWorkingDirectory() != null) {
      // add the spooler attributes
      addSpoolerInformation(showSpoolerElement, spooler);

      // check the status of the spooler
      if (!XMLUtils.getAttributeAsBoolean(showSpoolerElement, "expanded", false, getLog())) {
        // A tag without an "expanded" attribute, or with it false, is filled now.
        contentAdded = addSpoolerContent(document, showSpoolerElement, spooler,
            subDir, user);
      } else {
        getLog().debug("spooler already expanded");
        final NodeList fileList = showSpoolerElement.getElementsByTagName(FILE);
        final int length = fileList.getLength();
        getLog().debug(
            "spooler element has (" + length + ") children");
        // An expanded tag counts as having content if it holds at least one ef:file, or if a
        // sub-directory was asked for, since that may be empty.
        contentAdded = length > 0 || !Utils.isVoid(subDir);
        // if the show spooler element contains the metadata
        // let's update them
        final NodeList efSpoolerNodes = showSpoolerElement
            .getElementsByTagName(EF_SPOOLER);
        if (efSpoolerNodes.getLength() > 0) {
          // Only the first ef:spooler below the tag gets metadata. New ef:metadata elements are
          // appended after any that are already there.
          addMetadata(document, efSpoolerNodes.item(0), spooler, user);
        }
      }
    } else if (getLog().isInfoEnabled()) {
      getLog().info(
          "no working directory for (" + spooler.getURI() + ") " + "?!?!?");
    }

    return contentAdded;
  }

  /**
   * Adds the spooler content to the input document.
   * 
   * @param document
   *          the document to process
   * @param showSpooler
   *          the Show Spooler element
   * @param spooler
   *          the spooler
   * @param subDir
   *          the optional sub-directory to list the contents of
   * @param user
   *          the user
   * @return <code>true</code> if the spooler has contents,
   *         otherwise <code>false</code>
   */
  private boolean addSpoolerContent(final Document document,
      final Element showSpooler, final Spooler spooler, final String subDir,
      final User user) {
    // The compact attribute defaults to false, which gives the full per-file listing.
    return XMLUtils.getAttributeAsBoolean(showSpooler, ATTRIBUTE_COMPACT, false, getLog())
      ? addCompactSpoolerContent(document, showSpooler, spooler, subDir)
      : addFullSpoolerContent(document, showSpooler, spooler, subDir, user);
  }

  /**
   * 
   * @param doc
   *          the document
   * @param showSpoolerEl
   *          the Show Spooler element
   * @param spooler
   *          the spooler
   * @param subDir
   *          the optional sub-directory to list the contents of
   * @return <code>true</code> if the spooler has contents,
   *         otherwise <code>false</code>
   */
  private boolean addCompactSpoolerContent(final Document doc,
      final Element showSpoolerEl, final Spooler spooler, final String subDir) {
    final boolean countHiddenFiles = XMLUtils.getAttributeAsBoolean(showSpoolerEl,
      COUNT_HIDDEN_FILES, false, getLog());
    final String pattern = showSpoolerEl.getAttribute("pattern");
    final String locale = showSpoolerEl.getAttribute("locale");
    final SpoolerData spoolerData = new SpoolerData(spooler,
        countHiddenFiles, pattern, locale);
    showSpoolerEl.appendChild(spoolerData.toNode(doc));
    // Compact mode always reports content, so a compact tag is never removed for being empty.
    return true;
  }

  /**
   * 
   * @param document
   *          the document
   * @param showSpooler
   *          the Show Spooler element
   * @param spooler
   *          the spooler
   * @param subDir
   *          the optional sub-directory to list the contents of
   * @param user
   *          the user
   * @return <code>true</code> if the spooler has contents,
   *         otherwise <code>false</code>
   */
  private boolean addFullSpoolerContent(final Document document,
      final Element showSpooler, final Spooler spooler, final String subDir,
      final User user) {
    boolean contentAdded;
    // get the directory to start from
    final File directory = getWorkingDirectory(spooler, subDir);
    // information about files and directories contained inside
    // subdirectory (subDir)
    final File[] files = directory.listFiles();
    // if the spooler directory has files
    if (files != null && files.length > 0) {
      getLog().debug(
          "directory (" + directory + ") " + "has (" + files.length
              + ") files");
      // add file information
      final String pattern = showSpooler.getAttribute("pattern");
      final String locale = showSpooler.getAttribute("locale");
      // build <ef:spooler>
      final Node spoolerElement = createSpooler(document, spooler, subDir);
      // add the title encoded in <b> tags
      addSpoolerTitle(document, spoolerElement, spooler);
      // iterate on files
      for (int i = 0, length = files.length; i < length; i++) {
        // get the current <code>File</code>
        final File file = files[i];
        // if it's not a hidden file
        if (!IOUtils.isHidden(file)) {
          // append it to the spooler element
          spoolerElement.appendChild(createNodeFrom(document, file, spooler
                  .getWorkingDirectory(), pattern, locale));
        }
      }

      // add the metatadata to the spooler
      addMetadata(document, spoolerElement, spooler, user);

      // add a reference to the spooler to the given <ef:show-spooler>
      showSpooler.appendChild(spoolerElement);
      contentAdded = true;
    } else {
      // an empty spooler is ok
      contentAdded = !Utils.isVoid(subDir);
    }

    return contentAdded;
  }

  /**
   * 
   * @param doc
   *          the document
   * @param spoolerEl
   *          the spooler element
   * @param spooler
   *          the spooler
   * @param user
   *          the user
   */
  private void addMetadata(final Document doc, final Node spoolerEl,
      final Spooler spooler, final User user) {
    // add some metadata information to the spooler
    // Example:
    // <ef:metadata attribute="hello">world</ef:metadata>
    synchronized (spooler) {
      for (final Spooler.Metadata metadata : AuthorizationChecks
          .filterReadableSpoolerMetadata(user, spooler, getLog())) {
        final Element tmpEl = doc.createElementNS(
            "http://www.raldanor.com/2000/RaldaNor", "ef:metadata");
        tmpEl.setAttribute("attribute", metadata.getKey());
        tmpEl.setTextContent(metadata.getValue());
        if (!metadata.getVisibilityGroups().isEmpty()) {
          tmpEl.setAttribute("restrict-visibility-to", StringUtils.join(
              metadata.getVisibilityGroups(), ","));
        }
        spoolerEl.appendChild(tmpEl);
        getLog().debug(
            "Adding metadata (" + metadata.getKey() + ")");
      }
    }
  }

  /**
   * Creates an <code>&lt;ef:spooler&gt;</code> element
   * for the given spooler.
   * 
   * @param document
   *          the document to process
   * @param spooler
   *          the spooler
   * @param subDir
   *          the sub-directory
   * @return an <code>&lt;ef:spooler&gt;</code> element
   *         for the given spooler
   */
  private Node createSpooler(final Document document, final Spooler spooler,
      final String subDir) {
    // get the default priority to use if not specified
    String priority = getProperty(ORDER_PRIORITY);
    // The command property "order-priority" is used if set; otherwise the priority is "100".
    if (Utils.isVoid(priority))
      priority = DEFAULT_PRIORITY;

    // create <ef:spooler>
    final Element spoolerElement = document.createElementNS(
        "http://www.raldanor.com/2000/RaldaNor", EF_SPOOLER);
    spoolerElement.setAttribute(ORDER_PRIORITY, priority);
    // get the base directory and create an attribute to hold
    // its name
    final File directory = getWorkingDirectory(spooler, subDir);
    // Only the last path element is written, e.g. "out" for ".../spool/out".
    spoolerElement.setAttribute(DIR, directory.getName());
    spoolerElement.setAttribute(PLUGIN, SYSTEM_PLUGIN);

    return spoolerElement;
  }

  /**
   * 
   * @param document
   *          the document to process
   * @param spoolerNode
   *          the <code>&lt;ef:spooler&gt;</code> element
   * @param spooler
   *          the spooler
   */
  private void addSpoolerTitle(final Document document, 
                               final Node spoolerNode,
                               final Spooler spooler) {
    final Element bold = document.createElement("b");
    bold.appendChild(document.createTextNode(spooler.getName()));
    final Element title = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
        EF_TITLE);
    final String text = "Contents of spooler ";
    title.appendChild(document.createTextNode(text));
    title.appendChild(bold);
    spoolerNode.appendChild(title);
  }

  /**
   * Gets the spooler working directory.
   * 
   * @param spooler
   *          the spooler
   * @param subDir
   *          the sub-directory of the spooler to use as the new
   *          working directory
   * @return the base working directory
   */
  private File getWorkingDirectory(final Spooler spooler, final String subDir) {
    // get the default spooler directory
    File directory = spooler.getWorkingDirectory();
    // A void subDir, one that fails isBrowsable, or one that does not exist all fall back to the
    // spooler working directory without an error.
    if (!Utils.isVoid(subDir)) {
      if (isBrowsable(directory, subDir)) {
        directory = new File(directory, subDir);
        // be sure the directory exists
        if (!directory.exists()) {
          if (getLog().isDebugEnabled()) {
            getLog().debug(
                "directory (" + directory + ") does not " + "exist, using("
                    + spooler.getWorkingDirectory() + ")");
          }
          directory = spooler.getWorkingDirectory();
        }
      } else {
        directory = spooler.getWorkingDirectory();
      }
    }
    return directory;
  }

  /**
   * Add the spooler information to the given element.
   */
  private void addSpoolerInformation(final Element element,
      final Spooler spooler) {
    // set spooler URI
    addURI(element, spooler.getURI());
    // add order priority
    if (!element.hasAttribute(ORDER_PRIORITY)) {
      // get the default priority to use if not specified
      String priority = getProperty(ORDER_PRIORITY);
      if (Utils.isVoid(priority)) {
        priority = DEFAULT_PRIORITY;
        if (getLog().isDebugEnabled())
          getLog().debug("using default priority");
      }
      element.setAttribute(ORDER_PRIORITY, priority);
    }
    // set spooler name
    element.setAttribute("name", spooler.getName());

    // if the spooler expires
    if (!spooler.livesForever()) {
      // lifeTime() is used as epoch milliseconds. life-time holds it formatted with the tag's
      // pattern and locale, and life-time-long holds the raw number.
      final Date date = new Date(spooler.lifeTime());
      final DateFormat df = getTimeFormatter(element
          .getAttribute("pattern"), element.getAttribute("locale"));
      element.setAttribute("life-time", df.format(date));
      element.setAttribute("life-time-long", Long.toString(date
          .getTime()));
    }
    // set the title of the spooler
    setTitle(element.getElementsByTagName(EF_SPOOLER), spooler);
  }

  /**
   * Sets the title of the <ef:spooler> element.
   * 
   * @param spoolers
   *          the list of spoolers
   * @param spool
   *          the spooler
   */
  private void setTitle(NodeList spoolers, Spooler spool) {
    Element spooler = findSystemSpooler(spoolers);
    if (spooler != null) {
      NodeList list = spooler.getElementsByTagName(EF_TITLE);
      if (list.getLength() > 0) {
        Element title = (Element) list.item(0);
        list = title.getElementsByTagName("b");
        if (list.getLength() > 0) {
          Element bold = (Element) list.item(0);
          Node firstChild = bold.getFirstChild();
          if (firstChild != null) {
            final String dirName = firstChild.getNodeValue();
            // if the name used for the spooler is a local workdir
            // then the alias for the spooler should be used instead
            if (!dirName.equals(spool.getName())) {
              bold.replaceChild(spooler.getOwnerDocument().createTextNode(
                  spool.getName()), 
                  firstChild);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the DOM Node for the given file. The node will look like
   * <code>&lt;ef:file&gt;</code>, using the following attributes:
   * <ul>
   * <li><code>size</code>, which will contain the file size;</li>
   * <li><code>path</code>, which will contain the URL encoded path of the file
   * relative to the spooler base directory;</li>
   * <li><code>dir</code>, which will be set to <code>false</code> if it's a file
   * and <code>true</code> if it's a directory.</li>
   * <li><code>timestamp</code>, the last modified date of the file</li>
   * </ul>
   * 
   * @param document
   *          the document to process
   * @param file
   *          the file
   * @param base
   *          the base directory
   * @param pattern
   *          the date pattern
   * @param locale
   *          the language
   * @return the DOM Node to show this file
   */
  private Node createNodeFrom(final Document document, final File file,
      final File base, final String pattern, 
      final String locale) {
    if (getLog().isDebugEnabled()) {
      getLog().debug("adding (" + file + ")");
    }

    // add the information
    final Element element = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
        FILE);
    // set the size in bytes
    element.setAttribute(SIZE, Long.toString(file.length()));
    // we set the file as readable if it is running in remote mode, otherwise we
    // check if there are enough rights on the file
    final String dm = Utils.getProperty("ef.download.manager", "remote");
    // The property defaults to "remote". In remote mode is-readable is always "true" and the file
    // permissions are not checked.
    if (dm != null && dm.equalsIgnoreCase("remote")) {
      element.setAttribute(IS_READABLE, "true");
    } else {
      element.setAttribute(IS_READABLE, String.valueOf(file.canRead()));
    }
    // set the path of the file relative to the base directory
    final String path = file.getAbsolutePath().substring(
        base.getAbsolutePath().length() + 1);
    // URLEncoder escapes separators and spaces, e.g. "out/a b.txt" becomes "out%2Fa+b.txt".
    element.setAttribute(PATH, URLEncoder.encode(path));
    // set whether it is a directory or a file
    element.setAttribute(DIR, String.valueOf(file.isDirectory()));
    // set the name
    element.setAttribute("name", file.getName());
    // set the URL-encoded name
    element.setAttribute(ENCODED_NAME, URLEncoder.encode(file.getName()));
    // set the timestamp of the file
    final Date date = new Date(file.lastModified());
    final DateFormat df = getTimeFormatter(pattern, locale);
    element.setAttribute(TIME_STAMP, df.format(date));
    element.setAttribute("timestamp-long", Long.toString(date.getTime()));

    return element;
  }

  /**
   * Return true is dir (the working directory of the spooler) is a parent of
   * dir/subDir
   */
  private boolean isBrowsable(final File dir, final String subDir) {
    if (getLog().isDebugEnabled()) {
      getLog().debug("dir(" + dir + "), subDir(" + subDir + ")");
    }
    boolean isBrowsable = false;
    // Any subDir starting with "." is rejected outright, which covers "..", "./x" and hidden
    // names.
    if (!subDir.startsWith(".")) {
      File file = new File(dir, subDir);
      file = file.getAbsoluteFile();
      final String parent = dir.getPath();
      final String child = file.getPath();
      if (getLog().isDebugEnabled()) {
        getLog().debug("parent(" + parent + "), child(" + child + ")");
      }
      // compare normalized paths so that ".." segments cannot leave the spooler
      try {
        // Path.startsWith compares whole name elements, so /spool/s10 is not under /spool/s1. A
        // subDir such as "a/../../x" normalizes to a path outside the root and is rejected.
        isBrowsable = file.toPath().normalize()
            .startsWith(dir.getAbsoluteFile().toPath().normalize());
      } catch (InvalidPathException ex) {
        // Strings the platform cannot parse as a path, for example ones with a NUL character, are
        // treated as not browsable.
        isBrowsable = false;
      }
    }
    return isBrowsable;
  }
  
  /**
   * Fetches a system spooler from the list of spoolers
   * 
   * @param spoolers
   *          the list of spoolers
   * @return a System spooler if one is found, otherwise <code>null</code>
   */
  private Element findSystemSpooler(final NodeList spoolers) {
    Element spooler = null;

    int length = spoolers.getLength();
    // find the first System spooler item
    for (int i = 0; i < length && spooler == null; ++i) {
      final Element s = (Element) spoolers.item(i);
      final String plugin = s.getAttribute(PLUGIN);
      if (SYSTEM_PLUGIN.equalsIgnoreCase(plugin)) {
        spooler = s;
      }
    }
    return spooler;
  }

  /*
   * (non-Javadoc)
   * @see 
   * com.raldanor.server.processor.AbstractCommand#requireClientSession()
   */
  @Override
  public boolean requireClientSession() {
    // this command does not require a client session
    return false;
  }
}

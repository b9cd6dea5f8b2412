package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This command re-names a spooler. The passed information must be in the form:
 * 
 * <pre>
 * &lt;ef:spooler-info uri=&quot;spooler.17&quot; info=&quot;new name&quot;&gt;&lt;/ef:spooler-info&gt;
 * </pre>
 * 
 * @see com.raldanor.server.processor.commands.ListSpoolers
 */
public class SpoolerInfo extends AbstractCommand {
  private final static String EF_SPOOLER_INFO = "ef:spooler-info";
  private final static String INFO = "info";

  public SpoolerInfo() {
    super();
  }

  @Override
  public Document execute(final Document document,
      final Map<String, Object> environment) {
    // The log comes from the environment and is used without a null check.
    final Log log = (Log) environment.get("log");
    if (log.isDebugEnabled()) {
      log.debug("BEGIN");
    }
    // get the current user from the session
    final User user = getUser(environment);
    if (user != null) {
      if (log.isDebugEnabled()) {
        log.debug("user (" + user.getUsername() + ")");
      }
      // Look for the specified spooler.
      final SpoolerRepository repository = (SpoolerRepository) environment
          .get("repository");
      // Subclasses can override the tag name and the name attribute to reuse this rename logic.
      final List<Element> tags = getTags(document, getHandledTagName());
      // process all input tags
      for (final Element tag : tags) {
        final String uri = tag.getAttribute("uri");
        final String name = tag.getAttribute(getNameAttribute());
        if (!Utils.isVoid(uri)) {
          final Spooler spooler = repository.getSpooler(uri);
          if (spooler != null) {
            if (log.isDebugEnabled()) {
              log.debug("found spooler (" + spooler + ") for uri (" + uri
                  + ")");
            }
            // rename the spooler only if the user
            // is allowed to do so
            try {
              // Renaming needs write access. On refusal the tag is left in the document unchanged.
              AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
              if (log.isDebugEnabled()) {
                log.debug("renaming spooler");
              }
              changeSpoolerName(document, tag, spooler, repository, name, log);
            } catch (UnauthorizedOperationException ex) {
              getLog().warn(
                  "user (" + user.getUsername()
                      + ") is not authorized to rename spooler" + " (" + uri
                      + "), spooler cannot be renamed");
            }
          } else {
            if (log.isWarnEnabled()) {
              log.warn("no spooler found for uri (" + uri + ")");
            }
          }
        } else {
          if (log.isWarnEnabled()) {
            log.warn("no uri specified");
          }
        }
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn("user is NULL!");
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("END");
    }
    return document;
  }

  protected String getNameAttribute() {
    return INFO;
  }

  /**
   * Returns the name of the tag handled by this command
   * 
   * @return the name of the tag handled by this command
   */
  protected String getHandledTagName() {
    return EF_SPOOLER_INFO;
  }

  /**
   * Change the name of the spooler.
   * 
   * @param document
   *          the document to process
   * @param info
   *          the &lt;ef:spooler-info&gt; tag
   * @param spooler
   *          the spooler
   * @param repository
   *          the Spooler Repository
   * @param alias
   *          the new alias for the spooler
   * @param log
   *          the log to use
   */
  private void changeSpoolerName(final Document document, final Element info,
      final Spooler spooler, final SpoolerRepository repository,
      final String alias, final Log log) {
    // A void alias leaves both the spooler and the tag untouched.
    if (!Utils.isVoid(alias)) {
      spooler.setName(alias);
      // setName only changes the object; update stores the new name in the repository.
      repository.update(spooler);
      if (log.isDebugEnabled()) {
        log.debug("changed (" + spooler + ") name to (" + alias + ")");
      }
      // Set the new name: its name must be positioned
      // in an &lt;ef:spooler-info&gt; tag.
      info.removeAttribute(getNameAttribute());
      addURI(info, spooler.getURI());
      info.appendChild(document.createTextNode(alias));
    } else {
      log.warn("didn't set alias for spooler (" + spooler + ") since it's void");
    }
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

/*
 * Builds a permissions file from the spooler's guest list and sends it to the broker for the
 * delegate session named in the spooler metadata. The file is sent as Base64 of its UTF-8 bytes.
 * It starts with a rule for %owner% and adds one line per guest whose groups include the
 * collaborator or viewer group; other guests get no line. The permission strings come from the
 * scriptlet's properties. The id the update returns appears in the success message.
 */
package com.quaronia.dcvsm.interactive;

import com.ef.EFSuccess;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gives the guests of the interactive session whose metadata the service exports access to its
 * DCV Session Manager Delegate session: the DCV permissions file sent to the broker allows the
 * owner everything, the "interactive-collaborators" guests DCVSM_COLLABORATOR_PERMISSIONS and the
 * "interactive-viewers" guests DCVSM_VIEWER_PERMISSIONS.
 */
public class OnSessionShare extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.on.session.share";

    public OnSessionShare(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public Element run() throws EFErrorException {
        final SpoolerDetails sessionSpooler = getSessionSpooler();
        final String delegateSessionId = sessionSpooler.getMetadata(Utils.INTERACTIVE_SESSION_DELEGATESESSIONID_METADATA);
        // The section header and the owner rule come first, so every guest line lands under
        // [permissions].
        final StringBuilder permissions = new StringBuilder("[permissions]\n%owner% allow builtin\n");
        // the spooler tells the groups of its guests only in its XML form
        final NodeList guests = sessionSpooler.toNode(XMLUtils.emptyDocument()).getElementsByTagName("ef:guest");
        // Example: a guest u1 with groups "interactive-viewers,staff" and a viewer permission
        // property of "display" adds the line "u1 allow display".
        for (int i = 0; i < guests.getLength(); i++) {
            final Element guest = (Element) guests.item(i);
            // A guest without a groups attribute gets an empty string, so its list holds only ""
            // and matches neither group.
            final List<String> groups = Arrays.asList(guest.getAttribute("groups").split(","));
            // The collaborator group is checked first, so a guest in both groups gets only the
            // collaborator permissions.
            if (groups.contains("interactive-collaborators")) {
                // The guest element's text is written as the user of the rule.
                permissions.append(guest.getTextContent()).append(" allow ")
                        .append(getProperty(Utils.DCVSM_CONF_COLLABORATOR_PERMISSIONS)).append('\n');
            } else if (groups.contains("interactive-viewers")) {
                permissions.append(guest.getTextContent()).append(" allow ")
                        .append(getProperty(Utils.DCVSM_CONF_VIEWER_PERMISSIONS)).append('\n');
            }
        }
        // The plain file is logged before it is encoded.
        getLog().debug(String.format("Interactive session %s: DCV SM Session (%s) permissions:%n%s",
                sessionSpooler.getUri(), delegateSessionId, permissions));
        // The spooler's user is passed along with the encoded file, as in Close.
        final String updated = Utils.handleOperationResult(getSessionClient(sessionSpooler, RESULT_TITLE)
                .updateSessionPermissions(delegateSessionId, sessionSpooler.getUser(),
                        Base64.getEncoder().encodeToString(permissions.toString().getBytes(StandardCharsets.UTF_8))),
                "Update session permissions");
        return new EFSuccess(RESULT_TITLE, String.format("Interactive session %s: DCV SM Session (%s) permissions updated",
                sessionSpooler.getUri(), updated)).toElement();
    }
}

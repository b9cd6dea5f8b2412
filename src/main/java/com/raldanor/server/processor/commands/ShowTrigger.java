/*
 * Copies a trigger's XML into the page being processed: performAction, given a resolved trigger,
 * inserts a copy of its XML as the sibling just before the action tag, or throws
 * CommandExecutionException when the trigger is null.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Inserts an embedded XML representing the trigger before each handled tag.
 */
public class ShowTrigger extends AbstractTriggerCommand {

  /**
   * Constructor.
   */
  public ShowTrigger() {
    super();
  }

  /*
   * @see
   * com.raldanor.server.processor.commands.AbstractTriggerCommand#performAction(com
   * .raldanor.scheduler.TriggerDetails, java.lang.String, java.lang.String,
   * com.raldanor.common.User, org.w3c.dom.Element)
   */
  @Override
  protected void performAction(final TriggerDetails trigger,
      final String id, final String group, final User actorUser,
      final Element triggerActionElement) throws CommandExecutionException {
    // check params
    if (trigger != null) {
      // build the trigger node
      final Node triggerNode = trigger.toNode();
      // Inserting through the parent puts the trigger XML before the tag as its sibling and leaves
      // the tag itself in place.
      final Node parentNode = triggerActionElement.getParentNode();
      final Document document = triggerActionElement.getOwnerDocument();
      // The node is cloned into the tag's own document because DOM refuses to insert a node that
      // belongs to another document.
      parentNode.insertBefore(XMLUtils.cloneNode(triggerNode, document),
          triggerActionElement);
    } else {
      // For group "g1" and id "t1" the message reads "Trigger (g1.t1) is not available".
      throw new CommandExecutionException("Trigger (" + group + "." + id
          + ") is not available");
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.raldanor.server.processor.commands.AbstractTriggerCommand#getPostProcessingTag
   * ()
   */
  @Override
  protected String getPostProcessingTag() {
    return "ef:show-trigger";
  }
}

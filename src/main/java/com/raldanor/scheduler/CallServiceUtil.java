/*
 * Builds Trigger objects from DOM trigger elements, using TriggerBuilder's system builder when
 * isSystemCall is true and its regular builder otherwise.
 */
package com.raldanor.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CallServiceUtil {

    public static List<Trigger> createTriggers(NodeList triggersNodes, boolean isSystemCall)
                throws InvalidTriggerExcepion{

        List<Trigger> triggerList = new ArrayList<Trigger>();
        // A null NodeList gives an empty list rather than null.
        if (triggersNodes != null) {
            for (int i = 0; i < triggersNodes.getLength() ; i++) {
                // Every node is cast to Element, so any other node type throws ClassCastException.
                Element triggerelem = (Element)triggersNodes.item(i);
                if (isSystemCall) {
                    triggerList.add(TriggerBuilder.newSystemTrigger(triggerelem).build());
                } else {
                    triggerList.add(TriggerBuilder.newTrigger(triggerelem).build());
                }
            }
            return triggerList;
        } else {
            return triggerList;
        }
    }

}

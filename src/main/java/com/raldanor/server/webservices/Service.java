/*
 * Holds a description of one service, read from a service element together with the agent id and
 * an sdf string. The constructor derives an id of the form //agentID/elementId, the trimmed first
 * ef:name text, a description built from the children of the first ef:info, the options and the
 * actions. Options are the ef:option elements not nested inside another ef:option, followed by
 * every ef:output-option. A public no-argument constructor and getters and setters, including
 * indexed ones over the arrays, support bean-style serialization.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("javadoc")
public class Service
        implements Serializable {

    private static final String EF_INFO = "ef:info";
    private static final String EF_NAME = "ef:name";

    private String id;
    private String description;
    private String name;
    private OptionDescription[] options;
    private Action[] actions;
    private String sdf;

    public Service() {
        // Empty constructor for serialization
    }

    Service(Element element, final String agentID, final String sdf) {

        // Agent "a1" and element id "copy" give the id "//a1/copy".
        this.setId("//" + agentID + "/" + element.getAttribute("id"));
        this.setSdf(sdf);

        // Searches all descendants, so the first ef:name in document order is used, at whatever
        // depth it sits.
        NodeList nl = element.getElementsByTagName(EF_NAME);

        if (nl.getLength() > 0) {
            Element e = (Element) nl.item(0);
            try {
                // A missing child or a null value throws, and the name becomes "". When there is
                // no ef:name at all, name keeps its current value, which is null for a new object.
                name = e.getFirstChild().getNodeValue().trim();
            } catch (Exception ex) {
                name = "";
            }
        }

        this.setName(name);
        this.setDescription(getDescription(element));
        this.setOptions(getOptions(element));
        this.setActions(getActionsFromElement(element));
    }

    private String getDescription(Element element) {

        String desc;

        NodeList nl = element.getElementsByTagName(EF_INFO);
        if (nl.getLength() <= 0) {
            return "";
        }

        Element info = (Element) nl.item(0);

        desc = "";
        // Element children are serialized as XML and other children contribute their trimmed
        // value, all concatenated in order.
        NodeList l = info.getChildNodes();
        Node n;
        for (int i = 0, length = l.getLength(); i < length; ++i) {

            n = l.item(i);
            try {
                if (n instanceof Element) {
                    desc += XMLUtils.ElementToString((Element) n);
                } else {
                    desc += n.getNodeValue().trim();
                }
            } catch (Exception e) {
                // When a child's value is null, the text gathered so far is dropped, and the loop
                // goes on appending the remaining children.
                desc = "";
            }
        }

        return desc;
    }

    private OptionDescription[] getOptions(final Element element) {

        final List<OptionDescription> inputOptions = getInputOptions(element);

        final List<OptionDescription> outputOptions = getOutputOptions(element);

        // When one list is empty the other is converted directly. Otherwise inputs come first, so
        // 2 inputs and 1 output give 3 entries with the output last.
        if (outputOptions.isEmpty()) {
            return inputOptions
                    .toArray(new OptionDescription[inputOptions.size()]);
        }

        if (inputOptions.isEmpty()) {
            return outputOptions.toArray(new OptionDescription[outputOptions
                    .size()]);
        }

        final List<OptionDescription> result = new ArrayList<OptionDescription>(
                inputOptions);
        result.addAll(outputOptions);

        return result.toArray(new OptionDescription[result.size()]);
    }

    private List<OptionDescription> getInputOptions(final Element element) {

        final NodeList optionNodeList = element.getElementsByTagName("ef:option");
        final int length = optionNodeList.getLength();

        if(
        	length <= 0 
        )
            return Collections.emptyList();

        final List<OptionDescription> result = new ArrayList<OptionDescription>();

        Node nodeTmp;

        for (int i = 0; i < length; ++i) {

        	nodeTmp = optionNodeList.item(i);
        	// Options nested inside another ef:option are left out of the top-level list.
        	if (!this.isSubOption(nodeTmp)) {
        		result.add(new OptionDescription(
                        (Element) nodeTmp));
        	}
        }

        return result;
    }

    /**
     * Walks up the ancestors and stops at the first ef:option (true), the first ef:service (false)
     * or the top of the tree (false). An option inside an option inside a service is therefore a
     * sub-option, while one directly under a service is not.
     */
    private boolean isSubOption(final Node node) {

    	boolean isSubOption = false;
    	boolean isRootOption = false;

    	Node parentNode = node.getParentNode();
    	while((parentNode!=null) && (!isSubOption) && (!isRootOption))
    	{
    		isSubOption = parentNode.getNodeName().equals("ef:option") ;
    		if (!isSubOption)
    		{
    			isRootOption = parentNode.getNodeName().equals("ef:service");
    		}
    		parentNode = parentNode.getParentNode();
    	}

    	return isSubOption;

    }

    /**
     * Collects the output-options of the service.
     */
    private List<OptionDescription> getOutputOptions(final Element element) {

        // Unlike input options, every ef:output-option is kept, whatever its nesting.
        final NodeList optionElements = element.getElementsByTagName("ef:output-option");
        final int length = optionElements.getLength();

        if(
     		length <= 0

        ) return Collections.emptyList();

        final List<OptionDescription> result = new ArrayList<OptionDescription>();

        for (int i = 0; i < length; ++i)
            result.add(new OptionDescription(
                    (Element) optionElements.item(i)));

        return result;
    }


    private Action[] getActionsFromElement(Element element) {

        // Collects every ef:action descendant in document order, and returns an empty array rather
        // than null when there are none.
        NodeList nl = element.getElementsByTagName("ef:action");

        final int length = nl.getLength();

        if(
        		length <= 0

        )
            return new Action[0];

        final Action[] result = new Action[length];

        for (int i = 0; i < length; ++i)
            result[i] = new Action((Element) nl.item(i));

        return result;
    }

    public Action[] getActions() {
        return actions;
    }

    public void setActions(Action[] actions) {
        this.actions = actions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OptionDescription[] getOptions() {
        return options;
    }

    public void setOptions(OptionDescription[] options) {
        this.options = options;
    }

    public String getSdf() {
        return sdf;
    }

    public void setSdf(String sdf) {
        this.sdf = sdf;
    }

    @Override
    public String toString() {
        // Only id and description appear in the text, not name, options or actions.
        return ("Service[id: " + id + ", description: " + description + "]");
    }

    /**
     * Indexed accessors throw ArrayIndexOutOfBoundsException for a bad index, and
     * NullPointerException when the array was never set, as after the no-argument constructor.
     */
    public Action getActions(int i) {
        return actions[i];
    }

    public void setActions(int i, Action action) {
        actions[i] = action;
    }

    public OptionDescription getOptions(int i) {
        return options[i];
    }

    public void setOptions(int i, OptionDescription option) {
        options[i] = option;
    }

}

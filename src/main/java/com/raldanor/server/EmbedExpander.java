/*
 * Replaces embed elements inside an agent's DOM. A service embed has a uri or id attribute and
 * sits inside ef:info or ef:option under the ef:service with the given id. Each one becomes a
 * service call whose parameters come from its ef:with-option children, and the embed is swapped
 * for the result's children. A variable embed is swapped for the named value from the requesting
 * user's session settings, or removed when there is no such value.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EmbedExpander {

	private static final String SDF_ATTR = "sdf";

	private EmbedExpander() {
	}

	public static void expandServiceEmbeds(Element agent, String service) {
		expandServiceEmbeds(agent, service, null);
	}

	/**
	 * The SDF is ensured only when at least one matching embed exists, so an agent without embeds
	 * never touches the definition store. Each embed's own sdf attribute, empty when absent,
	 * selects the caller for that embed.
	 */
	public static void expandServiceEmbeds(Element agent, String service, String sdf) {
		String agentID = agent.getAttribute("id");
		List<Element> serviceEmbeds = serviceEmbeds(agent, service);
		if (!Utils.isVoid(sdf) && 0 < serviceEmbeds.size()) {
			Utils.locate(ServiceDefinitionStore.class).ensureSDF(sdf);
		}

		for (Element embed : serviceEmbeds) {
			String uriEmbed = extractURI(agentID, embed);
			String sdfEmbed = embed.getAttribute(SDF_ATTR);
			Map<String, String[]> parameters = findParameters(embed);
			getLog().debug("found embed node for service (" + service + ")");

			getLog().debug("calling RaldaNor for embed (" + uriEmbed + ")");
			// execute returns the caller whose result is read, which is why the variable is
			// reassigned.
			ServiceCaller caller = ServiceCallerFactory.newCaller(sdfEmbed, uriEmbed);
			caller = caller.execute(parameters);
			XMLUtils.replaceNodeWithResultChildren(embed, caller.getResult());
			getLog().debug("called RaldaNor for embedded nodes");

		}
	}

	/**
	 * getElementsByTagName searches all descendants, so options of nested embeds are collected
	 * too. Options with an empty id, with no child, or whose first child has no node value (such
	 * as an element) are skipped. Only the first child's value is kept, and a later option with
	 * the same id overwrites an earlier one.
	 */
	private static Map<String, String[]> findParameters(Element withOptionParent) {
		Map<String, String[]> parameters = new HashMap<String, String[]>();

		NodeList paramList = withOptionParent.getElementsByTagName("ef:with-option");
		int length = paramList.getLength();
		for (int i = 0; i < length; i++) {
			Element param = (Element) paramList.item(i);
			String key = param.getAttribute("id");
			if (!Utils.isVoid(key)) {
				Node firstChild = param.getFirstChild();
				if (firstChild == null) {
					continue;
				}
				String val = firstChild.getNodeValue();
				if (val == null) {
					continue;
				} else {
					parameters.put(key, new String[] { val });
				}
			}
		}

		return parameters;
	}

	/**
	 * Matches are gathered into a list before any replacement, so nodes are swapped only after the
	 * NodeList has been walked.
	 */
	private static List<Element> serviceEmbeds(Element agent, String service) {
		List<Element> serviceEmbeds = new ArrayList<Element>();
		NodeList embeds = agent.getElementsByTagName("ef:embed");
		int length = embeds.getLength();
		for (int i = 0; i < length; i++) {
			Element embed = (Element) embeds.item(i);
			if (isServiceEmbed(embed) && isChildOf(service, embed)) {
				serviceEmbeds.add(embed);
			}
		}
		return serviceEmbeds;

	}

	private static boolean isServiceEmbed(Element embed) {
		if (!(embed.hasAttribute("uri") || embed.hasAttribute("id"))) {
			return false;
		}
		return true;
	}

	private static boolean isVariableEmbed(Element embed) {
		return embed.hasAttribute("variable");
	}

	private static List<Element> variableEmbeds(Element agent) {
		List<Element> variableEmbeds = new ArrayList<Element>();
		NodeList embeds = agent.getElementsByTagName("ef:embed");
		int length = embeds.getLength();
		for (int i = 0; i < length; i++) {
			Element embed = (Element) embeds.item(i);
			if (isVariableEmbed(embed)) {
				variableEmbeds.add(embed);
			}
		}
		return variableEmbeds;

	}

	/**
	 * The embed needs an ef:info or ef:option ancestor, and its nearest ef:service ancestor must
	 * carry exactly the given id. For example, an embed under ef:service id="a" matches "a" but
	 * not "A".
	 */
	static boolean isChildOf(String service, Element embed) {

		Node embedInfoParent = getFirstParent("ef:info", embed);
		Node embedOptionParent = getFirstParent("ef:option", embed);
		if (embedInfoParent == null && embedOptionParent == null) {
			return false;
		}

		Node serviceNode = getFirstParent("ef:service", embed);
		if (serviceNode!=null && serviceNode.getNodeType() == Element.ELEMENT_NODE) {
			Element serviceElement = (Element) serviceNode;
			if (serviceElement.getAttribute("id").equals(service)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An explicit uri attribute wins. Otherwise the uri is derived from the agent id and the
	 * embed's id attribute.
	 */
	private static String extractURI(String agentID, Element element) {
		String uri = element.getAttribute("uri");
		if (Utils.isVoid(uri)) {
			uri = Utils.serviceToUri(agentID, element.getAttribute("id"));
		}
		return uri;
	}

	public static void expandVariableEmbeds(Element agent, HttpServletRequest request) {
		for (Element embed : variableEmbeds(agent)) {
			String variable = embed.getAttribute("variable");
			getLog().debug("Embed has variable attribute (" + variable + ") ");
			User user = ServerUtils.getUserFrom(request);
			getLog().debug("User is (" + user.getUsername() + ") ");
			SessionValue value = user.getSessionSettings().get(variable);
			getLog().debug(
					"Session value for name (" + variable + ") is (" + value + ") ");
			if (value != null) {
				value.replaceNode(embed);
			} else {
				XMLUtils.removeNode(embed);
			}
		}
	}

	/**
	 * Starts at the node itself and walks up. It returns null when no node on the way has exactly
	 * that name, prefix included.
	 */
	private static Node getFirstParent(String parentTag, Node child) {
		Node node=child;
		while (node != null && !node.getNodeName().equals(parentTag)) {
			node = node.getParentNode();
		}
		return node;
	}

	private static Log getLog() {
		return LogFactory.getLog(EmbedExpander.class);
	}
}

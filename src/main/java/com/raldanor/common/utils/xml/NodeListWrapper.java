package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is a simple wrapper for a NodeList object, able to handler
 * expression values and ef:embed operator.
 *
 *
 */
public class NodeListWrapper implements Serializable {

	/**
	 * this is an array list holding a cloned copy of the nodes of a NodeList,
	 * usable itself as a NodeList.
	 */
	@SuppressWarnings("serial")
	public static class ArrayListNodeList extends ArrayList<Node> implements NodeList, Serializable {
		/**
		 * @see java.io.Serializable
		 */
		private static final long serialVersionUID = -1550797777650118878L;

		/**
		 * Nodes are copied at construction, so later changes to the source list or its document
		 * are not seen.
		 */
		ArrayListNodeList(final NodeList source) {
			// deep clone of source 
			this.addChildren(source);
		}

		/**
		 * add children of a NodeList (cloned, since it should be a read-only
		 * structure)
		 * 
		 * @param source
		 *            the NodeList to add
		 */
		private void addChildren(final NodeList source) {

			// create empty document for importing nodes
			Document document = Utils.locate(DocParser.class).newDocument();

			// copy nodes
			int length = source.getLength();
			for (int i = 0; i < length; i++) {
				// Each node is cloned against one fresh empty document rather than kept in the
				// source document.
				add(XMLUtils.cloneNode(source.item(i), document));
			}
		}

		/**
		 * @see org.w3c.dom.NodeList#item(int)
		 */
		public Node item(final int index) {

			return get(index);
		}

		/**
		 * @see org.w3c.dom.NodeList#getLength()
		 */
		public int getLength() {

			return size();
		}

	}

	private final ArrayListNodeList arrayNodeList;

	private int hashCode = -1;

	private String toString;

	private final boolean isAllText;

	/**
	 * The constructor.
	 * 
	 * @param nodeList
	 *            the input nodeList
	 */
	public NodeListWrapper(final NodeList nodeList) {
		if (nodeList == null) {
			throw new IllegalArgumentException("NodeList input can not be null");
		}
		this.arrayNodeList = new ArrayListNodeList(nodeList);
		// Computed once; nothing shown changes the list after construction.
		this.isAllText = XMLUtils.isAllText(this.arrayNodeList);
	}

	/**
	 * Use this method to append the contents of this fragment to the given
	 * parent.
	 * 
	 * @param parent
	 *            the parent node
	 */
	public void appendTo(final Node parent) {

		if (parent != null) {
			// get owner document from parent node
			Document document = parent.getOwnerDocument();
			// An empty wrapper, or a parent without owner document such as a Document node,
			// appends nothing.
			if (arrayNodeList.getLength() > 0 && document != null) {
				// All-text content goes in as one text node holding the combined string, not one
				// node per item.
				if (!isAllText) {
					// append all nodes to the parent, cloned for its document
					for (Node node : arrayNodeList) {
						// Cloned again on every append, so the same wrapper can be appended
						// repeatedly and into different documents.
						parent.appendChild(XMLUtils.cloneNode(node, document));
					}
				} else {
					// is all text: append toString
					parent.appendChild(document.createTextNode(toString()));
				}
			}
		}
	}

	/**
	 * Replace a given node with this fragment.
	 * 
	 * @param node
	 *            the node to replace
	 */
	public void replaceNode(final Node node) {

		if (node != null) {
			// get owner document from node
			Document document = node.getOwnerDocument();
			if (arrayNodeList.getLength() > 0 && document != null) {
				if (!isAllText) {
					// insert all nodes before the replaced one
					for (Node n : arrayNodeList) {
						// The node must have a parent; a detached node fails here.
						node.getParentNode().insertBefore(XMLUtils.cloneNode(n, document), node);
					}
				} else {
					// is all text: insert toString
					Node parentNode = node.getParentNode();
					Text createTextNode = document.createTextNode(toString());
					parentNode.insertBefore(createTextNode, node);
				}
			}
			// The node is removed even when the wrapper is empty, so an empty fragment simply
			// deletes it.
			XMLUtils.removeNode(node);
		}
	}

	/**
	 * See if this object is equal to another object. Some wrapped objects need
	 * this to work.
	 * 
	 * @param object
	 *            the other object
	 * 
	 * @return true is the object and this object are of the same class and the
	 *         toString comparison is ok.
	 */
	@Override
	public boolean equals(final Object object) {
		boolean equals = false;
		if (object instanceof NodeListWrapper) {
			NodeListWrapper other = (NodeListWrapper) object;
			// Equality is by string value, so wrappers with the same serialized content are equal;
			// hashCode uses the same string.
			equals = toString().equals(other.toString());
		}
		return equals;
	}

	/**
	 * Return a hash value for this object.
	 * 
	 * @return a hash value
	 */
	@Override
	public int hashCode() {
		// if not evaluated yet
		if (hashCode == -1) {
			// -1 marks "not computed yet"; the hash can be cached because toString is.
			hashCode = toString().hashCode();
		}
		return hashCode;
	}

	/**
	 * Return the string value.
	 * 
	 * @return the string value
	 */
	@Override
	public String toString() {
		
		// if still no evaluated
		if (toString == null) {
			// if is all text:
			if (isAllText) {
				// all text: easy
				toString = XMLUtils.asText(arrayNodeList);
			} else if (!arrayNodeList.isEmpty()) {
				// not a plain text: distinct nodes response
				StringBuilder builder = new StringBuilder();
				Iterator<Node> nodes = arrayNodeList.iterator();
				String totalValue = "";
				while (nodes.hasNext()) {
					Node node = nodes.next();
					try {
						// Nodes that fail to serialize are skipped, so the string may cover fewer
						// nodes than the list.
						String value = XMLUtils.nodeToString(node);
						if (!Utils.isVoid(value)) {
							builder.append(value);
						}
					} catch (Exception e) {
						// nodes that cannot be serialized are skipped
					}
				}
				totalValue = builder.toString();
				if (Utils.isVoid(totalValue)) {
					// A void result is returned without being cached, so it is recomputed on the
					// next call.
					return 
					""
					;
				}
				toString = totalValue;
			}
		}
		// An empty list or void text ends as "", never null.
		if (Utils.isVoid(toString)) {
			toString = "";
		}
		return toString;
	}

}

/*
 * A concrete tree node that carries an ID, a name, an order number and a lazily created Properties
 * map of string attributes, and is compared by ID alone. cloneTree deep-copies a subtree through
 * copy. setFilter prunes the tree in place down to the listed IDs and the ancestors linking them,
 * marking nodes with a "valid" attribute that removeUnValidNode reads. Because setFilter changes
 * the tree it is called on, a caller who wants to keep the original filters a cloneTree copy.
 */
package com.fenrifen.common.util.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class XTreeNode
	extends DefaultNode
	implements Serializable {
	private String ID;
	private String name;
	private int orderID;

	private Properties attributes;

	public XTreeNode() {
		super();
	}

	public XTreeNode(Object userObject){
		super(userObject);
	}
	public XTreeNode(Object userObject, boolean allowsChildren){
		super(userObject, allowsChildren);
	}

    /**
     * 判断两个节点是否相等
     */
    public boolean equals(Object obj) {
      if (this==obj) return true;
      try {
        if (!(obj instanceof XTreeNode)) return false;
        XTreeNode node = (XTreeNode)obj;
        // If this node's ID is null, the NullPointerException is caught below and the result is
        // false.
        if (!this.getID().equals(node.getID())) return false;
        return true;
      }
      catch(Exception ex) {
        return false;
      }
    }


	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setName(String name) {
		this.name = name;
	}

    public XTreeNode cloneTree() {
        // copy uses the no-argument constructor, so the userObject is not carried into the clone;
        // each child subtree is copied recursively.
        XTreeNode copynode = copy();
        for (Enumeration children = children();
             children.hasMoreElements(); ) {
            XTreeNode child = (XTreeNode)children.nextElement();
            XTreeNode newchild = child.cloneTree();
            copynode.add(newchild);
        }
        return copynode;
    }


	public void addAttribute(String strName, String strValue) {
		// Null values are ignored, so a null can neither be stored nor clear an existing value.
		if (strValue == null) {
			return;
		}
		if (attributes == null) {
			attributes = new Properties();
		}
		attributes.setProperty(strName, strValue);
	}
    /**
     * 删除节点的属性值
     */
	public void removeAttribute(String strName){
		if (attributes!=null)
		{
			attributes.remove(strName);
		}
	}

	public String getAttribute(String strName) {
		String strReturnValue = "";
		try{
			// With no map yet, the NullPointerException is caught and "" is returned. With a map
			// but no such key, null is returned.
			strReturnValue = attributes.getProperty(strName);
		}
		catch(Exception e){
			return strReturnValue;
		}
		return strReturnValue;
	}

	public String getName() {
		return name;
	}

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}


    protected XTreeNode copy() {
        XTreeNode node = new XTreeNode();
        node.setID(this.getID());
        node.setName(this.getName());
        node.setOrderID(this.getOrderID());
        // The Properties object is copied, so attribute changes on a clone, such as setFilter marks,
        // leave the original alone.
        node.setAttributes(attributes == null ? null : (Properties) attributes.clone());
        return node;
    }

    /**
     * 根据加入的List来设置属性
     * @param Ids List
     * @return XTreeNode
     */
    public XTreeNode setFilter(List Ids) {
        if (Ids != null) {
            XTreeNode[] children = this.getAllChildren(); //得到所有结点
            for (int i = 0; i < children.length; i++) {
                boolean isAncestor = false;
                // Listed nodes get valid=2. An unlisted node gets valid=1 when it is an ancestor
                // of a listed node, because tmpNode.isNodeAncestor(x) tests whether x is an
                // ancestor of tmpNode.
                if (!Ids.contains(children[i].getID())) { //该结点不属于需求得到的节点
                    for (int j = 0; j < Ids.size(); j++) {
                        DefaultNode tmpNode = this.getNodeByID((String) Ids.get(j));
                        if (tmpNode!=null)
			   isAncestor = tmpNode.isNodeAncestor(children[i]); //看所属的父节点是否在Ids中
                        if (isAncestor) {
                            children[i].addAttribute(
                                    "valid", "1"); //valid=1但是不直接返回
                        }
                    }
                } //该节点属于需求得到的节点
                else {
                    children[i].addAttribute("valid", "2"); //valid=2
                }
            }
            if (!Ids.contains(this.getID())) { //继续处理自身这个节点
                this.addAttribute("valid", "1"); //valid=1但是不直接返回
            }
            // For example, take root R with children A (which has child A1) and B, and Ids [A]. A
            // gets 2, R gets 1, and A1 and B get nothing, so pruning leaves R→A. Pruning reads
            // only the value 2, and the root itself is never removed, even when nothing matches.
            removeUnValidNode(this);
            return this;
        } else {
            return null;
        }
    }

    /**
     * Removes subtrees without a node marked valid=2; returns whether the node is kept.
     */
    private boolean removeUnValidNode(XTreeNode treeNode) {
        // A leaf survives only if marked 2. An inner node survives if any child survives, or, once
        // all its children are removed, if it is itself marked 2.
        if (treeNode.isLeaf()) {
            if ("2".equals(treeNode.getAttribute("valid"))) {
                return true;
            } else {
                return false;
            }
        } else {
            Enumeration nodes = treeNode.children();
            List unusedlist = new ArrayList();
            while (nodes.hasMoreElements()) {
                XTreeNode nodetmp = (XTreeNode) nodes.nextElement();
                if (!removeUnValidNode(nodetmp)) {
                    unusedlist.add(nodetmp);
                }
            }
            // Removal waits until the enumeration has finished, so the child list is not changed
            // while it is being walked.
            for (int i = 0; i < unusedlist.size(); i++) {
                treeNode.remove( (XTreeNode) unusedlist.get(i));
            }
            if (treeNode.isLeaf()) {
                if ("2".equals(treeNode.getAttribute("valid"))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }

        }
    }

	public Properties getAttributes() {
		return attributes;
	}

	public void setAttributes(Properties attributes) {
		this.attributes = attributes;
	}

}

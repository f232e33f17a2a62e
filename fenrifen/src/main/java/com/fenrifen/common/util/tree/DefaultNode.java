/*
 * An abstract Swing tree node that adds preorder descendant queries and ID lookup to
 * DefaultMutableTreeNode, leaving ID and attribute storage to subclasses. getAllChildCount finds
 * the end of the subtree, getAllChildren walks that many nodes into an array, and getNodeByID,
 * getIndexFromTree and isLast search that array. Every descendant must be an XTreeNode, or the
 * casts throw ClassCastException.
 */
package com.fenrifen.common.util.tree;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class DefaultNode
	extends DefaultMutableTreeNode
	implements Serializable {
	public DefaultNode() {
		super();
	}

	public DefaultNode(Object userObject){
		super(userObject);
	}
	public DefaultNode(Object userObject, boolean allowsChildren){
		super(userObject, allowsChildren);
	}


	/**
	 * Returns all descendants of this node in preorder.
	 */
	public XTreeNode[] getAllChildren(){
		int nCount = getAllChildCount();
		XTreeNode[] vecChildren = new XTreeNode[nCount];
		if (nCount>0)
		{
			XTreeNode iNode = (XTreeNode)getNextNode();
			for (int i=0;i<nCount;i++)
			{
				vecChildren[i] = iNode;
				iNode = (XTreeNode)iNode.getNextNode();
			}
			return vecChildren;
		}
		return vecChildren;
	}
	public abstract String getID();
	public abstract void setID(String strValue);
	public DefaultNode getNodeByID(String nodeID)
	{
	    // Checks this node first, then the descendants in preorder, and returns the first match or
	    // null. A null nodeID, or a descendant with a null ID, throws NullPointerException.
	    if (nodeID.equals(getID()))
		return this;
        DefaultNode node = null;
	    DefaultNode[] nodes = getAllChildren();
	    for (int i=0;i<nodes.length;i++)
	    {
	        if (nodes[i].getID().equals(nodeID))
	        {
	            node = nodes[i];
	            break;
	        }
	    }
	    return node;
	}
    public int getIndexFromTree() {
        // The root is not part of its own descendant array, so the root gets 0, the same as its
        // first descendant.
        int nodeIndex = 0;
        DefaultNode root = (DefaultNode) this.getRoot();
        DefaultNode[] nodes = root.getAllChildren();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == this) {
                nodeIndex = i;
                break;
            }
        }
        return nodeIndex;
    }

    public boolean isLast() {
        // True for the final node of the whole tree in preorder. For example, with root R and
        // children A and B, B is at index 1 of a count of 2.
        if (((DefaultNode) getRoot()).getAllChildCount() == getIndexFromTree() + 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts all descendants of this node.
     */
    public int getAllChildCount(){
		int iCount = 0;
		DefaultMutableTreeNode iNode = getNextNode();
		while (iNode!=null)
		{
			// In preorder, the first node that is not deeper than this one marks the end of this
			// subtree.
			if (iNode.getLevel()>getLevel())
			{
				iCount++;
				iNode = iNode.getNextNode();
			}
			else
				break;

		}
		return iCount;
    }


	public abstract void addAttribute(String strName,String strValue);

	public abstract String getAttribute(String strName);

}

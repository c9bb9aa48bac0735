package unnamed;

import java.util.Vector;

/**
 * A node of a tree read from a TxNode.
 */
public final class RouteNode {
    public String title;
    public long key;

    /**
     * Child nodes; null for a leaf node.
     */
    public Vector children;
    
    {
        this.title = "";
        this.children = null;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Vector getChildren() {
        return this.children;
    }

    public final long getKey() {
        return this.key;
    }

    public RouteNode() {}

    /**
     * Creates an element from the given TxNode.
     *
     * @param tree the tree
     */
    public RouteNode(TxNode tree) {
        this.key = tree.getValue(1);
        tree.getValue(3);
        // With no messages the title becomes null, replacing the initializer's empty string.
        this.title = (tree.getMessageCount() > 0 ? tree.getMessage(0) : null);
        // Only non-leaf trees get a list, so leaves keep null. Recursion depth follows the tree's
        // depth.
        if (tree.getChildCount() > 0) {
            this.children = new Vector();
            for (int i = 0; i < tree.getChildCount(); i++) {
                this.children.addElement(new RouteNode(tree.getChild(i)));
            }
        }
    }
}

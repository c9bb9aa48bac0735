/*
 * Builds an expandable tree menu from RouteNode objects, one Submenu per node, with its title
 * TextItem always at child index 0. Child Submenus are created on the first expansion only.
 * Expanding or collapsing changes this node's size and then asks each ancestor Submenu in turn to
 * restack its children, ending at the ScrollPanel that holds the tree. Key handling applies only
 * while the header is selected, and choosing a leaf reports its key and a path label to that
 * ScrollPanel.
 */
package unnamed;

import java.util.Vector;

public final class Submenu extends ContainerWidget {
    public boolean expanded;
    public boolean leaf;
    public TextItem layout;
    private String label;
    private long itemId;
    private RouteNode node;
    private boolean childrenAdded;

    private Submenu(RouteNode node) {
        this(node, Config.settings.defaultStyle);
    }

    /**
     * Nodes with children get header style 1 and are not leaves, while nodes without children get
     * style 0. A new Submenu starts collapsed at the header's size.
     */
    private Submenu(RouteNode node, int style) {
        this.expanded = false;
        this.leaf = true;
        this.layout = null;
        this.label = null;
        this.node = null;
        this.childrenAdded = false;
        this.label = node.getTitle();
        this.layout = new TextItem(this.label, style);
        Vector children;
        if ((children = node.getChildren()) != null && children.size() > 0) {
            this.layout.setStyle(1);
            this.leaf = false;
        } else {
            this.layout.setStyle(0);
            this.leaf = true;
        }

        this.layout.selected = false;
        this.height = this.layout.height;
        this.width = this.layout.width;
        this.addChild(this.layout);
        this.node = node;
    }

    /**
     * Children are indented by 8 and stacked by the current height, which layoutItems overwrites
     * right after. childrenAdded is set even for an empty list, so a node's children are read only
     * once.
     */
    private void addChildren(Submenu target, Vector nodes) {
        if (nodes != null && nodes.size() > 0) {
            for(int index = 0; index < nodes.size(); ++index) {
                RouteNode childNode;
                Submenu child = new Submenu(childNode = (RouteNode)nodes.elementAt(index));
                child.itemId = childNode.getKey();
                target.addChild(child);
                child.x = 8;
                child.y = index * this.height;
            }
        }

        target.childrenAdded = true;
    }

    /**
     * Stacks every child, header first, and widens this menu to the widest child; the height
     * becomes the sum of the child heights.
     */
    private void layoutItems() {
        if (!this.childrenAdded) {
            this.addChildren(this, this.node.getChildren());
        }

        this.expanded = true;
        this.layout.selected = true;
        int offset = 0;
        int count = this.getChildCount();

        Widget item;
        for(int index = 0; index < count; ++index) {
            (item = this.getChild(index)).enabled = true;
            item.y = offset;
            if (item.x + item.width > this.width) {
                this.width = item.x + item.width;
            }

            offset += item.height;
        }

        this.height = offset;
        offset = 0;
        int scrolled = 0;

        // Sum up the positions and scroll offsets of all ancestors
        for(item = this.layout; item.parent != null; item = item.parent) {
            offset += item.parent.y;
            scrolled += item.parent.scrollOffset;
        }

        // selectNext is called when the header's summed position, less the summed scroll offsets,
        // is at least screenHeight minus ITEM_HEIGHT minus 4.
        if (offset >= scrolled + Config.settings.screenHeight - TextItem.ITEM_HEIGHT - 4) {
            this.selectNext();
        }

        // The parent must be a Submenu or a ScrollPanel; any other parent type fails the cast.
        if (this.parent instanceof Submenu) {
            ((Submenu)this.parent).arrangeChildren();
        } else {
            ((ScrollPanel)this.parent).layoutItems();
        }
    }

    /**
     * Hides every child except the header and shrinks back to the header's size.
     */
    private void collapse() {
        this.expanded = false;
        this.layout.selected = false;
        this.height = this.layout.height;
        this.width = this.layout.width;
        int count = this.getChildCount();

        for(int index = 1; index < count; ++index) {
            Widget item;
            (item = this.getChild(index)).enabled = false;
        }

        if (this.parent instanceof Submenu) {
            ((Submenu)this.parent).arrangeChildren();
        } else {
            ((ScrollPanel)this.parent).layoutItems();
        }
    }

    /**
     * Restacks the children after one of them resized, re-enabling each one; the width can only
     * grow here, never shrink.
     */
    private void arrangeChildren() {
        int offset = 0;
        int count = this.getChildCount();

        for(int index = 0; index < count; ++index) {
            Widget item;
            (item = this.getChild(index)).enabled = true;
            if (item.width + item.x > this.width) {
                this.width = item.x + item.width;
            }

            item.y = offset;
            offset += item.height;
        }

        this.height = offset;

        if (this.parent instanceof Submenu) {
            ((Submenu)this.parent).arrangeChildren();
        } else {
            ((ScrollPanel)this.parent).layoutItems();
        }

    }

    private ScrollPanel findRootScreen() {
        if (this.parent == null) {
            return null;
        } else {
            return this.parent instanceof ScrollPanel ? (ScrollPanel)this.parent : ((Submenu)this.parent).findRootScreen();
        }
    }

    /**
     * Acts on actions 8, 2 and 5 only while the header is the selected child. Other keys, or those
     * keys while a child item is selected, go to the superclass.
     */
    public final boolean handlesKey(int keyCode) {
        int action;
        GameCanvas screen;
        if (((action = this.indexOf2(keyCode)) == 8 || action == 2 || action == 5) && this.getSelectedChild() == this.layout) {
            // Action 2 collapses an expanded non-leaf. For a leaf or a collapsed menu it instead
            // collapses the parent Submenu and selects that parent's first focusable item, or at
            // the top level reports code 2 to the screen listener.
            if (action == 2) {
                if (this.leaf) {
                    if (this.parent instanceof Submenu) {
                        ((Submenu)this.parent).collapse();
                        this.parent.selectFirstFocusable();
                    } else if ((screen = this.getScreen()) != null && screen.listener != null) {
                        screen.listener.onRecord(screen, 2);
                    }

                    return true;
                }

                if (this.expanded) {
                    this.collapse();
                } else if (this.parent instanceof Submenu) {
                    ((Submenu)this.parent).collapse();
                    this.parent.selectFirstFocusable();
                } else if ((screen = this.getScreen()) != null && screen.listener != null) {
                    screen.listener.onRecord(screen, 2);
                }

                return true;
            }

            // Action 5 expands a collapsed non-leaf and is swallowed on one already expanded; on a
            // leaf it acts like action 8.
            if (action == 5 && !this.leaf) {
                if (!this.leaf && !this.expanded) {
                    this.layoutItems();
                    return true;
                }
            } else {
                // A leaf reports its key with the parent header's text as a prefix, for example
                // Roads>Main, or with no prefix when the parent's first child is not a TextItem.
                if (this.leaf) {
                    ScrollPanel root = this.findRootScreen();
                    String prefix = "";
                    if (root != null) {
                        Widget header;
                        if ((header = this.parent.getChild(0)) instanceof TextItem) {
                            prefix = ((TextItem)header).text + ">";
                        }

                        root.notifyOwner(this.itemId, prefix + this.label);
                    }

                    return true;
                }

                if (this.expanded) {
                    this.collapse();
                } else {
                    this.layoutItems();
                }
            }

            return true;
        }

        return super.handlesKey(keyCode);
    }

    /**
     * Adds this menu's y at each level up to the ScrollPanel: offset 5 inside a menu at y 40 that
     * sits in one at y 20 reaches scrollByRange as 65.
     */
    public final boolean handlePointer(int offset, int amount) {
        if (this.parent instanceof Submenu) {
            return ((Submenu)this.parent).handlePointer(this.y + offset, amount);
        } else {
            return this.parent instanceof ScrollPanel ? ((ScrollPanel)this.parent).scrollByRange(this.y + offset, amount) : false;
        }
    }
}

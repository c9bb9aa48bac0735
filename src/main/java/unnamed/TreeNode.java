package unnamed;

import java.util.Vector;

public final class TreeNode {

    //#region data
    // data
    public byte kind;
    public String label;
    public Vector children;
    //#endregion

}

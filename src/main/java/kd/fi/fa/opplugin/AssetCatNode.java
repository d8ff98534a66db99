package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * One asset category in the category tree checked by AssetCategoryValidator. A category counts as
 * selected when it is selected itself, or when it has children and all of them count as selected.
 */
public class AssetCatNode {
    long id;
    long parentId;
    String number;
    boolean checked;
    private final List<AssetCatNode> children = new ArrayList<>();

    public AssetCatNode(long id, long parentId, String number) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
    }

    public void check() {
        checked = true;
    }

    public void addChildren(List<AssetCatNode> nodes) {
        children.addAll(nodes);
    }

    /** Works out, from the children up, whether this node counts as selected, and returns it. */
    public boolean validate() {
        boolean allChildren = !children.isEmpty();
        for (AssetCatNode child : children) {
            allChildren &= child.validate();
        }
        checked |= allChildren;
        return checked;
    }
}

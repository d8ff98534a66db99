/*
 * Validates the asset-policy entries of a depreciation-system object and returns localized error
 * messages, where an empty array means it passed. validate rejects entries without an asset
 * category first, then duplicated category numbers. Only after both checks pass does it load the
 * enabled categories visible to the object's creating organisation as AssetCatNode values.
 * validateAssetCat marks the nodes whose number was selected, links the nodes into a parent/child
 * tree and calls validate on each node; every node still in the list that is not checked then
 * yields one message. exitDiffer compares two category objects on the properties named in
 * INCLUDEPROPS.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssetCategoryValidator {
    private static final Log log = LogFactory.getLog(AssetCategoryValidator.class);
    /**
     * Property names that exitDiffer compares; all other properties of a category are ignored.
     */
    private static final String[] INCLUDEPROPS = new String[]{"assetcat", "depreeffect", "depretime", "decpolicy", "nodepre"};

    public String[] validate(DynamicObject depreSystemObj) {
        DynamicObjectCollection depreSystemAssetpolicy_entryCollection = depreSystemObj.getDynamicObjectCollection("assetpolicy_entry");
        // Checked first because the number lookups below dereference assetcat. One or more missing
        // categories yield a single message and stop validation.
        if (depreSystemAssetpolicy_entryCollection.stream().anyMatch((entry) -> {
            return entry.getDynamicObject("assetcat") == null;
        })) {
            return new String[]{ResManager.loadKDString("\u8bf7\u5f55\u5165\u8d44\u4ea7\u7c7b\u522b\uff01", "AssetCategoryValidator_0", "fi-fa-opplugin", new Object[0])};
        } else {
            Set<String> assetCatNumbers = depreSystemAssetpolicy_entryCollection.stream().map((entry) -> {
                return entry.getDynamicObject("assetcat").getString("number");
            }).collect(Collectors.toSet());
            long createOrgId = depreSystemObj.getLong("createorg_id");
            // Grouping by the number itself gives each number the list of its occurrences. For
            // entries A, B, A this maps A to two items and B to one, so only A is reported.
            Map<String, List<String>> assetCatNumMap = depreSystemAssetpolicy_entryCollection.stream().map((entry) -> {
                return entry.getDynamicObject("assetcat").getString("number");
            }).collect(Collectors.groupingBy((num) -> {
                return num;
            }));
            // 重复出现的资产类别编码
            Set<String> duplicateAssetNums = new HashSet<>(assetCatNumMap.size());
            for (Map.Entry<String, List<String>> entry : assetCatNumMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    duplicateAssetNums.add(entry.getKey());
                }
            }

            if (!duplicateAssetNums.isEmpty()) {
                // The whole set of duplicate numbers is formatted into one message.
                return new String[]{String.format(ResManager.loadKDString("\u5b58\u5728\u91cd\u590d\u7684\u8d44\u4ea7\u7c7b\u522b\u7f16\u7801\uff1a%s\u3002", "AssetCategoryValidator_2", "fi-fa-opplugin", new Object[0]), duplicateAssetNums)};
            } else {
                log.info("AssetCategoryValidator createorg_id is " + createOrgId);
                // Tree building mutates this list, so the loop below sees only the nodes left in
                // it: roots, and nodes whose parent was not loaded.
                List<AssetCatNode> nodeLst = this.queryAllCategory(createOrgId);
                this.validateAssetCat(assetCatNumbers, nodeLst);
                List<String> errMsgLst = new ArrayList<>();
                for (AssetCatNode node : nodeLst) {
                    if (!node.checked) {
                        errMsgLst.add(String.format(ResManager.loadKDString("\u8d44\u4ea7\u7c7b\u522b\uff08%s\uff09\u672a\u88ab\u9009\u62e9\uff01", "AssetCategoryValidator_1", "fi-fa-opplugin", new Object[0]), node.number));
                    }
                }

                // One message per unchecked remaining node.
                return errMsgLst.toArray(new String[0]);
            }
        }
    }

    /**
     * Returns true at the first property that differs. Properties that are null on newAssetcat are
     * skipped, basedata references are compared by their number, and all others by string value.
     */
    private boolean exitDiffer(DynamicObject assetcat, DynamicObject newAssetcat) {
        List<IDataEntityProperty> properties = assetcat.getDataEntityType().getProperties().stream().filter((prop) -> {
            return Arrays.asList(INCLUDEPROPS).contains(prop.getName());
        }).collect(Collectors.toList());

        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (newAssetcat.get(propertyName) == null) {
                continue;
            }

            if (property instanceof BasedataProp) {
                String newCatNum = newAssetcat.getDynamicObject(propertyName).getString("number");
                String number = assetcat.getDynamicObject(propertyName).getString("number");
                if (!number.equals(newCatNum)) {
                    return true;
                }
            } else if (!assetcat.getString(propertyName).equals(newAssetcat.getString(propertyName))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters: nodes are marked before the tree is built and before each node's validate
     * runs.
     */
    protected void validateAssetCat(Set<String> assetCatNumbers, List<AssetCatNode> nodeLst) {
        this.checkCatNodes(assetCatNumbers, nodeLst);
        this.buildRelationship(nodeLst);
        nodeLst.forEach(AssetCatNode::validate);
    }

    protected void buildRelationship(List<AssetCatNode> nodeLst) {
        // Nodes with parent id 0 are the tree roots.
        List<AssetCatNode> root = nodeLst.stream().filter((node) -> {
            return node.parentId == 0L;
        }).collect(Collectors.toList());
        this.buildTree(nodeLst, root);
    }

    /**
     * Depth-first: each root's children are taken out of nodeLst before recursing, so a node is
     * attached under at most one parent and drops out of the flat list.
     */
    private void buildTree(List<AssetCatNode> nodeLst, List<AssetCatNode> rootLst) {
        for (AssetCatNode root : rootLst) {
            List<AssetCatNode> childNodeLst = nodeLst.stream().filter((node) -> {
                return node.parentId == root.id;
            }).collect(Collectors.toList());
            nodeLst.removeAll(childNodeLst);
            this.buildTree(nodeLst, childNodeLst);
            root.addChildren(childNodeLst);
        }
    }

    /**
     * Marks nodes by number match only; selected numbers not found among the loaded categories are
     * ignored here.
     */
    protected void checkCatNodes(Set<String> assetCatNumbers, List<AssetCatNode> nodeLst) {
        nodeLst.stream().filter((node) -> {
            return assetCatNumbers.contains(node.number);
        }).forEach((node) -> {
            node.check();
        });
    }

    private List<AssetCatNode> queryAllCategory(long createOrgId) {
        QFilter enableTrue = new QFilter("enable", "=", true);
        // Combines the enable = true filter with the base-data filter for createOrgId.
        QFilter createOrgF = BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", createOrgId);
        // Only id, parent and number are read; a parent of 0 marks a root, as buildRelationship
        // expects.
        DynamicObjectCollection assetcategorys = QueryServiceHelper.query("fa_assetcategory", "id,parent,number", new QFilter[]{enableTrue, createOrgF});
        List<AssetCatNode> nodeLst = new ArrayList<>();
        for (DynamicObject assetcategory : assetcategorys) {
            long fid = assetcategory.getLong("id");
            long fParentId = assetcategory.getLong("parent");
            String fnumber = assetcategory.getString("number");
            nodeLst.add(new AssetCatNode(fid, fParentId, fnumber));
        }

        return nodeLst;
    }
}

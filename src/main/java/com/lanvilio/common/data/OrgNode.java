/*
 * One node of the org tree, linked in both directions: parentId and parent point up, children
 * points down, and data holds what the node shows. Nothing in this class keeps parent, parentId
 * and children consistent, so whoever builds the tree must set each side.
 */
package com.lanvilio.common.data;

import java.util.List;

/**
 * An org tree node. Type 1 branch, 2 staff, 3 VMR, 4 device, 5 third party, -1 unknown.
 * Data load status 2: loaded.
 */
public class OrgNode {
    private String nodeId;
    private String parentId;
    private String oldId;
    private String i18nKey;
    private int type;
    /**
     * This field has only a setter, so this class never reads it back.
     */
    private int dataLoadStatus;
    private OrgNodeData data;
    /**
     * This field is set through setParent and has no getter here.
     */
    private OrgNode parent;
    /**
     * Stays null until setChildren is called. getChildren returns that same list, not a copy.
     */
    private List<OrgNode> children;

    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getOldId() { return oldId; }
    public void setOldId(String oldId) { this.oldId = oldId; }
    public String getI18nKey() { return i18nKey; }
    public void setI18nKey(String i18nKey) { this.i18nKey = i18nKey; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setDataLoadStatus(int dataLoadStatus) { this.dataLoadStatus = dataLoadStatus; }
    public OrgNodeData getData() { return data; }
    public void setData(OrgNodeData data) { this.data = data; }
    public void setParent(OrgNode parent) { this.parent = parent; }
    public List<OrgNode> getChildren() { return children; }
    public void setChildren(List<OrgNode> children) { this.children = children; }
}

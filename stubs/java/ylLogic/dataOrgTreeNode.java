// Stand-in for the native call engine's org tree node (ylLogic binding).
package ylLogic;

public class dataOrgTreeNode {
    public String m_strId;
    public String m_strParentId;
    public String m_strOldId;
    public String m_strI18nKey;
    /** 1 branch, 2 staff, 4 device, 8 VMR, 16 third party. */
    public int m_iType;
    public String m_strName;
    public String m_strNamePinyin;
    public String m_strNamePinyinAlia;
    public String m_strEmail;
    public int m_iIndex;
    public String m_strExtension;
    public String m_strNumber;
    /** Leaves under a branch; 1 for a leaf. */
    public int m_iLeavesNum;
    public dataOrgTreeNode[] m_listChildren;
}

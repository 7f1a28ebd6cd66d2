/*
 * Holds the display values of one org tree node as plain get/set pairs with no checks. The strings
 * start null and the numbers start at zero.
 */
package com.lanvilio.common.data;

/** What an org tree node shows; count is the number of leaves under a branch. */
public class OrgNodeData {
    private String name;
    private String namePinyin;
    /**
     * This field has only a setter, so this class cannot read it back.
     */
    private String namePinyinAlis;
    private String email;
    /**
     * An int with no range check; whatever the caller sets comes back unchanged.
     */
    private int index;
    private String extension;
    private String number;
    /**
     * Stays 0 on any node where it is never set, staff nodes as well as branches.
     */
    private int count;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNamePinyin() { return namePinyin; }
    public void setNamePinyin(String namePinyin) { this.namePinyin = namePinyin; }
    public void setNamePinyinAlis(String namePinyinAlis) { this.namePinyinAlis = namePinyinAlis; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
}

/*
 * A contact built from a name, its pinyin spelling and a list of numbers. getFirstLetter places it
 * under an index letter taken from the pinyin, getSerialNumber chooses the number to dial, and
 * toString joins every number for logs.
 */
package com.lanvilio.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A local, cloud or history contact. Type 0 local, 1 cloud, 2 YMS cloud, 3 VMR.
 */
public class Contact {
    private long id;
    private int type;
    private int group;
    /**
     * name and pinyin start as "" so the getters return a string until a caller sets null.
     */
    private String name = "";
    private String pinyin = "";
    private boolean chinese;
    /**
     * Starts as an empty list. setNumbers may still put null here, and both getSerialNumber and
     * toString check for that.
     */
    private List<NumberItem> numbers = new ArrayList<>();

    /**
     * A number together with its own type code, held as public fields.
     */
    public static class NumberItem {
        public String number;
        public int type;

        public NumberItem(String number, int type) {
            this.number = number;
            this.type = type;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public boolean isChinese() {
        return chinese;
    }

    public void setChinese(boolean chinese) {
        this.chinese = chinese;
    }

    public List<NumberItem> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<NumberItem> numbers) {
        this.numbers = numbers;
    }

    /** The first letter of the pinyin, upper case, or "#" when it does not start with a letter. */
    public String getFirstLetter() {
        // Examples: "zhang" gives 'Z'; "3d" gives '3', which the next line maps to "#"; an empty
        // or null pinyin gives '#' directly.
        char c = pinyin == null || pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
        // Only ASCII A to Z pass. An upper-cased accented letter lies outside that range, so it
        // also falls under "#".
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** The number this contact is called at: its first number, or "". */
    public String getSerialNumber() {
        // With numbers ["100", "200"] this returns "100". An empty or null list returns "".
        return numbers == null || numbers.isEmpty() ? "" : numbers.get(0).number;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The null test is part of the loop condition, so a null list leaves sb empty and produces
        // "numbers=".
        for (int i = 0; numbers != null && i < numbers.size(); i++) {
            // A comma goes only before the second and later numbers, so ["100", "200"] prints as
            // "100,200".
            sb.append(i == 0 ? "" : ",").append(numbers.get(i).number);
        }
        return "Contact{id=" + id + ", type=" + type + ", name=" + name + ", pinyin=" + pinyin + ", numbers=" + sb + "}";
    }
}

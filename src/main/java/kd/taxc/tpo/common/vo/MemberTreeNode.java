/*
 * A serializable, mutable holder for one node of a member tree. The node is identified by its key
 * and number, and links to its parent by the parent's key and number. Its full path is kept as a
 * long number and long text. The accessors store and return fields unchanged, so the code that
 * fills a node keeps the parent fields, long number, long text and level consistent with each
 * other.
 */
package kd.taxc.tpo.common.vo;

import java.io.Serializable;

/**
 * A row or column member made by batch member setting, with its place in the member tree.
 * The member flag is "sheetName#rowOrColumnIndex".
 */
public class MemberTreeNode implements Serializable {
    /**
     * Kept fixed so serialized nodes stay readable. Change it only if the field layout changes
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both keys are primitive longs, so an unset key reads as 0 rather than null.
     */
    private long pkId;
    private long parentPkId;
    private String number;
    private String parentNumber;
    private String longNumber;
    private String text;
    private String longText;
    /**
     * Level defaults to 0 and leaf to false until they are set.
     */
    private int level;
    private boolean leaf;
    private String memberFlag;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public long getParentPkId() {
        return parentPkId;
    }

    public void setParentPkId(long parentPkId) {
        this.parentPkId = parentPkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getMemberFlag() {
        return memberFlag;
    }

    public void setMemberFlag(String memberFlag) {
        this.memberFlag = memberFlag;
    }
}

package kd.taxc.tpo.common.vo;

/**
 * A parsed cell key "row#col" or "row#index#col": its row member, row index (0 when the key has
 * none) and column member.
 */
public class DeclareCellKeyVo {
    private String rowMember;
    /**
     * A primitive int, so a key with no index and a key with index 0 give the same value.
     */
    private int index;
    private String colMember;

    public String getRowMember() {
        return rowMember;
    }

    public void setRowMember(String rowMember) {
        this.rowMember = rowMember;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getColMember() {
        return colMember;
    }

    public void setColMember(String colMember) {
        this.colMember = colMember;
    }
}

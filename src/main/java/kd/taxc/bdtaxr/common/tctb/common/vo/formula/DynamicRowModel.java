/*
 * A serializable holder of one dynamic-row rule and its fetched rows, with no logic of its own.
 * Each field is read and written only through its own getter and setter, and nothing checks or
 * defaults a value, so every Long, String and the row list stay null until a setter is called.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A dynamic-row rule of a template (bdtaxr_template_dynrow) with its data: its row number
 * ("rowmember#1"), the first row of data, the rule or plug-in that fetches the rows, and the rows
 * themselves, one map of cell key to value each.
 */
public class DynamicRowModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps streams written by one build of this class readable by
     * another after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    private String dynRowNo;
    private Long startRow;
    /**
     * A primitive boolean, so it reads false until set, unlike the other fields, which start as
     * null.
     */
    private boolean disablefrontop;
    private List<Map<String, String>> rowList;
    private String groupNo;
    private String type;
    private Long ruleId;
    private String ruleName;
    private String pluginpath;
    private Long templateId;
    private Long seqNo;

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public Long getStartRow() {
        return startRow;
    }

    public void setStartRow(Long startRow) {
        this.startRow = startRow;
    }

    public boolean isDisablefrontop() {
        return disablefrontop;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    /**
     * The caller's list is kept itself, not copied, so later changes to it, or to its maps, show
     * through getRowList.
     */
    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getPluginpath() {
        return pluginpath;
    }

    public void setPluginpath(String pluginpath) {
        this.pluginpath = pluginpath;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(Long seqNo) {
        this.seqNo = seqNo;
    }
}

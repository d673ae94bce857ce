package kd.taxc.bdtaxr.common.refactor.template.domain;

/**
 * The style of a spread cell, as the workbook JSON holds it: colours, font, horizontal alignment,
 * lock and number format. Fields left null are not written.
 */
public class Style {
    /**
     * Wrapper types let an unset value stay null, apart from false or 0, so that it is left
     * unwritten.
     */
    private String backColor;
    private String foreColor;
    private String font;
    private Integer hAlign;
    private Boolean locked;
    private String formatter;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    /**
     * The accessor names keep the field's lowercase first letter.
     */
    public Integer gethAlign() {
        return hAlign;
    }

    public void sethAlign(Integer hAlign) {
        this.hAlign = hAlign;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}

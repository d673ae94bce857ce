/*
 * Gathers all formulas of one template by cell key, together with the maps that parsing builds
 * from them for each kind of reference, and the cell-type formulas. Callers read and change these
 * maps through the getters, which return the stored map itself.
 */
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * All formulas of a template by cell key, with what parsing found in them: constants (C), rule
 * references (R), model references (M), parameter references (CP) and cell references (Q) per
 * cell, and the cell-type formulas.
 */
public class FormulaCollectionVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each map starts empty, so getters on an instance built with the no-argument constructor
     * return empty maps rather than null.
     */
    private Map<String, FormulaVo> formulas = new HashMap<>();
    private Map<String, String> cformulas = new HashMap<>();
    private Map<String, String> rformulas = new HashMap<>();
    private Map<String, String> mformulas = new HashMap<>();
    private Map<String, String> cpformulas = new HashMap<>();
    private Map<String, Map<String, String>> qformulas = new HashMap<>();
    /**
     * No constructor or setter replaces this map, so callers fill it by putting entries into the
     * map that getCelltypeFormulas returns.
     */
    private Map<String, FormulaVo> celltypeFormulas = new HashMap<>();

    public FormulaCollectionVo() {
    }

    /**
     * Stores the given maps themselves, not copies, so later changes the caller makes show here;
     * celltypeFormulas keeps its empty map. A null argument leaves that field null, and its getter
     * then returns null.
     */
    public FormulaCollectionVo(Map<String, FormulaVo> formulas, Map<String, String> cformulas, Map<String, String> rformulas,
            Map<String, String> mformulas, Map<String, String> cpformulas, Map<String, Map<String, String>> qformulas) {
        this.formulas = formulas;
        this.cformulas = cformulas;
        this.rformulas = rformulas;
        this.mformulas = mformulas;
        this.cpformulas = cpformulas;
        this.qformulas = qformulas;
    }

    public Map<String, FormulaVo> getFormulas() {
        return formulas;
    }

    /**
     * Replaces the whole map; the old map is no longer reachable from this object.
     */
    public void setFormulas(Map<String, FormulaVo> formulas) {
        this.formulas = formulas;
    }

    public Map<String, String> getCformulas() {
        return cformulas;
    }

    public Map<String, String> getRformulas() {
        return rformulas;
    }

    public void setRformulas(Map<String, String> rformulas) {
        this.rformulas = rformulas;
    }

    public Map<String, String> getMformulas() {
        return mformulas;
    }

    public void setMformulas(Map<String, String> mformulas) {
        this.mformulas = mformulas;
    }

    public Map<String, Map<String, String>> getQformulas() {
        return qformulas;
    }

    public void setQformulas(Map<String, Map<String, String>> qformulas) {
        this.qformulas = qformulas;
    }

    public Map<String, FormulaVo> getCelltypeFormulas() {
        return celltypeFormulas;
    }
}

package kd.taxc.bdtaxr.common.util.tree;

/**
 * The page-cache helpers under the name the formula editors use; the same contract as
 * {@link kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils}.
 */
public class TreeUtils extends kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils {
}

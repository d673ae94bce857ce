package kd.taxc.bdtaxr.common.constant;

/**
 * Ids of the tax items (征收品目) of local fees that are paid under their own payment-record tax type.
 */
public class ZspmConstant {
    /** 城镇垃圾处理费 */
    public static final long ID_CZLJCLF_ZPSM = 1101L;
    /** 工会经费 */
    public static final long ID_GHJH_ZPSM = 1102L;
    /** 工会筹备金 */
    public static final long ID_GHCBJ_ZPSM = 1103L;
    /** 城市生活垃圾处置费 */
    public static final long ID_CSSHLJCZF_ZPSM = 1104L;
    /** 地方水利建设基金 */
    public static final long ID_DFSLJSJJ_ZPSM = 1105L;
    /** 堤围防护费 */
    public static final long ID_DWFHF_ZPSM = 1106L;
}

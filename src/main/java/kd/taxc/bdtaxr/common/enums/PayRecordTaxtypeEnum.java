package kd.taxc.bdtaxr.common.enums;

/**
 * The tax type codes of payment records (bdtaxr_pay_record.taxtype), by the tax category
 * (征收项目, bd_taxcategory) they are paid for.
 */
public enum PayRecordTaxtypeEnum {
    ZZS(1L, "zzs"),
    XFS(2L, "xfs"),
    QYSDS(3L, "qysds"),
    GRSDS(4L, "grsds"),
    CSWHJSS(5L, "cswhjss"),
    JYFFJ(6L, "jyffj"),
    DFJYFJ(7L, "dfjyfj"),
    YHS(8L, "yhs");

    private final long baseTaxId;
    private final String taxtype;

    PayRecordTaxtypeEnum(long baseTaxId, String taxtype) {
        this.baseTaxId = baseTaxId;
        this.taxtype = taxtype;
    }

    /** The tax type code of a tax category id; "" when the category has none. */
    public static String getTaxtypeByBaseTaxId(String baseTaxId) {
        for (PayRecordTaxtypeEnum value : values()) {
            // Ids are compared as text: "5" finds cswhjss, but "05" or " 5" match nothing.
            if (String.valueOf(value.baseTaxId).equals(baseTaxId)) {
                return value.taxtype;
            }
        }
        // Returns an empty string, never null, for an unknown or null id.
        return "";
    }
}

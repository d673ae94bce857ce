/*
 * Parses, compares and rebuilds declaration-table cell keys of the form row#col or row#index#col,
 * always splitting at the first and last "#". getMembersByCellKey turns a key into a
 * DeclareCellKeyVo. matchDynamicRow feeds that object to matchDynamicRowByMembers, which picks a
 * dynamic-row definition by row member and start row. The remaining methods use the same
 * first/last split on their own, so every method reads the same key shape. No state is kept apart
 * from the logger and the separator constant.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

/**
 * 申报表中的单元格的key值解析
 *
 */
public class DeclareCellKeyService {

    private static Log logger = LogFactory.getLog(DeclareCellKeyService.class);

    /**
     * Separator between row member, optional row index and column member inside a cell key.
     */
    private static final String SPLIT_STRING="#";

    /**
     * 根据单元格对应的key值解析出行,列成员
     * @param cellKey 单元格对应的key值
     * @return
     */
    public static DeclareCellKeyVo getMembersByCellKey(String cellKey){
        DeclareCellKeyVo cellKeyVo=new DeclareCellKeyVo();
        // A blank key, or one without a separator, yields an empty value object with no members
        // set.
        if(StringUtil.isBlank(cellKey) || !cellKey.contains(SPLIT_STRING)){
            return cellKeyVo;
        }
        int firstIndex=cellKey.indexOf(SPLIT_STRING);
        int lastIndex=cellKey.lastIndexOf(SPLIT_STRING);
        String rowMember=cellKey.substring(0,firstIndex);
        // Taking the text after the last separator gives the column for both shapes: "A#3#B" gives
        // row A and column B, and "A#B" also gives row A and column B.
        String colMember=cellKey.substring(lastIndex+1);
        cellKeyVo.setRowMember(rowMember);
        cellKeyVo.setColMember(colMember);
        // An index exists only when the first and last separators differ. With "A#3#B", index 3 is
        // set; with "A#B", setIndex is never called.
        if (firstIndex != lastIndex) {
            try {
                // A middle part that is not an integer, such as "A#x#y#B" where the middle is
                // "x#y", is only logged, and the index stays unset.
                int cellIndex = Integer.parseInt(cellKey.substring(firstIndex + 1, lastIndex));
                cellKeyVo.setIndex(cellIndex);
            } catch (NumberFormatException e) {
                logger.error("key格式不规范！无法解析出index！" + cellKey);
            }

        }
        return cellKeyVo;
    }

    /**
     * 获取key单元格的key值所在行的行成员属性值
     * @param cellKey 单元格对应的key值
     * @return
     */
    public static String getRowMemberByCellKey(String cellKey){
        // A blank key, or one without a separator, is returned unchanged, so the whole key serves
        // as its row member.
        if(StringUtil.isBlank(cellKey) || !cellKey.contains(SPLIT_STRING)){
            return cellKey;
        }
        int firstIndex=cellKey.indexOf(SPLIT_STRING);
        return cellKey.substring(0, firstIndex);
    }

    /**
     * 判断多个单元格是否在同一行
     * @param cellKeys 单元格对应的key值
     * @return
     */
    public static boolean isSameRow(String... cellKeys){
        // Compares each key with the one after it, so zero or one key returns true. "A#1#B" and
        // "A#1#C" are in the same row; "A#B" and "A#1#C" are not.
        for(int i=1;i<cellKeys.length;i++){

            String cellKey =cellKeys[i-1];
            // A key without "#" is its own row member.
            int firstIndex=cellKey.indexOf(SPLIT_STRING);
            int lastIndex=cellKey.lastIndexOf(SPLIT_STRING);
            String rowMember=firstIndex < 0 ? cellKey : cellKey.substring(0,firstIndex);

            String cellKeyNext =cellKeys[i];
            int firstIndexNext=cellKeyNext.indexOf(SPLIT_STRING);
            int lastIndexNext=cellKeyNext.lastIndexOf(SPLIT_STRING);
            String rowMemberNext=firstIndexNext < 0 ? cellKeyNext : cellKeyNext.substring(0,firstIndexNext);

            if(!rowMember.equals(rowMemberNext)){
                return false;
            }
            // One key carries an index and the other does not, so they are treated as different
            // rows even though their row members are equal.
            if ((firstIndex == lastIndex && firstIndexNext != lastIndexNext) || (firstIndex != lastIndex && firstIndexNext == lastIndexNext)) {
                return false;
            }
            if (firstIndex != lastIndex && firstIndexNext != lastIndexNext) {
                try {
                    int cellIndex = Integer.parseInt(cellKey.substring(firstIndex + 1, lastIndex));
                    int cellIndexNext = Integer.parseInt(cellKeyNext.substring(firstIndexNext + 1, lastIndexNext));
                    if(cellIndex!=cellIndexNext){
                        return false;
                    }
                } catch (NumberFormatException e) {
                    logger.error("key格式不规范！无法解析出index！");
                    // An index that cannot be parsed makes the keys count as different rows
                    // instead of throwing.
                    return false;
                }
            }

        }
        return true;
    }


    /**
     * 根据源单元格key和行index生成新的单元格key值
     * @param cellKey 源单元格key值
     * @param rowIndex 行index
     * @return
     */
    public static String newCellKeyByRowIndex(String cellKey, int rowIndex){
        // Keys without a separator, and blank keys, come back unchanged because they have no index
        // slot to replace.
        if(StringUtil.isBlank(cellKey) || !cellKey.contains(SPLIT_STRING)){
            return cellKey;
        }
        int firstIndex=cellKey.indexOf(SPLIT_STRING);
        int lastIndex=cellKey.lastIndexOf(SPLIT_STRING);
        String rowMember=cellKey.substring(0,firstIndex);
        String colMember=cellKey.substring(lastIndex+1);
        StringBuilder sb=new StringBuilder(rowMember);
        // Always writes the three-part form. For example, "A#3#B" with rowIndex 5 becomes "A#5#B",
        // and "A#B" with rowIndex 5 also becomes "A#5#B".
        sb.append(SPLIT_STRING).append(rowIndex).append(SPLIT_STRING).append(colMember);
        return sb.toString();
    }

    /**
     * 判断行是否在行次范围内
     * @param list   dynamicRow列表
     * @param cellKey 单元格key值
     * @return 匹配的动态新增行，不存在匹配的动态新增行时返回null
     */
    public static DynamicRowModel matchDynamicRow(List<DynamicRowModel> list, String cellKey){
        if(CollectionUtils.isEmpty(list) || StringUtil.isBlank(cellKey)){
            return null;
        }
        DeclareCellKeyVo cellKeyVo=getMembersByCellKey(cellKey);
        return matchDynamicRowByMembers(list,cellKeyVo);
    }

    /**
     * 获取单元格匹配的行定义对象
     * @param list
     * @param cellKeyVo
     * @return
     */
    public static DynamicRowModel matchDynamicRowByMembers(List<DynamicRowModel> list,DeclareCellKeyVo cellKeyVo){
        if(CollectionUtils.isEmpty(list) || cellKeyVo==null){
            return null;
        }
        // Returns the first definition in list order that matches, so the order of the list
        // decides between overlapping definitions.
        for(DynamicRowModel rowModel: list){
            String dynRowNo=rowModel.getDynRowNo();
            String dynRowMatchKey=getRowMemberByDynamicRowNo(dynRowNo);
            int startRow=rowModel.getStartRow().intValue();
            if(cellKeyVo.getRowMember().equals(dynRowMatchKey)){
                int rowIndex=cellKeyVo.getIndex();
                // 行次为0时无法根据index判断，只能根据key匹配行
                if(rowIndex ==0 || rowIndex >=startRow){
                    return rowModel;
                }
            }

        }
        return null;
    }

    /**
     * 根据动态行编号获取行成员
     * @param dynamicRowNo
     * @return
     */
    public static String getRowMemberByDynamicRowNo(String dynamicRowNo){
        // Returns the part of the dynamic row number before its first separator, or the whole
        // value when it has none or is empty.
        if(StringUtil.isEmpty(dynamicRowNo) || !dynamicRowNo.contains(SPLIT_STRING)){
            return dynamicRowNo;
        }
        int firstIndex = dynamicRowNo.indexOf(SPLIT_STRING);
        return dynamicRowNo.substring(0, firstIndex);
    }


}

/*
 * Rejects asset cards whose entered count of already depreciated periods exceeds what the asset
 * policy allows for the card's category. validate gathers financial cards: for an asset card save
 * it reads them from the card's fin entries, loading the records or taking them from the operation
 * option, and for a fin card save it uses the data entities directly. getErrInfo then checks only
 * cards from the listed sources with a non-zero count, comparing the count with the periods
 * between the real account date and the fin account date. Errors are keyed by list position and
 * attached to the asset card that holds the fin card, or for a fin card save to the data entity
 * with the same index.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 引入/新增卡片保存校验折旧期间数大于资产政策分录设置最大期间数
 */
public class DepredAmountValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(DepredAmountValidator.class);

    @Override
    public void validate() {

        // Stays empty for any other entity key, so no errors are produced in that case.
        List<DynamicObject> finCards = new ArrayList<>(16);
        Map<Long, ExtendedDataEntity> finCardOwners = new HashMap<>(16);
        String entityKey = this.getEntityKey();
        // 卡片保存
        if ("fa_asset_card".equals(entityKey)) {
            List<DynamicObject> assetCardFinList = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject assetCard = dataEntity.getDataEntity();
                DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
                for (DynamicObject entry : assetCardFins) {
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    if (Objects.isNull(finCard)) {
                        continue;
                    }
                    assetCardFinList.add(finCard);
                    finCardOwners.put(finCard.getLong("id"), dataEntity);
                }
            }
            // The presence of the option variable decides whether fin cards are read from the
            // operation option or loaded from the database.
            boolean containsFinInfo = getOption().containsVariable("assetCardFinInfo");
            if (!containsFinInfo) {
                // 查询卡片版本
                List<Long> finCardIds = assetCardFinList.stream().map(card -> card.getLong("id")).collect(Collectors.toList());
                finCards = queryFinCardDynObjList(finCardIds);
            } else {
                finCards = Arrays.asList(FaAssetCardUtils.getFinCardsForOperate(getOption(), null, assetCardFinList));
            }
        }
        // 卡片版本保存
        if ("fa_card_fin".equals(entityKey)) {
            // Here each fin card is itself a data entity, so list positions match the data entity
            // indices one to one.
            finCards = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        }

        Map<Integer, List<String>> errInfo = getErrInfo(finCards);
        // Positions with no errors get no entry in the map and are skipped.
        for (int i = 0; i < finCards.size(); i++) {
            List<String> errMsg = errInfo.get(i);
            if (errMsg == null || errMsg.isEmpty()) {
                continue;
            }
            ExtendedDataEntity dataEntity = finCardOwners.isEmpty() ? this.getDataEntities()[i] : finCardOwners.get(finCards.get(i).getLong("id"));
            errMsg.forEach(v -> addErrorMessage(dataEntity, v));
        }
    }

    /**
     * 查询卡片版本动态对象数据集合
     */
    private List<DynamicObject> queryFinCardDynObjList(List<Long> finCardIdList) {

        // Loads only the fields the checks read: book depreciation system and period type,
        // category, the card's real account date and source flag, the count and the fin account
        // date.
        QFilter[] filters = {new QFilter("id", "in", finCardIdList)};
        String selectFields = String.join(",",
                "assetbook.depresystem", "assetbook.periodtype", "assetcat",
                "realcard.realaccountdate", "realcard.sourceflag", "depredamount", "finaccountdate");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fa_card_fin", selectFields, filters);
        return Arrays.asList(dynamicObjects);
    }


    /**
     * 获取错误信息 result key:指单据体第几行 ; result value:指错误消息
     */
    private Map<Integer, List<String>> getErrInfo(List<DynamicObject> validatorParamList) {
        Map<Integer, List<String>> result = new HashMap<>(validatorParamList.size());

        // Collects distinct category and depreciation system ids, so the policy entries are
        // fetched in one batch lookup.
        Set<Long> assetCatIdSet = new HashSet<>(validatorParamList.size());
        Set<Long> depreSystemIdSet = new HashSet<>(validatorParamList.size());
        for (DynamicObject finCard : validatorParamList) {
            assetCatIdSet.add((Long) finCard.getDynamicObject("assetcat").getPkValue());
            depreSystemIdSet.add((Long) finCard.getDynamicObject("assetbook").getDynamicObject("depresystem").getPkValue());
        }
        // Map<资产政策ID, Map<资产类别id, 资产政策分录>>
        Map<Long, Map<Long, DynamicObject>> depreSystemAndCatBatch = AssetPolicyUtil.getByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet);

        List<String> sourceFlagList = getSourceFlagList();

        for (int i = 0; i < validatorParamList.size(); i++) {
            DynamicObject finCard = validatorParamList.get(i);
            // intValue drops any fractional part of the entered count.
            int depredamount = finCard.getBigDecimal("depredamount").intValue();
            String sourceFlag = finCard.getString("realcard.sourceflag");
            // 保存时判断期间数
            if (!sourceFlagList.contains(sourceFlag) || depredamount == 0) {
                continue;
            }
            Long depreSystemId = (Long) finCard.getDynamicObject("assetbook").getDynamicObject("depresystem").getPkValue();
            // Map<资产类别id ,资产政策分录>
            Map<Long, DynamicObject> assetCat2DepreSystemEntry = depreSystemAndCatBatch.get(depreSystemId);
            // A policy with no category entries skips the card with only a log line.
            if (assetCat2DepreSystemEntry.isEmpty()) {
                log.info("根据资产政策ID：{} 获取不到 Map<资产类别id, 资产政策分录>>", depreSystemId);
                continue;
            }
            Long assetCatId = (Long) finCard.getDynamicObject("assetcat").getPkValue();
            DynamicObject depreSystemEntryDynObj = assetCat2DepreSystemEntry.get(assetCatId);
            if (Objects.isNull(depreSystemEntryDynObj)) {
                log.info("根据资产类别ID：{} 获取不到资产政策分录", assetCatId);
                continue;
            }
            String depretime = depreSystemEntryDynObj.getString("depretime");
            Date realaccountdate = finCard.getDate("realcard.realaccountdate");
            Date finaccountDate = finCard.getDate("finaccountdate");
            Object periodTypeId = finCard.getDynamicObject("assetbook").getDynamicObject("periodtype").getPkValue();
            // Counts the periods of the book's period type between the real account date and the
            // fin account date.
            int diffBetweenPeriods = PeriodUtil.getDiffBetweenPeriods(realaccountdate, finaccountDate, periodTypeId);

            // 验证已折旧期间数大于台账启用期间时 不合法
            if (diffBetweenPeriods == 0 && depredamount > 0) {
                addErrorMsg(result, i);
                continue;
            }

            // 验证取值规则为“新增当月不折旧”并且已折旧期间数大于（启用期间-原值录入日期（若为编辑则为变动时间）所属期间）时 不合法
            // 验证取值规则为“清零当月折旧”并且已折旧期间数大于（启用期间-原值录入日期（若为编辑则为变动时间）所属期间-1）时 不合法
            if ((DepreTimeEnum.NEW.name().equals(depretime) && depredamount > diffBetweenPeriods)
                    || (DepreTimeEnum.CLEAR.name().equals(depretime) && depredamount > diffBetweenPeriods - 1)) {
                // With a difference of 3, the NEW rule allows at most 3 periods and the CLEAR rule
                // at most 2, so a count of 3 fails only under CLEAR.
                addErrorMsg(result, i);
            }
        }
        return result;
    }


    /**
     * 添加错误信息至result
     */
    private void addErrorMsg(Map<Integer, List<String>> result, int i) {
        // Creates the list for a position on its first error; each check ends that card's checks,
        // so one card gets at most one message.
        List<String> errInfoList = result.computeIfAbsent(i, v -> new ArrayList<>());
        errInfoList.add(ResManager.loadKDString("录入的已折旧期间数大于根据资产政策应该计提的最大期间数。", "DepredAmountValidator_0", "fi-fa-opplugin", new Object[0]));
    }

    /**
     * 需要校验已折旧期间数的卡片来源标识列表
     */
    private List<String> getSourceFlagList() {
        // Source flags whose cards have their count checked; the list is rebuilt on each call.
        List<String> sourceFlag = new ArrayList<>(5);
        sourceFlag.add("ADD");
        sourceFlag.add("IMPORT");
        sourceFlag.add("PURCHASE");
        sourceFlag.add("ENGINEERINGTRANS");
        sourceFlag.add("INVENTORYPROFIT");
        return sourceFlag;
    }


}

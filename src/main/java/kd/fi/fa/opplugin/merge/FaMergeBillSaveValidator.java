/*
 * Validates fixed-asset merge bills when they are saved. For each bill it first checks the cards
 * involved: their source, whether they are expense-type cards, later business on the cards, each
 * card's posting date against its book's current period, and the original values of the cards
 * being merged in. It then checks every in-entry's values. Each failure adds a message to that
 * bill and the loop goes on, so one bill can collect several errors.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The card checks run before the in-entry loop, so card messages come before entry
        // messages for the same bill.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkCardValidator(dataEntity);
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval");
                BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval");
                // Fails only when the residual value is strictly larger. For example, original
                // 1000 with residual 1200 gives a compareTo result below zero and an error, while
                // 1000 against 1000 passes.
                if (inOriginalVal.compareTo(inPreResidualVal) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途为[%1$s]的转入分录，转入净残值大于转入原值。",
                            "FaMergeBillSaveValidator_6", "fi-fa-opplugin", new Object[0]), inEntry.getString(Fa.dot("indepreuse", "name"))));
                }
            }
        }
    }

    private void checkCardValidator(ExtendedDataEntity dataEntity) {
        DynamicObject mergeBill = dataEntity.getDataEntity();
        // 实物资产校验
        Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
        // Of these fields, only sourceflag, justrealcard and number are read below.
        String queryField = Fa.comma("id", "number", "bizstatus", "sourceflag", "justrealcard");
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
                queryField, new QFilter[] {new QFilter("id", "in", realCardIds)});
        
        // A card whose source flag is either lease-contract value is rejected here, with the same
        // expense-type asset message used for virtual cards.
        List<String> leaseContractSourceFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
        for (DynamicObject realCard : realCards) {
            String sourceFlag = realCard.getString("sourceflag");
            // 租赁业务来源暂不执行此操作
            if (leaseContractSourceFlag.contains(sourceFlag)) {
                addErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString("资产编码[%s]是费用化资产不允许做该业务。", "FaMergeBillSaveValidator_1", "fi-fa-opplugin", new Object[0]),
                        realCard.getString("number")));
            }
           
            // 是否虚拟性质卡片
            boolean isJustRealCard = realCard.getBoolean("justrealcard");
            // A card that is both lease-sourced and a virtual card gets two messages, one from
            // each check.
            if (isJustRealCard) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("资产编码[%s]是费用化资产不允许做该业务。",
                                "FaMergeBillSaveValidator_2", "fi-fa-opplugin", new Object[0]), realCard.getString("number")));
            }
        }
        // 检测未来期间无业务发生
        long orgId = mergeBill.getLong(Fa.id("org"));
        // The checker gets the bill's own key, the org, a copy of the card ids and the merge date.
        // When it returns a value, that text is put into the message.
        Optional<String> optional = new FutureBizChecker(mergeBill.getPkValue(), orgId, new HashSet<>(realCardIds), mergeBill.getDate("mergedate")).check();
        if (optional.isPresent()) {
            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。",
                    "FaMergeBillSaveValidator_3", "fi-fa-opplugin", new Object[0]), optional.get());
            addErrorMessage(dataEntity, msg);
        }

        // This is the bill's own real card. It is compared below to tell it apart from the other
        // cards in the set.
        long realCardId = mergeBill.getLong(Fa.id("realcard"));
        // 各折旧用途账簿的当前期间开始日期
        DynamicObjectCollection books = FaBizUtils.getAllBookByOrg(orgId);
        // The map is keyed by depreciation use. Collectors.toMap throws if two books of the org
        // share the same depreuse value.
        Map<Long, Date> depreUse2CurPeriodBeginDate = books.stream().collect(Collectors.toMap(v -> v.getLong("depreuse"), v -> v.getDate("begindate")));
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("depreuse", "number", "realcard", "originalval", "finaccountdate", Fa.dot("depreuse", "name")), 
                    new QFilter[] {new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", 99999999999L)});
        for (DynamicObject finCard : finCards) {
            Long depreUseId = finCard.getLong("depreuse");
            Date finAccountDate = finCard.getDate("finaccountdate");
            Date curPeriodBeginDate = depreUse2CurPeriodBeginDate.get(depreUseId);
            // 入账日期在账簿当前期间之前：分录选择的卡片在合并日期所在期间内已发生固定资产入账业务，无法合并
            if (!finAccountDate.before(curPeriodBeginDate)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("资产编码[%1$s]入账日期不在账簿当前期间之前:[%2$s]。",
                                "FaMergeBillSaveValidator_4", "fi-fa-opplugin", new Object[0]), finCard.getString("number"), finCard.getString(Fa.dot("depreuse", "name"))));
            }
            // 并入卡片原值不能为0
            long finRealCardId = finCard.getLong("realcard");
            // The zero-value rule skips the bill's own card. For example, with the bill's card 100
            // and a financial row for card 200 whose original value is 0, an error is raised for
            // card 200.
            if (finRealCardId != realCardId) {
                BigDecimal original = finCard.getBigDecimal("originalval");
                if (original.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("资产编码[%1$s]原值为0:[%2$s]。",
                                    "FaMergeBillSaveValidator_5", "fi-fa-opplugin", new Object[0]), finCard.getString("number"), finCard.getString(Fa.dot("depreuse", "name"))));
                }
            }
        }
    }
}

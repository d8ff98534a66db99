package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks of financial cards, each card on its own; errors are keyed by the card's position in the
 * list given.
 */
public class FinCardValidator {
    private final List<DynamicObject> finCards;
    private boolean validateSave = true;

    private FinCardValidator(List<DynamicObject> finCards) {
        this.finCards = finCards;
    }

    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        return new FinCardValidator(finCards);
    }

    /** Whether validateFinCardForSave checks at all; on by default. */
    public void setValidateSave(Boolean validateSave) {
        this.validateSave = validateSave;
    }

    /**
     * Save checks: the financial entry date not before the real card's start date, no negative
     * original value, depreciation, impairment and residual value together not above the original
     * value, and no more periods depreciated than the card is to be used.
     */
    public Map<Integer, List<String>> validateFinCardForSave() {
        Map<Integer, List<String>> result = new HashMap<>();
        for (int i = 0; validateSave && i < finCards.size(); i++) {
            DynamicObject finCard = finCards.get(i);
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            Date finDate = finCard.getDate("finaccountdate");
            Date realDate = realCard == null ? null : realCard.getDate("realaccountdate");
            if (finDate != null && realDate != null && finDate.before(realDate)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                add(result, i, String.format(ResManager.loadKDString("财务入账日期(%1$s)必须晚于启用日期(%2$s)", "FinCardValidator_0", "fi-fa-business"),
                        format.format(finDate), format.format(realDate)));
            }
            BigDecimal originalval = finCard.getBigDecimal("originalval");
            if (originalval.signum() < 0) {
                add(result, i, ResManager.loadKDString("原值不能小于0。", "FinCardValidator_1", "fi-fa-business"));
            } else if (finCard.getBigDecimal("accumdepre").add(finCard.getBigDecimal("decval")).add(finCard.getBigDecimal("preresidualval"))
                    .compareTo(originalval) > 0) {
                add(result, i, ResManager.loadKDString("累计折旧、减值准备与预计净残值之和不能大于原值。", "FinCardValidator_2", "fi-fa-business"));
            }
            if (finCard.getBigDecimal("depredamount").compareTo(finCard.getBigDecimal("preusingamount")) > 0) {
                add(result, i, ResManager.loadKDString("已折旧期间数不能大于预计使用期间数。", "FinCardValidator_3", "fi-fa-business"));
            }
        }
        return result;
    }

    /** Submit checks: the save checks, a financial entry date and an original value above 0. */
    public Map<Integer, List<String>> validateFinCardForSubmit() {
        Map<Integer, List<String>> result = validateFinCardForSave();
        for (int i = 0; i < finCards.size(); i++) {
            if (finCards.get(i).getDate("finaccountdate") == null) {
                add(result, i, ResManager.loadKDString("财务入账日期不能为空。", "FinCardValidator_5", "fi-fa-business"));
            }
            if (finCards.get(i).getBigDecimal("originalval").signum() <= 0) {
                add(result, i, ResManager.loadKDString("原值必须大于0。", "FinCardValidator_6", "fi-fa-business"));
            }
        }
        return result;
    }

    /** Delete checks of initial cards: only a card without a business period (an initial card) may be deleted here. */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        Map<Integer, List<String>> result = new HashMap<>();
        for (int i = 0; i < finCards.size(); i++) {
            if (finCards.get(i).getLong("bizperiod_id") != 0L) {
                add(result, i, ResManager.loadKDString("不是初始化财务卡片，不能在此删除。", "FinCardValidator_4", "fi-fa-business"));
            }
        }
        return result;
    }

    private static void add(Map<Integer, List<String>> result, int index, String message) {
        result.computeIfAbsent(index, k -> new ArrayList<>()).add(message);
    }
}

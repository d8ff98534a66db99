/*
 * Validates all cards of the operation in one FinCardValidator call instead of one call per card.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.validator.FinCardValidator;

/**
 * 财务卡片校验：逐张卡片做财务卡片提交校验，错误挂到对应的卡片上。
 */
public class FaFinCardValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Integer, List<String>> errInfo = FinCardValidator.getInstanceForSeparateCard(
                Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList())).validateFinCardForSubmit();
        // Errors are keyed by position in the list built above, which follows the order of
        // dataEntities, so each index maps straight back to its entity.
        errInfo.forEach((index, messages) -> messages.forEach(message -> addErrorMessage(dataEntities[index], message)));
    }
}

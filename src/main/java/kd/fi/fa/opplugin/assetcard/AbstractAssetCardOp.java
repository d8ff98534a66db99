/*
 * Base for asset card operations that works in two stages. During validation it gathers the
 * finance cards from every asset card's finentry into one list. It runs the subclass's chosen
 * FinCardValidator check on them together and reports each error on the asset card that owns the
 * finance card. In the transaction it loads the fa_card_fin records of all asset cards again,
 * groups them by asset book and calls handleFinCardsByBook once per book.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;

/**
 * 资产卡片操作基类：资产卡片（实物卡片，其财务卡片在 finentry）的财务卡片按操作的校验检查，错误挂到所属的资产卡片上；
 * 事务中按账簿分组把各资产卡片的财务卡片交给子类处理。
 */
public abstract class AbstractAssetCardOp extends AbstractOperationServicePlugIn {

    /** 财务卡片校验：FinCardValidator 的哪项检查，null 为不检查。 */
    protected abstract Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc();

    /** 处理同一账簿下的财务卡片，assetCards 为本次操作的全部资产卡片。 */
    protected abstract void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads each finentry row's finance card reference, which the validator added below reads.
        e.getFieldKeys().add("finentry.fincard");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Function<FinCardValidator, Map<Integer, List<String>>> validateFunc = getFinValidateFunc();
        // A subclass that returns null gets no finance card validator.
        if (validateFunc == null) {
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<DynamicObject> finCards = new ArrayList<>();
                // owners runs parallel to finCards: the entity at position i owns the finance card
                // at position i, and that is how error indexes map back.
                List<ExtendedDataEntity> owners = new ArrayList<>();
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("finentry")) {
                        if (entry.getDynamicObject("fincard") != null) {
                            finCards.add(entry.getDynamicObject("fincard"));
                            owners.add(dataEntity);
                        }
                    }
                }
                // For example, asset card X with two finance cards and Y with one give the lists
                // [x1,x2,y1] and [X,X,Y], so an error at index 2 lands on Y.
                validateFunc.apply(FinCardValidator.getInstanceForSeparateCard(finCards))
                        .forEach((index, messages) -> messages.forEach(message -> addErrorMessage(owners.get(index), message)));
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] assetCards = e.getDataEntities();
        Object[] realCardIds = Arrays.stream(assetCards).map(DynamicObject::getPkValue).toArray();
        // LinkedHashMap keeps the books in the order their first finance card was loaded, and each
        // call receives all asset cards.
        Map<Long, List<DynamicObject>> finCardsByBook = new LinkedHashMap<>();
        for (DynamicObject finCard : BusinessDataServiceHelper.load("fa_card_fin", "realcard,assetbook,billstatus,number,billno,assetcat,depredept,"
                + "realcardmasterid,originalval,accumdepre,decval,networth,netamount", new QFilter[]{new QFilter("realcard", "in", realCardIds)})) {
            finCardsByBook.computeIfAbsent(finCard.getLong(Fa.id("assetbook")), k -> new ArrayList<>()).add(finCard);
        }
        finCardsByBook.values().forEach(finCards -> handleFinCardsByBook(assetCards, finCards.toArray(new DynamicObject[0])));
    }
}

package kd.fi.fa.business.dao.impl;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;

/**
 * Financial cards through the entity store. The current version of a card has end period
 * 99999999999.
 */
public class FaFinCardDaoOrmImpl implements IFaFinCardDao {

    @Override
    public void restoreCard(long periodId, long depreUseId, Object[] realCardMasterIds, Consumer<DynamicObject> handler, String... selector) {
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin",
                "id,bizperiod,accumdepre,decval,preresidualval,networth,netamount,monthdepre,monthdeprechg,monthaccumdeprechg,isneeddepre,"
                        + String.join(",", selector),
                new QFilter[]{new QFilter("realcard.masterid", "in", realCardMasterIds), new QFilter("depreuse", "=", depreUseId),
                        new QFilter("endperiod", "=", 99999999999L)});
        for (DynamicObject finCard : finCards) {
            handler.accept(finCard);
        }
        SaveServiceHelper.save(finCards);
    }
}

package kd.fi.fa.business.periodclose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Closes the current period of one asset book for the operation that runs it: the book moves on
 * to the next period of its period type. While a current financial card of the book still needs
 * depreciating, the close does not run and the operation's result carries the reason.
 */
public class PeriodAutoCloseSingleHandler {
    private final AbstractOperationServicePlugIn plugin;

    public PeriodAutoCloseSingleHandler(AbstractOperationServicePlugIn plugin) {
        this.plugin = plugin;
    }

    public void forIntelligence(DynamicObject assetBook) {
        DynamicObject nextPeriod = PeriodUtil.getNextPeriod(assetBook.getLong(Fa.id("curperiod")));
        if (nextPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("账簿[%s]当前期间没有下一期间，不能结账。",
                    "PeriodAutoCloseSingleHandler_0", "fi-fa-business"), assetBook.getString("name")));
        }
        if (QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("org", "=", assetBook.getLong(Fa.id("org"))),
                new QFilter("depreuse", "=", assetBook.getLong(Fa.id("depreuse"))), new QFilter("endperiod", "=", 99999999999L),
                new QFilter("isneeddepre", "=", true)})) {
            plugin.getOperationResult().setMessage(String.format(ResManager.loadKDString("账簿[%s]存在需要重新计提折旧的卡片，请先计提折旧。",
                    "PeriodAutoCloseSingleHandler_1", "fi-fa-business"), assetBook.getString("name")));
            return;
        }
        assetBook.set("curperiod", BusinessDataServiceHelper.loadSingle(nextPeriod.getLong("id"), "bd_period"));
        SaveServiceHelper.update(assetBook);
    }
}

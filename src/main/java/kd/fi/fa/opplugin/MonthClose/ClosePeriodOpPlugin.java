/*
 * Runs month close inside the operation transaction for each period-close bill, then writes one
 * operation log entry after the transaction. For each bill, monthClose loads the asset book by the
 * bill's primary key and hands it to PeriodAutoCloseSingleHandler. A thrown exception becomes an
 * error entry on the operation result rather than stopping the loop. The assetBook field carries
 * state from monthClose to afterExecuteOperationTransaction, so the log describes the book set
 * last. A non-null result message decides whether that log entry is marked success or failure.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.periodclose.PeriodAutoCloseSingleHandler;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.Fa;

public class ClosePeriodOpPlugin extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ClosePeriodOpPlugin.class);
    private Date beginDate;
    /**
     * Set in monthClose and read after the transaction to fill the log entry.
     */
    private DynamicObject assetBook;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] periodCloseBills = e.getDataEntities();
        for (DynamicObject periodCloseBill : periodCloseBills) {
            this.monthClose(periodCloseBill);
        }
    }

    private void monthClose(DynamicObject periodCloseBill) {
        beginDate = new Date();
        String orgName = periodCloseBill.getString("org.name");
        Object pkValue = periodCloseBill.getPkValue();
        try {
            logger.info(orgName + ": 开始执行月结");
            // The period-close bill's primary key is used as the key to load the asset book.
            assetBook = FaAssetBookDaoFactory.getInstance().queryOne(pkValue);
            // This plugin is passed to the handler, which performs the close for the loaded book.
            new PeriodAutoCloseSingleHandler(this).forIntelligence(assetBook);
            logger.info(orgName + ": 执行月结成功");
        } catch (Exception e) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            errorInfo.setPkValue(pkValue);
            // toString includes the exception class name; a KDBizException replaces this with only
            // its message.
            errorInfo.setMessage(e.toString());
            if (e instanceof KDBizException) {
                errorInfo.setMessage(e.getMessage()) ;
            }
            this.operationResult.addErrorInfo(errorInfo);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DepreStatusEnum2 status = DepreStatusEnum2.SUC;
        String message = ResManager.loadKDString("成功", "ClosePeriodOpPlugin_0", "fi-fa-opplugin");

        // Any message already on the operation result marks the close as failed; the message is
        // moved into the log and cleared from the result.
        if (null != operationResult.getMessage()) {
            message = operationResult.getMessage();
            operationResult.setMessage(null);
            status = DepreStatusEnum2.FAI;
        }

        //记录操作日志
        String params = "ClosePeriodOpPlugin -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaOperationLog_0", "fi-fa-opplugin"),
                assetBook.getString(Fa.dot("org", "id")), assetBook.getString(Fa.dot("depreuse", "id")), assetBook.getString(Fa.dot("curperiod", "id")));

        FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(assetBook.getString(Fa.dot("org", "name")),
                assetBook.getString(Fa.dot("depreuse", "name")), assetBook.getString("name"),
                assetBook.getString(Fa.dot("curperiod", "name")),
                0, "fa_periodclosebill", params, FaOperationOpTypeEnum.PERIODCLOSE);
        // Status values are compared, so only the success path logs with no message and the
        // failure path logs the captured message.
        if (status.getValue().equals(DepreStatusEnum2.SUC.getValue())) {
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, null);
        } else {
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, message);
        }
    }

}

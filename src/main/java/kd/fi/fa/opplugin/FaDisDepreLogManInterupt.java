/*
 * Interrupts distributed depreciation logs. For each log it first switches the log's initialised
 * sub-tasks to the interrupted state in a separate transaction. Only when that changed rows and no
 * initialised or running sub-task is left does it update the sub status and mark the log head
 * INTERRUPT. It then releases the book lock if the log holds one.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * <p>中断按钮操作及逻辑处理类</p>
 */
public class FaDisDepreLogManInterupt extends AbstractOperationServicePlugIn {

    // 将初始化状态的子任务置为中断
    private static String updateTaskInit2Interupt =
            "update t_fa_disdepre_task set fentrystatus = 'E' where fid = ? and fentrystatus = 'A'";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("needlock");
        e.getFieldKeys().add("assetbook");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] logList = args.getDataEntities();

        if (logList == null || logList.length == 0) {
            return;
        }

        for (DynamicObject log : logList) {
            Long disLogId = log.getLong("id");

            // 在独立事务中中断初始化状态的子任务
            int updateCount = 0;
            // requiresNew commits this update on its own, so the interrupted sub-tasks stay
            // interrupted even if a later step fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    updateCount = DB.update(DBRoute.of("fa"), updateTaskInit2Interupt, new Object[]{disLogId});
                    tx.commit();
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }

            // 没有被中断的子任务
            if (updateCount == 0) {
                continue;
            }

            // 判断：头 disLogId 下是否存在 子状态为初始化 or 执行中任务是否存在
            boolean isInitOrDoing = FaDisDepreLogUtils.haveInitOrDoingTask(disLogId);
            // While any sub-task is still initialised or running, the head status is left as it
            // is.
            if (isInitOrDoing) {
                continue;
            }
            // 无初始化或执行中的任务，更新子状态后将头表置为中断
            int updateSubStatusCount = FaDisDepreLogUtils.updateDisDepreLog4SubStatus(disLogId);
            // Goes on only when exactly one log row had its sub status updated.
            if (updateSubStatusCount != 1) {
                continue;
            }
            try {
                FaDisDepreLogUtils
                        .updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.INTERRUPT, null, false, true);
            } finally {

                //释放账簿锁
                boolean needlock = log.getBoolean("needlock");
                // This sits inside finally, so the book lock taken for the depreciation task is
                // released even when the head update throws.
                if (needlock) {
                    Long bookId = log.getLong("assetbook.id");
                    DynamicObject bookObj = BusinessDataServiceHelper
                            .loadSingle(bookId,
                                    "fa_assetbook");
                    FunctionMutexHelper.releaseLockWithBook("fa_new_depre", bookObj);
                }
            }
        }
    }
}

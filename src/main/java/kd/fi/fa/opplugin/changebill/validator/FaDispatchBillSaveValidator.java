/*
 * Validates asset dispatch bills on save and submit. Every bill must have at least one dispatch
 * entry. On submit, each bill is also checked for its dispatch date against the current period,
 * for the outgoing organization's asset book setup and for whether its entries can be operated on.
 * Then `checkPeriodType` loads the asset books of every outgoing and incoming organization in the
 * batch with one query. It rejects bills whose two organizations use different period types for
 * the same depreciation use.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaDispatchBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The operate type decides whether the submit-only checks run; the empty-entry check below
        // applies to every operation that calls this validator.
        String type = this.getOperateType();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            int entrySize = dyn.getDynamicObjectCollection("dispatchentry").size();
            // A bill with no dispatch entries gets an error but, on submit, still goes through the
            // checks that follow.
            if(entrySize == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString("分录不能为空", "FaDispatchBillSaveValidator_1", "fi-fa-opplugin", new Object[0])));
            }
        }
        // Everything after this point, including the batch-wide period-type comparison, runs only
        // for submit.
        if (!"submit".equals(type)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            Date dispatchDate = dyn.getDate("dispatchdate");
            long orgId = dyn.getLong("org_id");
            // The dispatch date is tested against the outgoing organization's books; a false
            // result adds an error but the remaining checks for this bill still run.
            boolean iscurr = FaBizUtils.isCurrentDate(dispatchDate, orgId);
            if (!iscurr) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "当前业务日期不在多个账簿当前期间的日期范围内", "FaDispatchBillSaveValidator_0", "fi-fa-opplugin", new Object[0]));
            }

            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            // A missing outgoing organization throws instead of adding a message, so validation
            // stops for the whole batch, not just this bill.
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("调出核算组织为空", "FaDispatchBillSaveValidator_5", "fi-fa-opplugin", new Object[0]));
            }
            // A non-null result is the error text from checking the organization's asset book
            // setup.
            String errorMsg = FaOpUtils.checkAssetBookStruts(org.getLong("id"));
            if (errorMsg != null) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                continue;
            }
            // Any exception from the operability check on the entries' card master ids becomes an
            // error on this bill only, so the loop continues with the next bill.
            try {
                FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "dispatchentry", "realcard.masterid", "fa_dispatch");
            } catch (Exception e) {
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
        this.checkPeriodType(this.dataEntities);
    }

    /**
     * Compares period types per depreciation use across the outgoing and incoming organizations of
     * each bill. All books are fetched in a single query and grouped by organization. The books of
     * both organizations are then merged per bill. An incoming organization with no books gets its
     * own error, and the outgoing books are still compared among themselves.
     */
    private void checkPeriodType(ExtendedDataEntity[] dataEntities) {
        List<Long>orgIds=new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long outOrgId = bill.getLong("org_id");
            long inOrgId = bill.getLong("inorg_id");
            orgIds.add(outOrgId);
            orgIds.add(inOrgId);
        }
        // The id list may repeat an organization when bills share one, which an "in" filter
        // handles without extra rows.
        QFilter bookFilter = new QFilter("org", "in", orgIds);
        String selectFields = Fa.comma("org","depreuse", "periodtype", "depreuse.name");
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields, bookFilter.toArray());
        Map<Long, List<DynamicObject>> orgBookMap = new HashMap<>(assetBooks.size());
        for (DynamicObject book : assetBooks) {
            long orgId = book.getLong("org");
            // Groups the queried books by organization id so each bill can look up its two
            // organizations' books without another query.
            List<DynamicObject> books = orgBookMap.computeIfAbsent(orgId, (k) -> new ArrayList<>(4));
            books.add(book);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long outOrgId = bill.getLong("org_id");
            long inOrgId = bill.getLong("inorg_id");
            // An outgoing organization without books already failed its book setup check.
            if (!orgBookMap.containsKey(outOrgId)) {
                continue;
            }
            // copy so the shared per-org list is not altered for later bills
            List<DynamicObject> outBooks = new ArrayList<>(orgBookMap.get(outOrgId));
            List<DynamicObject> inBooks = orgBookMap.get(inOrgId);
            if (inBooks != null) {
                outBooks.addAll(inBooks);
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "调入组织没有资产账簿", "FaDispatchBillSaveValidator_3", "fi-fa-opplugin", new Object[0]));
            }
            // The first book seen for a depreciation use fixes its period type. For example, an
            // outgoing book with depreciation use 1 and period type 10 followed by an incoming
            // book with use 1 and period type 20 triggers the mismatch message, named after that
            // depreciation use. Each further conflicting book adds another message.
            Map<Long, Long> map = new HashMap<>(4);
            for (DynamicObject book : outBooks) {
                long depreUseId = book.getLong("depreuse");
                long periodTypeId = book.getLong("periodtype");
                if (!map.containsKey(depreUseId)) {
                    map.put(depreUseId, periodTypeId);
                } else if (map.get(depreUseId) != periodTypeId) {
                    String depreUseName = book.getString("depreuse.name");
                    this.addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("调入、调出组织资产账簿的期间类型不一致，操作失败：%s。", "FaDispatchBillSaveValidator_2", "fi-fa-opplugin", new Object[0]), depreUseName));
                }
            }
        }
    }
}

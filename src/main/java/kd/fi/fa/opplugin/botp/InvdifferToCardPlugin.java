/*
 * Runs stocktake-difference handling from the inventory difference bill form. When the
 * inventorypush toolbar item is clicked, it takes the selected entry rows still at handle status A.
 * Each row whose inventorydiffer is A is checked against its real card's quantity and pushed to a
 * real card; each row at B is checked against its financial card's loss amount and pushed to a
 * clear bill. Both batches are then saved; when both saved, the rows are marked C, the bill's
 * status is updated and the bill is saved. If any of these saves fails all pushed objects are
 * deleted, the rows and bill status are put back and an error is thrown. Before the deletetarget
 * operation, the selected row indexes are passed along in the operation option.
 */
package kd.fi.fa.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.util.OrgUtil;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 盘点盘盈盘亏处理
 **/
public class InvdifferToCardPlugin extends AbstractFormPlugin {

    private static final String INVDIFFERBILL = "fa_invdiffer";
    private static final String INVDIFFERERENTRY = "fa_invdiffererentry";
    private static final String INVENTORYPUSH = "inventorypush";
    private static final String CANCELKEY = "deletetarget";

    /**
     * Registers the click listener on the tbmain toolbar; without it itemClick would never receive
     * the inventorypush or deletetarget keys.
     */
    @Override
    public void registerListener(EventObject evn) {
        super.registerListener(evn);
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    /**
     * Checks every selected row before saving anything, so a mismatch on any row throws before
     * either save runs; pushes do happen row by row during the loop, though.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Chooses the push target in pushRealCard: true gives fa_card_real and false gives
        // fa_clearbill.
        Boolean pushFlag = false;
        if (evt.getOperationKey().equals(INVENTORYPUSH)) {

            IDataModel model = this.getModel();
            DynamicObject bill = model.getDataEntity();
            // Decimal places of the bill currency; the computed and stored loss amounts are both
            // brought to this scale before they are compared.
            int currencyInt = ((DynamicObject) this.getModel().getValue("currency")).getInt("amtprecision");
            DynamicObjectCollection invdiffererentry = model.getEntryEntity(INVDIFFERERENTRY);
            //获取当前选中行信息
            EntryGrid eg = (EntryGrid)this.getControl(INVDIFFERERENTRY);
            int[] selectRows = eg.getSelectRows();
            // Indexes are positions in the entry collection, which is why they can be used
            // directly with invdiffererentry.get below.
            if(selectRows.length == 0){
                throw new KDBizException(ResManager.loadKDString("请选择要盘盈盘亏处理的盘点记录。", "InvdifferToCardPlugin_10",
                        "fi-fa-opplugin", new Object[0]));
            }
            List<DynamicObject> list = new ArrayList<DynamicObject>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject selectBill = invdiffererentry.get(selectRow);
                // Rows at any other handle status are skipped. Accepted rows are switched to C in
                // the model once their downstream bills are saved, and that value is what the
                // status count and bill save see.
                if (("A").equals(selectBill.getString("handlestatus"))) {
                    list.add(selectBill);
                }
            }
            // Thrown when every selected row was already handled, so nothing is pushed.
            if(list.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("没有可以做盘盈盘亏处理的盘点记录，请重新选择。", "InvdifferToCardPlugin_0",
                        "fi-fa-opplugin", new Object[0]));
            }
            Long billId = bill.getLong("id");
            Long orgId = bill.getDynamicObject("org").getLong("id");
            List<DynamicObject> realCardObj = new ArrayList<>(16);
            List<DynamicObject> clearCardObj = new ArrayList<>(16);
            for (DynamicObject entry : list) {
                long entryId = entry.getLong("id");
                long realCardId = entry.getDynamicObject("realcard").getLong("id");
                // The real card's asset quantity must equal the entry's book quantity, or no real
                // card is pushed for this row.
                if (("A").equals(entry.get("inventorydiffer"))) {
                    pushFlag = true;
                    int assetamount = entry.getDynamicObject("realcard").getInt("assetamount");
                    int bookquantity = entry.getInt("bookquantity");
                    if (assetamount != bookquantity) {
                        throw new KDBizException(String.format(ResManager.loadKDString("分录行：%1$s 的资产数量 %2$s 与盘点差异单账面数量：%3$s 不一致，无法生成下游单据，请确认该资产是否已调整完毕。", "InvdifferToCardPlugin_1",
                                "fi-fa-opplugin", new Object[0]), entry.getString("number"), assetamount, bookquantity));
                    }
                    List<DynamicObject> realObjects = pushRealCard(pushFlag,entryId, orgId, billId);
                    realCardObj.addAll(realObjects);
                }
                //1.获取金额精度
                //2.根据盘点单的组织获取主账簿
                //3.校验“原值*盘亏量/账面数量”值和盘亏金额，一致才生成下游单据。
                if (("B").equals(entry.get("inventorydiffer"))) {
                    // The financial card is looked up with the depreciation use of the
                    // organization's main asset book, so the original value comes from that book.
                    DynamicObject mainBook = getMainBookByOrg(orgId);
                    long depreuse = mainBook.getLong("depreuse");
                    DynamicObject realCard = entry.getDynamicObject("realcard");
                    String fnumber = realCard.getString("number");
                    DynamicObjectCollection fincard = getFincardByOrgAndDepreuse(orgId,depreuse,realCardId,fnumber);
                    //没有财务卡片或实物卡片存在未完成业务则不能进行盘盈盘亏操作。
                    if ((fincard==null || fincard.size() == 0) || !("READY").equals(realCard.getString("bizstatus"))){
                        throw new KDBizException(String.format(ResManager.loadKDString("分录行：%s 的实物卡片存在未完成业务,不能进行盘盈盘亏处理。", "InvdifferToCardPlugin_11",
                            "fi-fa-opplugin", new Object[0]), entry.getString("number")));
                    }
                    //获取原值
                    BigDecimal originalval = fincard.get(0).getBigDecimal("originalval");
                    //盘亏量
                    BigDecimal differquantity = entry.getBigDecimal("differquantity");
                    //账面数量
                    BigDecimal bookquantity = entry.getBigDecimal("bookquantity");
                    //校验“原值*盘亏量/账面数量”值和盘亏金额，一致才生成下游单据。
                    BigDecimal lossamount = originalval.multiply(differquantity).divide(bookquantity, currencyInt, RoundingMode.HALF_UP);
                    // Computed loss = original value × difference quantity ÷ book quantity,
                    // rounded half-up to currency precision. For example, 1000 × 1 ÷ 3 at
                    // precision 2 gives 333.33, so differamount must also be 333.33. setScale is
                    // called without a rounding mode, so it throws ArithmeticException when the
                    // stored amount has more non-zero decimals than the precision allows.
                    BigDecimal inventorylossamount = entry.getBigDecimal("differamount").setScale(currencyInt);
                    // compareTo ignores scale, so 333.330 and 333.33 are treated as equal.
                    if (lossamount.compareTo(inventorylossamount) != 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("分录行：%1$s 资产原值对应的盘亏金额 %2$s 与盘点差异中的盘亏金额：%3$s 不一致，无法生成下游单据，请确认该资产是否已调整完毕。", "InvdifferToCardPlugin_2",
                                "fi-fa-opplugin", new Object[0]), entry.getString("number"), lossamount,inventorylossamount));
                    }
                    // Resets the shared flag so that this row is pushed as a clear bill.
                    pushFlag = false;
                    List<DynamicObject> clearObjects =  pushRealCard(pushFlag,entryId, orgId, billId);
                    clearCardObj.addAll(clearObjects);
                }
            }
            // Passed by value into saveCard; reassigning it there does not change this variable.
            Boolean saveFlag = Boolean.TRUE;
            Map<Boolean, StringBuilder> realCardMsgMap = new HashMap<>(16);
            Map<Boolean, StringBuilder> clearCardMsgMap = new HashMap<>(16);
            // Each batch is saved only if it has objects, so the message maps stay empty and yield
            // null for FALSE when nothing was pushed.
            if (null != realCardObj && realCardObj.size() > 0) {
                realCardMsgMap = saveCard("fa_card_real", realCardObj, saveFlag);
            }
            if (null != clearCardObj && clearCardObj.size() > 0) {
                clearCardMsgMap = saveCard("fa_clearbill", clearCardObj, saveFlag);
            }
            // The rows are marked handled and the bill is saved only when both batches saved. A
            // refused bill save puts the rows and the bill status back and is handled as a failed
            // batch below.
            String billSaveError = null;
            if(null == realCardMsgMap.get(Boolean.FALSE) && null == clearCardMsgMap.get(Boolean.FALSE)){
                String billStatus = bill.getString("billstatus");
                list.forEach(entry -> entry.set("handlestatus", "C"));
                List<DynamicObject> saveData = new ArrayList<>(10);
                //全部分录已处理时单据状态置为D，否则置为E
                int differCount = (int)invdiffererentry.stream().filter( invdiffer -> invdiffer.getString("handlestatus").equals("C")).count();
                // Compares the count of entries at C, selected or not, with the total. For example, 3
                // entries of which 2 are at C gives E; 3 of 3 gives D.
                if(differCount == invdiffererentry.size()){
                    bill.set("billstatus", "D");
                }else{
                    bill.set("billstatus", "E");
                }
                saveData.add(bill);
                // Persists the new billstatus together with the entry handle statuses changed above.
                OperationResult billSaveResult = OperationServiceHelper.executeOperate("save", INVDIFFERBILL, saveData.toArray(new DynamicObject[0]), null);
                if (!billSaveResult.isSuccess()) {
                    list.forEach(entry -> entry.set("handlestatus", "A"));
                    bill.set("billstatus", billStatus);
                    billSaveError = "";
                    for (IOperateInfo errInfo : billSaveResult.getAllErrorOrValidateInfo()) {
                        billSaveError = errInfo.getMessage();
                    }
                }
            }
            // If either batch or the bill save failed, both batches are deleted, including one that
            // saved successfully. Each deletion sets its own option variable. The error text from
            // both batches and the bill is then joined into a single exception.
            if(null != realCardMsgMap.get(Boolean.FALSE) || null != clearCardMsgMap.get(Boolean.FALSE) || null != billSaveError){
                if(null != realCardObj && realCardObj.size() > 0){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("deleteRealCardByInvdiffer","true");
                    OperationServiceHelper.executeOperate("delete", "fa_card_real", realCardObj.toArray(new DynamicObject[0]), operateOption);
                }
                if(null != clearCardObj && clearCardObj.size() > 0){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("deleteClearBillByUnAudit","true");
                    OperationServiceHelper.executeOperate("delete", "fa_clearbill", clearCardObj.toArray(new DynamicObject[0]), operateOption);
                }
                StringBuilder error = new StringBuilder();
                if(null != realCardMsgMap.get(Boolean.FALSE)){
                    error.append(realCardMsgMap.get(Boolean.FALSE));
                }
                if(null != clearCardMsgMap.get(Boolean.FALSE)){
                    error.append(clearCardMsgMap.get(Boolean.FALSE));
                }
                if(null != billSaveError){
                    error.append(billSaveError);
                }
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败: %s。", "InvdifferToCardPlugin_9",
                        "fi-fa-opplugin", new Object[0]), error));
            }
            // Reached only when every non-empty batch and the bill saved.
            this.getView().showSuccessNotification(ResManager.loadKDString("下推保存成功。", "InvdifferToCardPlugin_3",
                    "fi-fa-opplugin", new Object[0]));
            this.getView().updateView();
        }
        //删除下游单据重置
        if(evt.getOperationKey().equals(CANCELKEY)){
            // Refreshes the form after the downstream documents are deleted.
            this.getView().updateView();
        }
    }

    /**
     * Pushes a single inventory difference entry through the conversion service and returns the
     * target objects. It raises a business exception if the push fails or if the target document
     * has no code rule for its main organization.
     */
    private List<DynamicObject> pushRealCard(Boolean pushFlag, Long entryId, Long orgId, Long billId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("fa_invdiffer");
        String targetBill = "";
        if(pushFlag){
            targetBill = "fa_card_real";
            pushArgs.setTargetEntityNumber(targetBill);
        }else{
            targetBill = "fa_clearbill";
            pushArgs.setTargetEntityNumber(targetBill);
        }
        // Disables the permission check for this push, and only the single row built below is
        // selected.
        pushArgs.setHasRight(false);
        pushArgs.setDefOrgId(orgId);
        pushArgs.setRuleId("");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // Identifies the source row by bill id, entry key and entry id, so only that entry is
        // converted.
        ListSelectedRow srcBill = new ListSelectedRow(billId);
        srcBill.setEntryEntityKey("fa_invdiffererentry");
        srcBill.setEntryPrimaryKeyValue(entryId);
        selectedRows.add(srcBill);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // The thrown text joins the overall message with the fail message of the last failing bill
        // report.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            String billMessage = "";
            // The loop overwrites billMessage, so only the last failing report's text remains.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败: %s", "InvdifferToCardPlugin_4",
                    "fi-fa-opplugin", new Object[0]), errMessage + billMessage));
        }
        // Reference data is loaded for the target objects so that fields such as the organization
        // can be read from them.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetBill);
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        StringBuilder errMessage = new StringBuilder();
        // Reads the first target object only; the organization, entity name and code rule check
        // all come from it.
        String org = OrgUtil.getMainOrgId(targetBillObjs.get(0));
        String entityNum = targetBillObjs.get(0).getDataEntityType().getName();
        String targetname = "";
        if (entityNum.equals("fa_card_real")) {
            targetname = ResManager.loadKDString("实物卡片", "InvdifferToCardPlugin_5", "fi-fa-opplugin", new Object[0]);
        }
        if (entityNum.equals("fa_clearbill")) {
            targetname = ResManager.loadKDString("清理单", "InvdifferToCardPlugin_6", "fi-fa-opplugin", new Object[0]);
        }
        // A missing code rule for the target entity and organization stops the process before
        // anything is saved.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityNum, targetBillObjs.get(0), org);
        if (null == codeRule) {
            errMessage.append(ResManager.loadKDString("下游", "InvdifferToCardPlugin_7", "fi-fa-opplugin", new Object[0]));
            errMessage.append(targetname);
            errMessage.append(ResManager.loadKDString("没有维护编码规则，请维护下游单据编码规则。", "InvdifferToCardPlugin_8",
                    "fi-fa-opplugin", new Object[0]));
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败: %s", "InvdifferToCardPlugin_12",
                    "fi-fa-opplugin", new Object[0]), errMessage));
        }
        return targetBillObjs;
    }

    /**
     * Saves a batch with warnings and interaction suppressed and strict validation turned on. It
     * returns a one-entry map whose key is true on success and false on failure. On success the
     * value is an empty builder.
     */
    private Map<Boolean, StringBuilder> saveCard(String targetBill, List<DynamicObject> targetBillObjs, Boolean saveFlag) {
        Map<Boolean, StringBuilder> msgMap = new HashMap<>(16);
        String detailMessage = "";
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetBill, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        StringBuilder errMessage = new StringBuilder();
        if (!saveResult.isSuccess()) {
            errMessage.append(saveResult.getMessage());
            // Each pass replaces detailMessage, so the message of the last error or validation
            // entry is appended.
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
            }
            saveFlag = false;
        }
        // The key is the local copy of saveFlag, which is false only when the save failed.
        msgMap.put(saveFlag, errMessage.append(detailMessage));
        return msgMap;
    }

    /**
     * Finds the asset book flagged as the main book for the organization and returns only its id
     * and depreuse.
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        return QueryServiceHelper.queryOne("fa_assetbook","id,depreuse",new QFilter[]{mainF,orgF});
    }

    /**
     * Returns id and original value for financial cards matching the organization, depreciation
     * use, real card id and number.
     */
    public static DynamicObjectCollection getFincardByOrgAndDepreuse(long org, long depreuse,long realCardId,String fnumber){
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter realCardFil  = new QFilter("realcard", "=", realCardId);
        QFilter realCardNumberFil  = new QFilter("number", "=", fnumber);
        // Restricts the query to rows whose endperiod equals this fixed value.
        QFilter endPeriodFil  = new QFilter("endperiod", "=", 99999999999L);
        return QueryServiceHelper.query("fa_card_fin","id,originalval",new QFilter[]{orgFil,depreuseFil,realCardFil,realCardNumberFil,endPeriodFil});
    }

    /**
     * For deletetarget, the selected entry indexes are serialized to Base64 and stored as the
     * selectRows option variable, so the operation receives the grid selection.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(operateKey.equals(CANCELKEY)){
            EntryGrid eg = (EntryGrid)this.getControl(INVDIFFERERENTRY);
            int[] selectRows = eg.getSelectRows();
            operate.getOption().setVariableValue("selectRows", SerializationUtils.serializeToBase64(selectRows));
        }
    }
}

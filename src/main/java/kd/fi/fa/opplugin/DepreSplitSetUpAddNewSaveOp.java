/*
 * Builds one depreciation split setup per real card from the entry rows of the submitted
 * documents, then validates and batch-saves these setups inside the operation transaction. A map
 * shared across all documents groups rows by real card id, so rows for one card become several
 * allocation lines on a single setup. The dimension values of each row become sub-entries, an
 * id-based key string, an import string and a readable message. After every document is processed,
 * the code rejects cards already configured, an empty result, missing or repeated dimension
 * combinations and percentages not summing to 100, then saves everything in one call.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 新增时按卡片生成并批量保存折旧分摊设置
 */
public class DepreSplitSetUpAddNewSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(DepreSplitSetUpAddNewSaveOp.class);

    /**
     * Runs the whole build, validate and save sequence; any KDBizException thrown here aborts the
     * operation before anything is saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keyed by real card id; a HashMap, so the saved array follows hash order rather than row
        // order.
        Map<Long, DynamicObject> depreSplitSetUps = new HashMap<Long, DynamicObject>();
        DynamicObject[] datas = e.getDataEntities();

        // Passed to FaOpUtils.getDyn whenever a new setup, dimension-type row, allocation row or
        // sub-entry is created.
        ORM orm = ORM.create();

        // Overwritten for each document, so the duplicate query after the loop uses the
        // depreciation use and begin period of the last document processed.
        long depreUseid = 0L;
        long periodid = 0L;

        for (DynamicObject data : datas) {

            // Both references must be filled in, otherwise getDynamicObject returns null and
            // getLong fails here.
            depreUseid = data.getDynamicObject("depreuse").getLong("id");
            periodid = data.getDynamicObject("beginperiod").getLong("id");

            //需要输出的维度名称
            Map<String, String> assTypeNameMap = new HashMap<>();//维度名称
            // For value type 2 the key carries a "[2]" prefix, while the name map uses the bare
            // id; value types other than 1 and 2 are left out of both maps.
            Map<String, String> assTypeNumberMap = new HashMap<>();//维度导入编码

            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");

            //辅助维度类型
            DynamicObjectCollection asstypes = data.getDynamicObjectCollection("asstype");
            for (DynamicObject asstype : asstypes) {
                //获取真实的辅助维度值
                DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");

                String fbdtype = realAssType.getString("valuetype");
                if ("1".equals(fbdtype)) {
                    assTypeNameMap.put(realAssType.getString("valuesource.number"), realAssType.getString("valuesource.name"));
                    assTypeNumberMap.put(realAssType.getString("valuesource.number"), realAssType.getString("number"));
                } else if ("2".equals(fbdtype)) {
                    assTypeNameMap.put(realAssType.getString("assistanttype.id"), realAssType.getString("assistanttype.name"));
                    assTypeNumberMap.put("[2]" + realAssType.getString("assistanttype.id"), realAssType.getString("number"));
                }

            }

            //字段和维度属性映射
            DynamicObjectCollection fieldMapEntries = data.getDynamicObjectCollection("fieldmapentry");
            // TreeMap keeps the mapped dimensions sorted by entity id, so the key string, import
            // string and message always list dimensions in that order, whatever the entry order.
            Map<String, String> fieldMap = new TreeMap<String, String>();

            for (DynamicObject fieldMapEntry : fieldMapEntries) {
                // If two mapping rows share an entity id, the later field key replaces the earlier
                // one.
                fieldMap.put(fieldMapEntry.getString("entityid"), fieldMapEntry.getString("fieldkey"));
            }

            for (DynamicObject entry : entries) {

                DynamicObject realcard = entry.getDynamicObject("realcard");

                // Rows without a card are skipped silently; if every row is skipped, the empty-map
                // check below rejects the operation.
                if (realcard == null) {
                    continue;
                }
                Long realcardid = realcard.getLong("id");

                DynamicObject depreSplitSetUp = null;

                // 复制一单多行
                if (depreSplitSetUps.containsKey(realcardid)) {
                    // A second row for the same card, in this or a later document, adds another
                    // allocation line to the existing setup.
                    depreSplitSetUp = depreSplitSetUps.get(realcardid);
                } else {
                    depreSplitSetUp = FaOpUtils.getDyn(orm, "fa_depresplitsetup", 1);

                    depreSplitSetUp.set("createorg", data.get("org"));
                    depreSplitSetUp.set("realcard", realcard);
                    depreSplitSetUp.set("org", data.get("org"));
                    depreSplitSetUp.set("depreuse", data.get("depreuse"));
                    depreSplitSetUp.set("beginperiod", data.getDynamicObject("beginperiod"));
                    depreSplitSetUp.set("status", "A");
                    depreSplitSetUp.set("ctrlstrategy", "7");
                    // Number and name come from the card, so each setup is identified by the card
                    // it belongs to.
                    depreSplitSetUp.set("number", realcard.getString("number"));
                    depreSplitSetUp.set("name", realcard.getString("assetname"));
                    depreSplitSetUp.set("enable", "1");
                    depreSplitSetUp.set("creator", ContextUtil.getUserId());
                    depreSplitSetUp.set("endperiod", 99999999999L);

                    //维度数据
                    DynamicObjectCollection asstypesEntries = depreSplitSetUp.getDynamicObjectCollection("asstypes");
                    // The dimension types are copied only when the setup is first created, so a
                    // later document for the same card adds no types.
                    for (DynamicObject asstype : asstypes) {

                        DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");

                        DynamicObject assTypeEntry = FaOpUtils.getDyn(orm, asstypesEntries.getDynamicObjectType(), 2);

                        // Both the id and the object are set on the new dimension-type row.
                        assTypeEntry.set("fbasedataid_id", realAssType.getPkValue());
                        assTypeEntry.set("fbasedataid", realAssType);

                        asstypesEntries.add(assTypeEntry);
                    }

                    depreSplitSetUps.put(realcardid, depreSplitSetUp);
                }

                String msg = "";

                //输出组合信息到描述中
                if (depreSplitSetUp.getString("msg") != null) {
                    // The message accumulates across every row of the card, joined by "; ", for
                    // example "Dept A 60% ...; Dept B 40% ...".
                    msg = depreSplitSetUp.getString("msg");
                    if (msg.length() > 0) {
                        msg += "; ";
                    }
                }

                DynamicObjectCollection assEntries = depreSplitSetUp.getDynamicObjectCollection("assentry");

                DynamicObject assEntry = FaOpUtils.getDyn(orm, assEntries.getDynamicObjectType(), 2);

                assEntry.set("percent", entry.get("percent"));
                // Sequence is 1-based and taken before the row is added, which works because the
                // row is added a few lines later, before the next row is processed.
                assEntry.set("seq", assEntries.size() + 1);

                DynamicObject orgDuty = entry.getDynamicObject("orgduty");

                // Every row with a card must name an org duty; otherwise the exception below names
                // the card number and the whole operation stops.
                if (orgDuty != null) {

                    assEntry.set("orgduty", orgDuty.getLong("id"));
                    msg += orgDuty.getString("name");

                    //先添加进原表
                    assEntries.add(assEntry);

                    DynamicObjectCollection asssubentries = assEntry.getDynamicObjectCollection("asssubentry");

                    // Appends the percent, so a message part reads like "Sales 60%
                    // TypeA-Value1/TypeB-Value2".
                    msg += " " + entry.get("percent") + "% ";

                    int i = 0;

                    String assInfo = "";
                    String assTypeNumber = "";

                    StringBuilder sbAssInfoImport = new StringBuilder(5);

                    for (Map.Entry<String, String> ety : fieldMap.entrySet()) {

                        // Reads the row field mapped to this entity id; an empty field produces no
                        // sub-entry, which the size check later reports as a missing dimension
                        // value.
                        DynamicObject basedata = (DynamicObject) entry.get(ety.getValue());

                        if (basedata != null) {

                            DynamicObjectType dynamicObjectType = basedata.getDynamicObjectType();
                            String nameProp = "name";
                            String numberProp = "number";

                            // The name and number property names come from the base data type when
                            // it declares them; otherwise they fall back to "name" and "number".
                            if (dynamicObjectType instanceof BasedataEntityType) {
                                BasedataEntityType entityType = (BasedataEntityType) dynamicObjectType;
                                nameProp = entityType.getNameProperty();
                                numberProp = entityType.getNumberProperty();
                            }

                            DynamicObject asssubEntry = FaOpUtils.getDyn(orm, asssubentries.getDynamicObjectType(), 2);

                            asssubEntry.set("asstype", ety.getKey());
                            asssubEntry.set("assid", basedata.getLong("id"));
                            // Sequence is computed before the sub-entry is added, so the values
                            // run 1, 2, 3 within each allocation row.
                            asssubEntry.set("seq", asssubentries.size() + 1);

                            if (assInfo.length() > 0) {
                                assInfo += ";";
                                sbAssInfoImport.append(",");
                            }

                            // Key string format is "entityId|id" joined by ";", for example
                            // "k1|101;k2|202"; it is later combined with the org duty to detect
                            // duplicates.
                            assInfo += ety.getKey() + '|' + basedata.getLong("id");

                            assTypeNumber = assTypeNumberMap.get(ety.getKey());

                            // A miss on the plain key means a value type 2 dimension, whose number
                            // is stored under the "[2]" key, so the import piece becomes "[2]"
                            // plus that number, then ":" and the value number.
                            if (StringUtils.isEmpty(assTypeNumber)) {
                                sbAssInfoImport.append("[2]");
                                sbAssInfoImport.append(assTypeNumberMap.get("[2]" + ety.getKey()));
                                sbAssInfoImport.append(":");
                                sbAssInfoImport.append(basedata.getString(numberProp));

                            } else {
                                sbAssInfoImport.append(assTypeNumber);
                                sbAssInfoImport.append(":");
                                sbAssInfoImport.append(basedata.getString(numberProp));
                            }

                            // The counter only rises for non-empty dimensions, so "/" appears only
                            // between printed dimensions.
                            if (i != 0) {
                                msg += "/";
                            }
                            msg += assTypeNameMap.get(ety.getKey()) + "-";
                            msg += basedata.getString(nameProp);

                            asssubentries.add(asssubEntry);

                            i++;
                        }
                    }

                    assEntry.set("assinfo", assInfo);
                    assEntry.set("assinfoimport", sbAssInfoImport.toString());
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("请输入卡片%s的部门属性设置", "DepreSplitSetUpAddNewSaveOp_0", "fi-fa-opplugin", new Object[0]), realcard.getString("number")));
                }

                // Long messages are cut to the first 496 characters plus "...", for example 600
                // characters become 499.
                if (msg.length() > 500) {
                    msg = msg.substring(0, 496) + "...";
                }
                depreSplitSetUp.set("msg", msg);
            }

        }

        //判断数据是否已经存在
        DynamicObject[] dupData = BusinessDataServiceHelper.load("fa_depresplitsetup", "id,realcard.id,realcard.billno", new QFilter[]{
                new QFilter("depreuse", "=", depreUseid),
                new QFilter("beginperiod", "=", periodid),
                new QFilter("realcard", "in", depreSplitSetUps.keySet())
        });
        // Any setup already stored for the same depreciation use, begin period and one of the
        // collected cards stops the operation; only the first match's card bill number is
        // reported.
        if (dupData != null && dupData.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("卡片%s已存在当期分摊配置", "DepreSplitSetUpAddNewSaveOp_2", "fi-fa-opplugin", new Object[0]), dupData[0].getDynamicObject("realcard").getString("billno")));
        }

        // The map is empty when no row in any document had a card.
        if (depreSplitSetUps.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请录入折旧分摊详情卡片信息。", "DepreSplitSetUpAddNewSaveOp_4", "fi-fa-opplugin", new Object[0]));
        }

        // Target total for each card's allocation percentages.
        BigDecimal hundred = new BigDecimal("100");
        //各种验证
        for (DynamicObject setup : depreSplitSetUps.values()) {

            //辅助维度类型
            DynamicObjectCollection asstypesEntries = setup.getDynamicObjectCollection("asstypes");

            DynamicObjectCollection assEntries = setup.getDynamicObjectCollection("assentry");

            BigDecimal total = BigDecimal.ZERO;
            Set<String> assTotalKeySet = new HashSet<>();
            for (DynamicObject assentry : assEntries) {
                total = total.add(assentry.getBigDecimal("percent"));

                //验证维度数据和维度类型是否一致且不为空
                DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");

                // Key combines the org duty id with the dimension key string, for example
                // "orgduty|5;k1|101", so two rows conflict only if both the org duty and every
                // dimension value match.
                String totalKey = "orgduty" + "|" + assentry.get("orgduty") + ";" + assentry.getString("assinfo");
                //验证每一条，维度数是否一致
                if(assSubEntries.size() < asstypesEntries.size()){
                    // A row has fewer sub-entries than the setup has dimension types when some
                    // mapped field was empty.
                    throw new KDBizException(ResManager.loadKDString("卡片分摊维度值不允许为空。", "DepreSplitSetUpAddNewSaveOp_3", "fi-fa-opplugin", new Object[0]));
                }
                //每维度值不允许为空, 若是部门，则跳过
                for (DynamicObject subEntry : assSubEntries) {
                    // Org duty dimensions are exempt from the non-zero id check; every other
                    // dimension needs a non-zero assid.
                    if (!"bos_org_duty".equalsIgnoreCase(subEntry.getString("asstype"))) {
                        if(subEntry.getLong("assid") == 0){
                            throw new KDBizException(ResManager.loadKDString("卡片分摊维度值不允许为空。", "DepreSplitSetUpAddNewSaveOp_3", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
                //验证是否重复
                if(assTotalKeySet.contains(totalKey)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("卡片%s的多个分摊比例的“分摊维度组合”重复", "DepreSplitSetUpAddNewSaveOp_6", "fi-fa-opplugin", new Object[0]),
                            setup.getDynamicObject("realcard").getString("number")));
                }
                assTotalKeySet.add(totalKey);

            }

            // compareTo ignores scale, so 60 + 40.00 = 100.00 passes, while three rows of 33.33
            // give 99.99 and fail.
            if (total.compareTo(hundred) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片%s分摊比例之和不等于100%%", "DepreSplitSetUpAddNewSaveOp_7", "fi-fa-opplugin", new Object[0]),
                        setup.getDynamicObject("realcard").getString("number")));
            }

        }

        // 批量保存
        OperationResult result = SaveServiceHelper.saveOperate("fa_depresplitsetup", depreSplitSetUps.values().toArray(new DynamicObject[0]), OperateOption.create());

        // Passes the save result to the common handler; the message is logged only after that call
        // returns.
        FaCommonUtils.handleOperationResult(result);

        log.info(result.getMessage());
    }

}

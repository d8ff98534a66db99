/*
 * Save operation for real asset cards, built on FaAbstractRealCardOp. It adds the card save
 * validator after the parent's validators, and lets the parent fill base info for new cards inside
 * the transaction. Before that transaction, it adjusts each card. Cards whose source entity is the
 * lease contract initialisation are collected, other initial cards get the INITIAL source flag,
 * and initial merged cards are set to READY. The collected cards are then linked to their lease
 * contracts by writing link and bill-tracker rows directly with SQL.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * 卡片保存插件
 */
public class FaRealCardSaveOp extends FaAbstractRealCardOp {

    private static final Log log = LogFactory.getLog(FaRealCardSaveOp.class);

    /**
     * 新增保存校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //FaRealCardSaveValidator卡片保存校验器
        e.addValidator(new FaRealCardSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.setBaseInfoForAddNew(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();
        // The two branches are exclusive, so a card sourced from lease initialisation does not get
        // the INITIAL source flag even when it is an initial card.
        Set<DynamicObject> srcEntityName4InitLease = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dataEntity : dynamicObjects) {
            Object srcBillEntityName = dataEntity.get("srcbillentityname");
            //租赁合同维护回写
            if ("fa_lease_contract_init".equals(srcBillEntityName)){
                srcEntityName4InitLease.add(dataEntity);
            } else if (dataEntity.getBoolean("initialcard")){
                // 初始化卡片设置为初始化卡片的来源标识
                dataEntity.set("sourceflag", SourceFlagEnum.INITIAL); }

            // 初始化卡片设置为正常状态
            if (dataEntity.getBoolean("initialcard") && dataEntity.getBoolean("mergedcard")){
                dataEntity.set("bizstatus", BizStatusEnum.READY);
            }
        }
        //维护租赁合同方式创建的卡片的botp关联关系
        if (!srcEntityName4InitLease.isEmpty()){
            addLeaseContractLinkRealCard(srcEntityName4InitLease, "fa_card_real");
        }

    }

    /**
     * For each given card, writes a link row from its srcbillid lease contract into
     * t_fa_card_real_lk and a matching bill-tracker row. Cards already linked to that same lease
     * are skipped. entryName is the card entity whose table id becomes the tracker's target table.
     * Any failure in the queries or inserts is logged and rethrown as a KDBizException with a
     * generic message.
     */
    public static void addLeaseContractLinkRealCard(Set<DynamicObject> realCard, String entryName) {
        // Collectors.toMap throws IllegalStateException if two cards share an id. This runs before
        // the try, so that error is not wrapped.
        Map<Long, Long> cardId2LeaseId = realCard.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("srcbillid")));
        ConvertDataService reader = new ConvertDataService();
        TableDefine leaseTableDefine = reader.loadTableDefine("fa_lease_contract", "fa_lease_contract");
        TableDefine realCardTableDefine = reader.loadTableDefine(entryName, entryName);
        Long leaseTableId = leaseTableDefine.getTableId();
        Long realCardTableId = realCardTableDefine.getTableId();
        try {
            SqlBuilder sqlLk = new SqlBuilder();
            sqlLk.append("select fid, fsbillid from t_fa_card_real_lk ");
            sqlLk.append("where fstableid = ?", leaseTableId);
            // Reads only existing links whose source table is the lease contract table, limited to
            // the given card ids. If a card has several such rows, the last one read wins in the
            // map.
            sqlLk.appendIn( " and fid ", cardId2LeaseId.keySet().toArray());
            Map<Long, Long> cardId2LeaseId4DB = new HashMap<>(cardId2LeaseId.size());
            try (DataSet dataSet = DB.queryDataSet("addLeaseContractLinkRealCard_query", DBRoute.of("fa"), sqlLk)) {
                while (dataSet.hasNext()){
                    Row next = dataSet.next();
                    cardId2LeaseId4DB.put(next.getLong("fid"), next.getLong("fsbillid"));
                }
            }

            Map<Long, Long> addLinkData = new HashMap<>(cardId2LeaseId.size());
            for (Map.Entry<Long, Long> entry : cardId2LeaseId.entrySet()) {
                Long realCardId = entry.getKey();
                long leaseId = entry.getValue();
                // Example: with input {1→10, 2→20} and stored links {1→10, 2→30}, card 1 is
                // skipped and card 2 gets a new row to 20. The stored row to 30 is left as it is.
                if (cardId2LeaseId4DB.containsKey(realCardId) && leaseId == cardId2LeaseId4DB.get(realCardId)){
                    continue;
                }
                addLinkData.put(realCardId, leaseId);
            }
            if (!addLinkData.isEmpty()){
                String lkSql = "insert into t_fa_card_real_lk(fpkid, fid, fseq, fsbillid, fstableid, fsid, fassetqty_old, fassetqty) values (?, ?, ?, ?, ?, ?, ?, ?)";
                String trackSql = "insert into t_botp_billtracker(fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) values (?, ?, ?, ?, ?, ?)";
                // Ids are generated in bulk for both tables, sized to the number of new links. The
                // shared index i picks the matching id from each array for the same card.
                long[] lkIds = DB.genLongIds("t_fa_card_real_lk", addLinkData.size());
                long[] trackIds = DB.genLongIds("t_botp_billtracker", addLinkData.size());
                List<Object[]> lkParamList = new ArrayList<>(addLinkData.size());
                List<Object[]> trackParamList = new ArrayList<>(addLinkData.size());
                int i = 0;
                //key=实物卡片id,value=租赁合同id
                for (Map.Entry<Long, Long> entry : addLinkData.entrySet()) {
                    Object[] lkParam = new Object[8];
                    Long realCardId = entry.getKey();
                    Long leaseId = entry.getValue();
                    lkParam[0] = lkIds[i];
                    lkParam[1] = realCardId;
                    // Fixed values are used: sequence 1, a source entry id equal to the lease id,
                    // and 0 in both quantity columns.
                    lkParam[2] = 1;
                    lkParam[3] = leaseId;
                    lkParam[4] = leaseTableId;
                    lkParam[5] = leaseId;
                    lkParam[6] = 0;
                    lkParam[7] = 0;
                    lkParamList.add(lkParam);

                    Object[] trackParam = new Object[6];
                    trackParam[0] = trackIds[i];
                    trackParam[1] = leaseTableId;
                    trackParam[2] = leaseId;
                    trackParam[3] = realCardTableId;
                    trackParam[4] = realCardId;
                    trackParam[5] = new Date();
                    trackParamList.add(trackParam);
                    i = i + 1;
                }
                DB.executeBatch(DBRoute.of("fa"), lkSql, lkParamList);
                // The tracker rows go through the basedata route, while the link rows go through
                // the fa route.
                DB.executeBatch(DBRoute.basedata, trackSql, trackParamList);
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系系统管理员", "FaIntialRealCardOperationPlugin_2", "fi-fa-opplugin"));
        }
    }
}

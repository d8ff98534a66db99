/*
 * Collects asset cards to change and turns them into one change bill for the organisation, date,
 * user, department and storage place held in its fields. Callers fill the header through the
 * setters and the three card lists through addRealEntry, addFinEntry and addEntry, then call
 * toChangeBill. toChangeBill moves the date into the main book's range and checks the cards in the
 * field-change list. It then fills the header and writes real-card rows, fin-card subrows under
 * them and field-change rows, and numbers the bill last. Any failed check throws KDBizException
 * with a localised message, and no bill is returned.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.factory.FaChangeBillDaoFactory;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpQueryUtils;

public class AssetChangeDTO {

    private String srcNumber;
    private String alias;

    private String reason;
    private String remark;
    private String sourcetype;
    private DynamicObject org;
    private DynamicObject receiver;
    private DynamicObject dept;
    private DynamicObject storeplace;
    private Long sourceId;
    private DynamicObject creator;
    private DynamicObject auditor;
    private String fromsource;

    public String getSrcNumber() {
        return srcNumber;
    }

    public String getAlias() {
        return alias;
    }

    public String getReason() {
        return reason;
    }

    public String getRemark() {
        return remark;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public DynamicObject getReceiver() {
        return receiver;
    }

    public DynamicObject getDept() {
        return dept;
    }

    public void setSrcNumber(String srcNumber) {
        this.srcNumber = srcNumber;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public void setReceiver(DynamicObject receiver) {
        this.receiver = receiver;
    }

    public void setDept(DynamicObject dept) {
        this.dept = dept;
    }

    public DynamicObject getStoreplace() {
        return storeplace;
    }

    public void setStoreplace(DynamicObject storeplace) {
        this.storeplace = storeplace;
    }

    public DynamicObject getCreator() {
        return creator;
    }

    public void setCreator(DynamicObject creator) {
        this.creator = creator;
    }

    public DynamicObject getAuditor() {
        return auditor;
    }

    public void setAuditor(DynamicObject auditor) {
        this.auditor = auditor;
    }

    public String getFromsource() {
        return fromsource;
    }

    public void setFromsource(String fromsource) {
        this.fromsource = fromsource;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Each list feeds one part of the bill: realEntries gives one realentry row per element,
     * finEntries gives finentry subrows, and entries gives the fieldentry rows and is the only
     * list checkCard inspects.
     */
    private List<ChangeEntryDTO> realEntries = new ArrayList<>();
    private List<ChangeEntryDTO> finEntries = new ArrayList<>();
    private List<ChangeEntryDTO> entries = new ArrayList<>();

    /**
     * Returns a new, unsaved bill object built from this object's fields. The date argument is
     * only a request and may be moved to the book's begin date by setDateDifPeriod. The header is
     * filled before the entries. realentry must be inserted before finentry, because the fin-card
     * subrows are hung under real-card rows that already exist.
     */
    public DynamicObject toChangeBill(Date date) {
        Date bizDate = setDateDifPeriod(org,date);
        checkCard(bizDate);
        DynamicObject changeBill = FaChangeBillDaoFactory.getInstance().getEmptyDynamicObject();
        changeBill.set("org", org);
        changeBill.set("changedate", bizDate);
        changeBill.set("appliantid", receiver);
        changeBill.set("auditor", receiver);

        if ( remark != null) {
            changeBill.set("remark", remark);
        }
        // The change type is a fixed id value written as a string.
        changeBill.set("changetype", "733953285719123968");
        changeBill.set("billstatus", BillStatus.C);
        changeBill.set("sourcetype", sourcetype);
        changeBill.set("voucherflag", "A");
        changeBill.set("sourceid", this.sourceId);

        changeBill.set("creator", creator);
        changeBill.set("createtime", new Date());
        // This write replaces the receiver stored under auditor a few lines up, so the bill
        // carries this object's auditor field.
        changeBill.set("auditor", auditor);
        changeBill.set("auditdate", new Date());

        insertEntry(changeBill, "realentry");
        insertEntry(changeBill, "finentry");
        insertEntry(changeBill, "fieldentry");
        // Numbering runs last, so the bill handed to the coding rule already holds its header and
        // entries.
        changeBill.set("billno", genNumber(changeBill));
        return changeBill;
    }

    /**
     * Checks only the cards in entries. Every element needs a real card, and there must be at
     * least one. At least one fin card must be found for those real cards, and FutureBizChecker
     * must report nothing for the org and business date. Duplicate real cards collapse in the set,
     * so two field-change rows on one card are checked once.
     */
    private void checkCard(Date bizDate) {
        // 是否存在卡片
        Set<Object> realCardSet = new HashSet<>(entries.size());
        for (ChangeEntryDTO entry : entries) {
            if (entry.realCard == null) {
                throw new KDBizException(
                    ResManager.loadKDString("生成变更单时发生错误：变更分录没有实物卡片信息，请联系管理员处理。", "AssetChangeDTO_7", "fi-fa-opplugin", new Object[0]));
            }

            realCardSet.add(entry.realCard.getPkValue());
        }
        if (realCardSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("生成变更单时发生错误：没有变更分录，请联系管理员处理。", "AssetChangeDTO_8", "fi-fa-opplugin", new Object[0]));
        }
        List<DynamicObject> finCards = FaOpQueryUtils.queryFinCardList(realCardSet, null);
        // An empty query result is reported with the future-period card message below.
        if (finCards.size() == 0 ) {
            throw new KDBizException(
                    ResManager.loadKDString("生成变更单时发生错误：存在未来期间卡片，不允许操作。", "AssetChangeDTO_1", "fi-fa-opplugin", new Object[0]));
        }

        // 是否存在后续单据
        DynamicObject org = getOrg();
        // A present result is text describing the later business, and it is put into the error
        // message.
        Optional<String> checkResult = new FutureBizChecker(null, org.getLong("id"), realCardSet, bizDate).check();
        if (checkResult.isPresent()) {
            throw new KDBizException(String.format(ResManager.loadKDString("生成变更单时发生错误：卡片存在后续业务引用，不允许操作：%s", "AssetChangeDTO_2", "fi-fa-opplugin", new Object[0]), checkResult.get()));
        }
    }

    /**
     * For finentry there is no top-level collection: each existing realentry row gets the fin-card
     * subrows whose real card matches its own, so calling this before realentry is filled adds
     * nothing. Other names fill the bill collection of that name directly.
     */
    private void insertEntry(DynamicObject changeBill, String entryName) {
        if ("finentry".equals(entryName)) {
            DynamicObjectCollection billRealEntries = changeBill.getDynamicObjectCollection("realentry");
            billRealEntries.stream().forEach(realEntry -> {
                DynamicObjectCollection billFinEntries = realEntry.getDynamicObjectCollection("finentry");
                DynamicObject realCard = realEntry.getDynamicObject("realcard");
                DynamicObjectType finEntryType = billFinEntries.getDynamicObjectType();
                billFinEntries.addAll(genChangeEntries(finEntryType, realCard, "finentry"));
            });
        } else {
            DynamicObjectCollection billEntries = changeBill.getDynamicObjectCollection(entryName);
            DynamicObjectType entryType = billEntries.getDynamicObjectType();
            billEntries.addAll(genChangeEntries(entryType,null,entryName));
        }
    }

    /**
     * 自动生成单据编码
     *
     * @param changeBill
     */
    private String genNumber(DynamicObject changeBill){
        // The default number is the text built from alias and srcNumber, and it is kept when the
        // org has no coding rule. With a rule, numbers are drawn until one is not yet used by a
        // stored change bill.
        CodeRuleService instance = CodeRuleService.getInstance(changeBill, org.getPkValue().toString());
        String number = String.format(ResManager.loadKDString("来自%1$s【%2$s】", "AssetChangeDTO_0", "fi-fa-opplugin", new Object[0]), alias, srcNumber);
        if(instance.isExistRule()){
            do{
                number = instance.getNumber();
            }while(validateDuplicate(number));
        }
        return number;
    }

    /**
     * 判断否已存在相同单据编号
     * @param number
     * @return
     */
    private boolean validateDuplicate(String number){
        return FaChangeBillDaoFactory.getInstance().isExist(new QFilter("billno","=",number));
    }

    /**
     * Maps one entry name to the rows built from its list. realCard is used only for finentry,
     * where only the fin entries whose real card has the same primary key are kept. For example,
     * with fin entries (R1,F1), (R2,F2) and (R1,F3), the R1 row gets subrows for F1 and F3. An
     * unknown name returns null.
     */
    private List<DynamicObject> genChangeEntries(DynamicObjectType entryType, DynamicObject realCard, String entryName) {
        switch (entryName) {
            case "realentry":
                List<DynamicObject> realEntrys = new LinkedList<>();
                realEntries.stream().forEach(changeEntryDTO -> {
                    realEntrys.addAll(cardToRealEntry(changeEntryDTO, entryType));
                });
                return realEntrys;
            case "finentry":
                List<DynamicObject> finEntrys = new LinkedList<>();
                finEntries.stream().forEach(changeEntryDTO -> {
                    if (changeEntryDTO.realCard != null
                            && realCard.getPkValue().equals(changeEntryDTO.realCard.getPkValue())) {
                        finEntrys.addAll(cardToFinEntry(changeEntryDTO, entryType));
                    }
                });
                return finEntrys;
            case "fieldentry":
                List<DynamicObject> changeEntrys = new LinkedList<>();
                entries.stream().forEach(changeEntryDTO -> {
                    changeEntrys.addAll(cardToChangeEntry(changeEntryDTO, entryType));
                });
                return changeEntrys;
            default:
                return null;
        }
    }

    /**
     * Builds the field-change rows for one card: always one for use department and one for use
     * person, plus one for storage place only when storeplace is set, so each card yields two or
     * three rows. All rows share a reason made from alias and srcNumber.
     */
    private List<DynamicObject> cardToChangeEntry(ChangeEntryDTO changeEntryDTO, DynamicObjectType entryType) {
        List<DynamicObject> changeEntrys = new LinkedList<>();
        DynamicObject realCard = changeEntryDTO.realCard;
        DynamicObject finCard = changeEntryDTO.finCard;
        String changeReason = String.format(ResManager.loadKDString("来自%1$s【%2$s】", "AssetChangeDTO_0", "fi-fa-opplugin", new Object[0]), alias, srcNumber);
        changeEntrys.add(buildEntry("headusedept", entryType, realCard, finCard, changeReason));
        changeEntrys.add(buildEntry("headuseperson", entryType, realCard, finCard, changeReason));
        if(null!=storeplace){
            changeEntrys.add(buildEntry("storeplace", entryType, realCard, finCard, changeReason));
        }
        return changeEntrys;
    }

    /**
     * Builds one field-change row for the card property called name. The before value is the
     * card's current value of that property, and the after value is the matching field of this
     * object. Values are stored as primary keys, or as an empty string when the object is null. A
     * name outside the three cases always gets an empty after value. Currency and depreciation-use
     * data are copied only when a fin card is given.
     */
    private DynamicObject buildEntry(String name, DynamicObjectType entryType, DynamicObject realCard, DynamicObject finCard, String reason) {
        String field = Fa.dot("fa_card_real", name);
        DynamicObject changeEntry = new DynamicObject(entryType);

        DynamicObject beforeValue = realCard.getDynamicObject(name);
        DynamicObject afterValue = null;
        switch (name) {
            case "headusedept":
                afterValue = dept;
                break;
            case "headuseperson":
                afterValue = receiver;
                break;
            case "storeplace":
                afterValue = storeplace;
                break;
            default:
                break;
        }

        changeEntry.set("realcard1", realCard);
        changeEntry.set("field", field);
        changeEntry.set("beforevalue", beforeValue == null
                ?  "" : beforeValue.getPkValue());
        changeEntry.set("aftervalue", afterValue == null
                ?  "" : afterValue.getPkValue());
        changeEntry.set("reason", reason);
        if (finCard != null) {
            changeEntry.set("fincard1", finCard);
            changeEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
            changeEntry.set("currency1", finCard.getDynamicObject("currency"));
            changeEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
        }
        return changeEntry;
    }

    private List<DynamicObject> cardToRealEntry(ChangeEntryDTO changeEntryDTO, DynamicObjectType entryType) {
        List<DynamicObject> changeEntrys = new LinkedList<>();
        DynamicObject changeEntry = new DynamicObject(entryType);
        DynamicObject realCard = changeEntryDTO.realCard;
        changeEntry.set("realcard", realCard);
        changeEntrys.add(changeEntry);
        return changeEntrys;
    }

    /**
     * finCard and its depreuse and currency are read without null checks, so addFinEntry must be
     * given a fin card that has both set.
     */
    private List<DynamicObject> cardToFinEntry(ChangeEntryDTO changeEntryDTO, DynamicObjectType entryType) {
        List<DynamicObject> changeEntrys = new LinkedList<>();
        DynamicObject changeEntry = new DynamicObject(entryType);
        DynamicObject finCard = changeEntryDTO.finCard;
        changeEntry.set("fincard", finCard);
        changeEntry.set("depreuse", finCard.getDynamicObject("depreuse").getPkValue());
        changeEntry.set("currency", finCard.getDynamicObject("currency").getPkValue());
        changeEntrys.add(changeEntry);
        return changeEntrys;
    }

    /**
     * Pairs a real card with an optional fin card; elements added through addRealEntry carry a
     * null fin card.
     */
    private static class ChangeEntryDTO {

        private DynamicObject realCard;
        private DynamicObject finCard;

        public ChangeEntryDTO(DynamicObject realCard, DynamicObject finCard) {
            this.realCard = realCard;
            this.finCard = finCard;
        }
    }

    public void addRealEntry(DynamicObject realCard) {
        realEntries.add(new ChangeEntryDTO(realCard, null));
    }

    public void addFinEntry(DynamicObject realCard, DynamicObject finCard) {
        finEntries.add(new ChangeEntryDTO(realCard, finCard));
    }

    public void addEntry(DynamicObject realCard, DynamicObject finCard) {
        entries.add(new ChangeEntryDTO(realCard, finCard));
    }

    /**
     * Clamps the requested date to the org's main asset book. A date before the begin date becomes
     * the begin date, a date between the bounds or equal to either one is returned as is, and a
     * date after the end date throws. For example, with a book from day 10 to day 40, day 5
     * becomes day 10, day 20 stays day 20 and day 41 throws. A null org returns the current time,
     * and a missing book or missing bound throws.
     */
    private static Date setDateDifPeriod(DynamicObject org, Date date){
        Date now = new Date();
        if(org == null){
            return now;
        }
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
        if(mainBook != null){
            Date begindate = (Date) mainBook.get("begindate");
            Date enddate = (Date) mainBook.get("enddate");
            if (begindate == null) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("请设置账簿的开始期间", "AssetChangeDTO_5", "fi-fa-opplugin", new Object[0])));
            }
            if (enddate == null) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("请设置账簿的结束期间", "AssetChangeDTO_6", "fi-fa-opplugin", new Object[0])));
            }
            // Dates equal to a bound fail both strict tests and fall through to the final branch,
            // which returns them unchanged.
            if(date.after(begindate) && date.before(enddate)){
                return date;
            }else if(date.before(begindate)){
                return begindate;
            }else if(date.after(enddate)){
                throw new KDBizException(String.format(
                        ResManager.loadKDString("业务日期大于账簿结束期间,不允许操作", "AssetChangeDTO_3", "fi-fa-opplugin", new Object[0])));
            }else {
                return date;
            }
        }else{
            throw new KDBizException(String.format(
                ResManager.loadKDString("%s未设置主账簿。", "AssetChangeDTO_4", "fi-fa-opplugin", new Object[0]), org.getString("name")));
        }
    }
}

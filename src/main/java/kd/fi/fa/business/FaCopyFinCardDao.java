package kd.fi.fa.business;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaCommonUtils;

/**
 * Copies of financial cards (fa_card_fin).
 */
public class FaCopyFinCardDao {

    /** Clones financial cards and saves them, directly or through the save operation. */
    public static class FaCopyFinCardService {
        private final boolean onlyDbProperty;
        private final boolean clearPrimaryKey;

        public FaCopyFinCardService(boolean onlyDbProperty, boolean clearPrimaryKey) {
            this.onlyDbProperty = onlyDbProperty;
            this.clearPrimaryKey = clearPrimaryKey;
        }

        /** A copy of the card, its entries included. */
        public DynamicObject clone(DynamicObject finCard) {
            return (DynamicObject) new CloneUtils(onlyDbProperty, clearPrimaryKey).clone(finCard);
        }

        /** Saves the cards as they are. */
        public void saveService(DynamicObject[] finCards) {
            SaveServiceHelper.save(finCards);
        }

        /** Saves the cards through the save operation of fa_card_fin; a failure stops the caller. */
        public void saveOperate(DynamicObject[] finCards, OperateOption option) {
            FaCommonUtils.handleOperationResult(OperationServiceHelper.executeOperate("save", "fa_card_fin", finCards, option));
        }

        /**
         * Saves the new financial cards of merged asset cards, whose depreciation split and
         * configuration come with the asset card rather than a save operation of their own.
         */
        public void updateDepreSplitAndConfig(DynamicObject[] finCards) {
            SaveServiceHelper.save(finCards);
        }
    }
}

/*
 * Runs the full save preparation on submit, then stores on each entry comparison field values
 * generated from its financial card.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

public class FaDevalueAssetSubmitPlugin extends FaDevalueAssetSavePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Does not call the parent, whose override adds this same validator, so the validator is
        // registered once.
        e.addValidator(new FaDevalueAssetValidator());
    }
    
    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		//提交时根据财务卡片生成分录的比较字段值
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject devalueAsset : bills) {
            for (DynamicObject dy : devalueAsset.getDynamicObjectCollection("changebillentry")) {
            	DynamicObject finCard = dy.getDynamicObject("fincard");
            	dy.set("compfieldsv", CompFieldsValuesUtils.genCompfieldsvStyleS1(finCard));
            	
            }
		}
		
	}

}

/*
 * Stops a bill parameter record from being saved when another fa_billparam record already has the
 * same bill entity and parameter. For each of organisation, asset book and depreciation use that
 * this record sets, the other record must also have the same value. Each record becomes a list of
 * query filters, which is checked with a single existence query.
 */
package kd.fi.fa.opplugin.param;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaBillParamSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject dataObj = dataEntity.getDataEntity();
                    Long billId = dataObj.getLong("id");
                    Long orgId = dataObj.getLong(Fa.dot("org", "id"));
                    Long assetBookId = dataObj.getLong(Fa.dot("assetbook", "id"));
                    Long depreUseId = dataObj.getLong(Fa.dot("depreuse", "id"));
                    String entityNumber = dataObj.getString(Fa.dot("entity", "number"));
                    String param = dataObj.getString("param");
                    // Entity and param are always matched, while org, book and depreciation use
                    // are each added only when non-zero, so a zero field matches any value. For
                    // example, org 100, book 0 and use 5 give filters on entity, param, org=100
                    // and use=5, so an existing record with any book counts as a duplicate.
                    List<QFilter> filterList = new ArrayList<>(6);
                    filterList.add(new QFilter("entity","=",entityNumber));
                    filterList.add(new QFilter("param","=",param));
                    if (orgId != null && orgId != 0l) {
                        filterList.add(new QFilter("org","=",orgId));
                    }

                    if (assetBookId != null && assetBookId != 0l) {
                        filterList.add(new QFilter("assetbook","=",assetBookId));
                    }

                    if (depreUseId != null && depreUseId != 0l) {
                        filterList.add(new QFilter("depreuse","=",depreUseId));
                    }
                    //修改情况
                    if(billId != null){
                        // Leaves out the record itself, so that saving an existing record again
                        // does not report it as its own duplicate.
                        filterList.add(new QFilter("id","!=",billId));
                    }

                    boolean isExist = QueryServiceHelper.exists("fa_billparam", filterList.toArray(new QFilter[1]));
                    if (isExist){
                        addErrorMessage(dataEntity, ResManager.loadKDString("已经存在相同的配置（组织+账簿+折旧用途+适用单据+参数），请修改参数或启用已有配置！", "FaBillParamSaveOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                }

            }
        });
    }
}

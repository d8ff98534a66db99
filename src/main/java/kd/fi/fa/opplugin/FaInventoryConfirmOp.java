/*
 * Confirms inventory processing by marking every inventory record referenced from the bills'
 * entries as counted with no difference. The validator rejects the request when any bill has no
 * entries. Inside the transaction, the referenced records are loaded, set to state A and method D,
 * given the current time and user, copied to book quantity, and written back with an update.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.inventory.InventoryBackLogEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 *
 * 盘点处理确认
 */
public class FaInventoryConfirmOp extends AbstractOperationServicePlugIn {
	//操作前校验
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// 盘点分录不能为空
				for (DynamicObject entity : e.getDataEntities()) {
					// An exception is thrown rather than a per-entity message, so one bill with no
					// entries aborts the whole batch. The entities come from the outer event
					// arguments.
					if (entity.getDynamicObjectCollection("entryentity").size() == 0) {
						throw new KDBizException(ResManager.loadKDString("没有符合条件的盘点资产。",
								"FaInventoryBackLogOp_0", "fi-fa-opplugin"));
					}
				}
			}
		});
	}

	/**
	 * Must list every field set in the transaction and also bookquantity, which is read; the
	 * records are loaded with only these fields before being updated.
	 */
	private static final String SELECT_FIELDS =  "id,"+ "inventoryquantity,"+ "inventorystate,"+ "inventorytime,"+
			 "inventoryuser,"+ "reason,"+ "difference,"+ "inventoryway,"+ "bookquantity";
	//操作时
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		List<Long> ids = new ArrayList<>(20);
		for (DynamicObject entity : e.getDataEntities()) {
			DynamicObjectCollection dynamicObjects = entity.getDynamicObjectCollection("entryentity");
			dynamicObjects.forEach(dynamicObject -> {
				// Each entry points to one inventory record. Duplicate ids are kept in the list
				// and have no effect on the in filter.
				Long id = dynamicObject.getLong(Fa.id("inventoryrecord"));
				ids.add(id);
			});
		}
		//盘点处理
		DynamicObject[] inventoryRecords = BusinessDataServiceHelper.load("fa_inventory_record", SELECT_FIELDS, new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject inventoryRecord : inventoryRecords) {
			inventoryRecord.set("reason",null); //原因描述
			// The counted quantity is copied from the book quantity, which is why the difference
			// is then set to 0.
			inventoryRecord.set("inventoryquantity",inventoryRecord.get("bookquantity")); // 盘点数量
			inventoryRecord.set("inventorystate",InventoryBackLogEnum.A); //盘点状态
			inventoryRecord.set("inventorytime",new Date()); // 盘点时间
			inventoryRecord.set("inventoryway",InventoryBackLogEnum.D); // 盘点方式
			// The counter is the user running the operation, and the count time is the moment the
			// transaction runs.
			inventoryRecord.set("inventoryuser", ContextUtil.getUserId()); //盘点人
			inventoryRecord.set("difference",0); //差异数量
		}
		// The update is skipped when no records were loaded.
		if (inventoryRecords.length > 0) {
			SaveServiceHelper.update(inventoryRecords);
		}
	}
}

/*
 * Subclass operations inherit onPreparePropertys, which keeps the superclass's field keys and adds
 * realcard, assetbook and finaccountdate, so those properties are loaded before any check reads
 * them.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 财务卡片操作基类：加载财务卡片的实物卡片、账簿和入账日期，供各操作校验使用。
 */
public abstract class FaAbstractFinCardOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("assetbook");
        e.getFieldKeys().add("finaccountdate");
    }
}

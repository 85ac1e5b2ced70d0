/*
 * Exposes the goods table as six service methods, each taking a ServiceSession and a JSON
 * parameter object and returning a ServiceResponse. The bean name "goods" plus a method name gives
 * the "bean.method" string that ProductReflect resolves. The constructor binds table "goods",
 * keyed by goods_id, to the template qualified "StorageOperation", and every method delegates to a
 * wrap* helper of CommonServiceImpl.
 */
package com.example;

import com.alibaba.fastjson.JSONObject;
import com.product.component.CommonServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The goods table, called as goods.query, goods.get, goods.list, goods.add, goods.update and
 * goods.delete.
 */
@Service("goods")
public class GoodsService extends CommonServiceImpl<Goods, GoodsService> {

    @Autowired
    public GoodsService(@Qualifier("StorageOperation") FMybatisTemplate mybatisTemplate) {
        super(mybatisTemplate, "goods", "goods_id");
    }

    public ServiceResponse query(ServiceSession session, JSONObject param) throws Exception {
        return wrapQuery(session, param);
    }

    public ServiceResponse get(ServiceSession session, JSONObject param) throws Exception {
        // query returns wrapQuery's own response, while get and list wrap a bean, or a bean list,
        // as success data themselves.
        return ServiceResponse.buildSuccess(wrapQueryBean(session, param));
    }

    public ServiceResponse list(ServiceSession session, JSONObject param) throws Exception {
        return ServiceResponse.buildSuccess(wrapQueryBeanList(session, param));
    }

    public ServiceResponse add(ServiceSession session, JSONObject param) throws Exception {
        // The field names given after the parameters go to wrapInsert as they stand.
        return wrapInsert(session, param, "code", "name");
    }

    public ServiceResponse update(ServiceSession session, JSONObject param) throws Exception {
        return wrapUpdate(session, param, "goods_id");
    }

    public ServiceResponse delete(ServiceSession session, JSONObject param) throws Exception {
        return wrapDelete(session, param, "goods_id");
    }
}

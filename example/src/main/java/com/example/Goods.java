/*
 * A plain bean for one goods row. Its field names keep the snake_case column names, and
 * GoodsExportController's column specs name these same fields: goods_id, code, name, price and
 * shop_id.
 */
package com.example;

import java.math.BigDecimal;

/**
 * A row of the goods table.
 */
public class Goods {

    /**
     * goods_id is a primitive long, so a row with no id holds 0 rather than null.
     */
    private long goods_id;
    private String code;
    private String name;
    /**
     * price is a BigDecimal, so decimal amounts stay exact.
     */
    private BigDecimal price;
    private String shop_id;

    public long getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(long goods_id) {
        this.goods_id = goods_id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getShop_id() {
        return shop_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }
}

package com.galteria.state;

/**
 * The product a unit is: its SKU and name pick the watch's theme.
 */
public class Product {

    private String mSku;
    private String mName;

    public String getSku() {
        return mSku;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Product{sku=" + mSku + ", name=" + mName + "}";
    }
}

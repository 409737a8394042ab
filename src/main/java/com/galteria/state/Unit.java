package com.galteria.state;

/**
 * A watch as the phone knows it: a unit data record, keyed by the unit's id.
 */
public class Unit {

    public static final String TYPE_NAME = "unit";

    private String mUnitId;
    private Product mProduct;

    public String getUnitId() {
        return mUnitId;
    }

    public Product getProduct() {
        return mProduct;
    }
}

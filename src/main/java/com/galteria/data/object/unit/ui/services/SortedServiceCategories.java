package com.galteria.data.object.unit.ui.services;

import java.util.List;

/**
 * The user's service categories in the order the phone sorted them, a user data record.
 */
public class SortedServiceCategories {

    public static final String TYPE_NAME = "sorted-service-categories";

    private List<ServiceCategory> mSortedCategories;

    public List<ServiceCategory> getSortedCategories() {
        return mSortedCategories;
    }
}

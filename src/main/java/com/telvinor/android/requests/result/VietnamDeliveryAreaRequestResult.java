/*
 * The list type and the area list are set independently; the list is stored by reference, so
 * getVietnamDeliveryAreaList returns exactly what the setter received, null included.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.VietnamDeliveryArea;

import java.util.ArrayList;

/**
 * Vietnam delivery areas (cities or districts, as the list type tells); null until set.
 */
public class VietnamDeliveryAreaRequestResult extends RequestResult {

    private String listType;
    private ArrayList<VietnamDeliveryArea> vietnamDeliveryAreaList;


    public void setListType(String listType) {
        this.listType = listType;
    }

    public ArrayList<VietnamDeliveryArea> getVietnamDeliveryAreaList() {
        return vietnamDeliveryAreaList;
    }

    public void setVietnamDeliveryAreaList(ArrayList<VietnamDeliveryArea> vietnamDeliveryAreaList) {
        this.vietnamDeliveryAreaList = vietnamDeliveryAreaList;
    }
}

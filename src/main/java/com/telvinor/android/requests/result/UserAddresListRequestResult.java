/*
 * The address list and the two name parts are stored and returned as given, without copying or
 * checks, so the list is shared with whoever set it and each setter keeps only its last value.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.Address;

import java.util.ArrayList;

/**
 * Addresses and name of a user account; all null until set.
 */
public class UserAddresListRequestResult extends RequestResult {

    private ArrayList<Address> addressList;
    private String firstName;
    private String lastName;

    public ArrayList<Address> getAddressList() {
        return addressList;
    }

    public void setAddressList(ArrayList<Address> addressList) {
        this.addressList = addressList;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}

package com.telvinor.android.requests.result;

import com.telvinor.android.data.Bank;

import java.util.ArrayList;

/**
 * Banks offered for the online payment. The list stays null until set.
 */
public class BanksRequestResult extends RequestResult {

    private ArrayList<Bank> bankList;

    public ArrayList<Bank> getBankList() {
        return bankList;
    }

    public void setBankList(ArrayList<Bank> bankList) {
        this.bankList = bankList;
    }
}

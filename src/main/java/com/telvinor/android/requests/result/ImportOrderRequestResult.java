package com.telvinor.android.requests.result;

/**
 * Client id whose orders were imported; null until set.
 */
public class ImportOrderRequestResult extends RequestResult {

    private String importedClientid;


    public void setImportedClientid(String importedClientid) {
        this.importedClientid = importedClientid;
    }
}

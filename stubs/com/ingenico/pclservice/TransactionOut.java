/*
 * Stand-in for the Ingenico PCL class TransactionOut: on a phone it is the card terminal's answer,
 * and the terminal is not here. PclService fills it.
 */
package com.ingenico.pclservice;

public class TransactionOut {
    private String c3Error;
    private String userData;

    public String getC3Error() {
        return c3Error;
    }

    public String getUserData() {
        return userData;
    }

    void setC3Error(String c3Error) {
        this.c3Error = c3Error;
    }

    void setUserData(String userData) {
        this.userData = userData;
    }
}

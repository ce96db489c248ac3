/*
 * Stand-in for the Ingenico PCL class TransactionIn: on a phone it is the operation handed to the
 * card terminal, a device that is not here. PclService reads it.
 */
package com.ingenico.pclservice;

public class TransactionIn {
    private String amount;
    private String currencyCode;
    private String operation;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    String getAmount() {
        return amount;
    }

    String getCurrencyCode() {
        return currencyCode;
    }

    String getOperation() {
        return operation;
    }
}

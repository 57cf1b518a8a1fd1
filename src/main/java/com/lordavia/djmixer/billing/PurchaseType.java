package com.lordavia.djmixer.billing;

/**
 * What can be bought in the app.
 */
public enum PurchaseType {
    REMOVE_AD
}

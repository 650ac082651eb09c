package com.melnoria.superbudilnik.util;

/**
 * Stand-in for the billing helper's inventory: nothing has been bought.
 */
public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}

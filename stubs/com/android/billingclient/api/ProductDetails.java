// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// The stand-in has no catalogue: a product is what the query asked for, its id and its type.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    /** With no store listing to take a title from, the name is the id. */
    public String getName() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }
}

/*
 * Value key for a product, written and parsed as "type:productId". It serves as a map key and
 * round-trips through SkuDetails parcels via toString and parse.
 */
package com.sollenia.android.calendar.billing2;

public class ProductKey {

    private String type;
    private String productId;

    public ProductKey(String type, String productId) {
        this.type = type;
        this.productId = productId;
    }

    public static ProductKey parse(String product) {
        // Splitting at most once keeps any further colons in the id, so "subs:a:b" gives type
        // "subs" and id "a:b". A string with no colon is rejected.
        String[] parts = product.split(":", 2);
        if (parts.length < 2) {
            throw new RuntimeException("wrong format");
        }
        return new ProductKey(parts[0], parts[1]);
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof ProductKey) {
            ProductKey that = (ProductKey) o;
            return that.type.equals(type) && that.productId.equals(productId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + productId;
    }
}

/*
 * Stand-in for Google Play Billing's QueryProductDetailsParams (com.android.billingclient:billing 8.x, not served on
 * Maven Central): only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> products;

        /**
         * Only an empty or null list is refused here, whereas the Play Billing library also throws
         * IllegalArgumentException when the list mixes product types, which this stub accepts.
         */
        public Builder setProductList(List<Product> products) {
            if (products == null || products.isEmpty()) throw new IllegalArgumentException("Product list cannot be empty.");
            this.products = new ArrayList<>(products);
            return this;
        }

        public QueryProductDetailsParams build() {
            if (products == null) throw new IllegalArgumentException("Product list must be set to a non empty list.");
            return new QueryProductDetailsParams(products);
        }
    }

    public static final class Product {
        final String productId;
        final String productType;

        Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                if (productId == null || productType == null) throw new IllegalArgumentException("Product id and type must be provided.");
                return new Product(productId, productType);
            }
        }
    }
}

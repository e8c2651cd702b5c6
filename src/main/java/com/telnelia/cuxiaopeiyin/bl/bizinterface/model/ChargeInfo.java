package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;

/**
 * One product of the charge catalogue (GetProductInfo): VIP plans, points packs, character
 * packages. Prices and amounts are kept as the server's texts.
 */
public class ChargeInfo implements Serializable {
    public String productId = "";
    public String productPriceId = "";
    public String productType = "";
    public String title = "";
    /** Original price. */
    public String price = "";
    /** Price actually paid. */
    public String promotionPrice = "";
    public String quantity = "";
    public String textsize = "";

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPromotionPrice() {
        return promotionPrice;
    }

    public String getQuantity() {
        return quantity;
    }

    /**
     * The quantity as a number; 0 when it is not one.
     */
    public int getQuantityInt() {
        try {
            return Integer.parseInt(quantity.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

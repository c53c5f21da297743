/*
 * Mutable record of one purchase request, filled by setters with no checks. Strings may be null
 * and numbers take any int. productDesc and ratio have no getters and show up only in toString.
 */
package com.valvobex.psdk.bean;

/**
 * One purchase as the game asks for it; the price is in fen (1/100 yuan).
 */
public class Payment {
    private String orderId;
    private String productId;
    private String productName;
    private String productDesc;
    private int ratio;
    /**
     * Whole fen in an int. For example 6 yuan is 600, and 648 yuan is 64800. The int range holds
     * up to about 21 million yuan.
     */
    private int productPrice;
    private String ext;
    private String channelInfo;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    @Override
    public String toString() {
        // Prints all eight fields, including productDesc and ratio, which have no getters. A null
        // string appears as "null".
        return "Payment{" + "orderId=" + orderId + ", " + "productId=" + productId + ", " + "productName=" + productName + ", " + "productDesc=" + productDesc + ", " + "ratio=" + ratio + ", " + "productPrice=" + productPrice + ", " + "ext=" + ext + ", " + "channelInfo=" + channelInfo + "}";
    }
}

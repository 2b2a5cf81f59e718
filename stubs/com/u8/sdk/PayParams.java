// Stand-in for the U8 plug-in framework's PayParams (not served): what the game hands a pay plug-in.
package com.u8.sdk;

public class PayParams {

	private String productId;
	private String productName;
	private int price;
	private int buyNum;
	private String orderID;
	private String channelProductID;
	private String channelProductName;
	private String payNotifyUrl;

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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getBuyNum() {
		return buyNum;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getChannelProductID() {
		return channelProductID;
	}

	public void setChannelProductID(String channelProductID) {
		this.channelProductID = channelProductID;
	}

	public String getChannelProductName() {
		return channelProductName;
	}

	public void setChannelProductName(String channelProductName) {
		this.channelProductName = channelProductName;
	}

	public String getPayNotifyUrl() {
		return payNotifyUrl;
	}

	public void setPayNotifyUrl(String payNotifyUrl) {
		this.payNotifyUrl = payNotifyUrl;
	}
}

// Stand-in for the U8 plug-in framework's PayResult (not served): what a pay plug-in reports on success.
package com.u8.sdk;

public class PayResult {

	private String productID;
	private String productName;
	private String extension;

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}

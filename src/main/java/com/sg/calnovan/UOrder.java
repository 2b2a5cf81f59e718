package com.sg.calnovan;

import com.u8.sdk.PayParams;

/**
 * An order of this run: its product, the PayParams handed to the pay plug-in, its ticket and its state
 * ("Paying", "Paid", "Failed" or "Cancelled").
 */
public class UOrder
{
	/**
	 * Product, params, ticket and buyer are fixed for the order's life; only the two states
	 * change.
	 */
	final UProduct product;
	final PayParams payParams;
	final OrderTicket orderTicket;
	final String buyer;
	/**
	 * Both states start at "Paying", so a new order does not count as a change until its state
	 * moves.
	 */
	String state = "Paying";
	// The state last given to the client, so order state checking reports only changes.
	String reportedState = "Paying";

	//========================================================
	//========================================================

	UOrder(UProduct product, PayParams payParams, String buyer)
	{
		this.product = product;
		this.payParams = payParams;
		// The ticket takes the order ID once, at construction; setting a new ID on payParams later
		// does not change it.
		this.orderTicket = new OrderTicket(payParams.getOrderID());
		this.buyer = buyer;
	}

	public UProduct getProduct()
	{
		return product;
	}

	public PayParams getPayParams()
	{
		return payParams;
	}

	public OrderTicket getOrderTicket()
	{
		return orderTicket;
	}

	public String getState()
	{
		return state;
	}

	//========================================================
	// Inner types
	//========================================================

	public static class OrderTicket
	{
		private final String orderID;

		OrderTicket(String orderID)
		{
			this.orderID = orderID;
		}

		public String getOrderID()
		{
			return orderID;
		}
	}
}

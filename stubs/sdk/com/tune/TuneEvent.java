// Stand-in for the Tune SDK's event (an analytics service, not rebuilt).
package com.tune;

public class TuneEvent
{
	private final String name;
	private double revenue;
	private String currencyCode;
	private String receiptData;
	private String receiptSignature;

	public TuneEvent(String name) { this.name = name; }

	public TuneEvent withRevenue(double revenue) { this.revenue = revenue; return this; }
	public TuneEvent withCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; return this; }

	public TuneEvent withReceipt(String data, String signature)
	{
		receiptData = data;
		receiptSignature = signature;
		return this;
	}

	@Override public String toString()
	{
		return name + " revenue=" + revenue + " currency=" + currencyCode + " receipt=" + receiptData + " signature=" + receiptSignature;
	}
}

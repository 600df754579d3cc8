/*
 * Gives Activitycharge the title and the page name to load; the base class loads and shows that
 * page.
 */
package com.elratia.android.taxi.passenger.activity;

/**
 * How the fare estimate of OrderComfirmActivity is counted: the page
 * api_http_url/taxi_passenger/countPriceRule.html, shown like the fee scale.
 */
public class ShowCountPriceActivity extends Activitycharge {

	@Override
	protected String getPageTitle() {
		return "车费预估";
	}

	@Override
	protected String getPageName() {
		return "countPriceRule.html";
	}
}

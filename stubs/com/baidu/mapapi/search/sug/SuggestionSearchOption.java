// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.sug.SuggestionSearchOption): a keyword in a city.
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {
	String keyword;
	String city;

	public SuggestionSearchOption keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public SuggestionSearchOption city(String city) {
		this.city = city;
		return this;
	}
}

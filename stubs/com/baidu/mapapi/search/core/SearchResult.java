// Stand-in for the Baidu Map SDK 3.x (com.baidu.mapapi.search.core.SearchResult): base of every search
// answer; error tells whether the answer holds a result.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public ERRORNO error = ERRORNO.NO_ERROR;

	/**
	 * Only two codes exist in this stub; the Baidu SDK's ERRORNO has more, such as NETWORK_ERROR.
	 */
	public enum ERRORNO {
		NO_ERROR,
		RESULT_NOT_FOUND
	}
}

/*
 * Tracks which page a paged list screen asks for next, starting at 1, with a page size fixed at
 * construction.
 */
package com.elratia.android.taxi.passenger.entity;

/**
 * Paging state of a list screen: the page to fetch next (from 1) and the page size.
 */
public class PageList {

	private int curPage = 1;
	private int rowPerPage;
	/**
	 * Never assigned in this class, so it always reads 0.
	 */
	private int totalPage;

	public PageList(int rowPerPage) {
		this.rowPerPage = rowPerPage;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public int getRowPerPage() {
		return rowPerPage;
	}

	/** The number of pages, 0 while unknown (the list replies do not carry it). */
	public int getTotalPage() {
		return totalPage;
	}
}

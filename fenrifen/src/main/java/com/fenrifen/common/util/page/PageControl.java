package com.fenrifen.common.util.page;

/**
 * 分页控制：页码（从0开始）、页行数、排序字段、排序顺序（2 降序，1 升序）
 */
public class PageControl {

	private int pagenum;

	private int pagesize;

	private String sortfield;

	private int sortorder;

	public int getPagenum() {
		return pagenum;
	}

	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public String getSortfield() {
		return sortfield;
	}

	public void setSortfield(String sortfield) {
		this.sortfield = sortfield;
	}

	public int getSortorder() {
		return sortorder;
	}

	public void setSortorder(int sortorder) {
		this.sortorder = sortorder;
	}
}

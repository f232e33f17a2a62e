package com.fenrifen.common.controller;

/**
 * JSON 返回结构：{"result": ..., "data": ...}
 */
public class DataResponse {

	private String result;

	private Object data;

	public DataResponse() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

/*
 * Serializable carrier of a numeric code and a list of string items read by PushDispatcher; items
 * starts empty, and setItems stores the caller's list itself.
 */
package com.drarozo.authenticator.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushMessage implements Serializable {
	
	private int code;
	private List<String> items= new ArrayList<String>();

	public int getCode() {
		return code;
	}
	
	public List<String> getItems() {
		return items;
	}

	public void setDate(Date date) {
		
	}
	
	@SuppressWarnings("unused")
	public void setCode(int code) {
		this.code = code;
	}

	@SuppressWarnings("unused")
	public void setItems(List<String> items) {
		this.items = items;
	}

}

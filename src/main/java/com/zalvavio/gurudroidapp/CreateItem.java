/*
 * Holds one pending create, modify or delete request: the account, endpoint, form data and target
 * item id, with type set to one of the constants below.
 */
package com.zalvavio.gurudroidapp;

import java.util.Map;

class CreateItem {
	int accNum;
	String endpoint; 
	Map<String, String> data;
	int type = 0;
	int itemId;
	
	static final int CREATE = 1;
	static final int MODIFY = 2;
	static final int DELETE = 3;
	
	public CreateItem(int num, String ep, Map<String, String> d, int t, int i) {
		type = t;
		itemId = i;
		accNum = num;
		endpoint = ep;
		data = d;
	}
}

/*
 * Feeds an array of RG.Client records to a list or spinner, showing each client's name in one
 * client_cell row. A position maps straight to the array index and also serves as the item id.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class ClientAdapter extends BaseAdapter {

	private Context context;
	private final RG.Client[] clients;
	LayoutInflater inflater;
	private RG.Holder rg;

	/**
	 * Keeps the array by reference, so changes to its entries show on the next redraw. The
	 * inflater is fetched once here and reused for all rows.
	 */
	public ClientAdapter(Context c, RG.Client[] clnts, RG.Holder hldr) {
		rg = hldr;
		context = c;
		clients = clnts;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled: a cell is inflated only when none is offered for reuse, and its text
		// is reset every time.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.client_cell, parent, false);
		}
		
		RG.Client client = clients[position];
		
		TextView textView = (TextView) convertView.findViewById(R.id.client_text);
		textView.setText(client.name);
		
		return convertView;
	}

	@Override
	public int getCount() {
		return clients.length;
	}

	@Override
	public Object getItem(int position) {
		return clients[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

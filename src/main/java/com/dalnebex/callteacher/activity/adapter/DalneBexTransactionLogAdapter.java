/*
 * Binds Transaction records to rows of item_transaction for a ListView. setData replaces the rows
 * with a copy of the given list, and appendData adds a page after them. The caller notifies the
 * list afterwards for it to show the change.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Transaction;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a usage or card log: what was bought, the text the server gives for display
 * (clientDisplay) and when.
 */
public class DalneBexTransactionLogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty, so getCount is 0 before any data arrives.
	 */
	private List<Transaction> transactions = new ArrayList<Transaction>();

	public DalneBexTransactionLogAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setData(List<Transaction> transactions) {
		// Copied, so later changes to the caller's list don't reach the adapter, and appendData
		// can always add to it.
		this.transactions = new ArrayList<Transaction>(transactions);
	}

	/**
	 * Adds the next page of a paged log after the rows already held.
	 */
	public void appendData(List<Transaction> transactions) {
		// Adds to the adapter's own list, so the rows from setData stay in front, in order.
		this.transactions.addAll(transactions);
	}

	@Override
	public int getCount() {
		return transactions.size();
	}

	@Override
	public Object getItem(int position) {
		return transactions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift when rows change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, and every text field is set on each bind, so a reused row shows no
		// stale text.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_transaction, parent, false);
		}
		Transaction t = transactions.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(t.getProductDesc());
		((TextView) convertView.findViewById(R.id.tv_description)).setText(t.getDesc2());
		((TextView) convertView.findViewById(R.id.tv_time)).setText(t.getTxTime());
		return convertView;
	}
}

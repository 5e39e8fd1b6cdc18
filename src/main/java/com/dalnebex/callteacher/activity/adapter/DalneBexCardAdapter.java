/*
 * Binds a list of card records to rows of the item_card_new layout. setData swaps in the list that
 * getCount, getItem and getView read. getView inflates a row only when no recycled view is passed
 * in, and caches the row's child views in a ViewHolder stored as the view's tag. Each bind fills
 * the text fields from the card, then picks a status mark and a left background from the card's
 * status code.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.DalneBexCard;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class DalneBexCardAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	private List<DalneBexCard> mList;

	private int blackColor;
	private int grayColor;

	public DalneBexCardAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		blackColor = context.getResources().getColor(R.color.theme_color);
		grayColor = context.getResources().getColor(R.color.Gray);
		mList = new ArrayList<DalneBexCard>();
	}

	/**
	 * Keeps the given list by reference without notifying observers, so a caller that wants the
	 * rows redrawn calls notifyDataSetChanged afterwards.
	 */
	public void setData(List<DalneBexCard> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	/**
	 * Ids are plain positions, so they do not follow an item when setData reorders or replaces the
	 * list.
	 */
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup p) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			// Inflating with the parent but attachToRoot false applies the parent's layout
			// parameters without adding the row to it; the adapter view attaches it later.
			view = inflater.inflate(R.layout.item_card_new, p, false);
			holder.type = (TextView) view.findViewById(R.id.tv_type);
			holder.id = (TextView) view.findViewById(R.id.tv_no);
			holder.id.setSelected(true);
			holder.isactive = (ImageView) view.findViewById(R.id.tv_isactive);
			holder.parB = (TextView) view.findViewById(R.id.tv_par_value);
			holder.balance = (TextView) view.findViewById(R.id.tv_balance);
			holder.activeDate = (TextView) view.findViewById(R.id.tv_active_date);
			holder.expiredDate = (TextView) view.findViewById(R.id.tv_expired_date);
			holder.leftBg = (LinearLayout) view.findViewById(R.id.left_bg);
			view.setTag(holder);

		} else
			holder = (ViewHolder) view.getTag();

		// Recycled rows keep whatever the previous card wrote, so every field below is rewritten
		// on each bind.
		DalneBexCard card = mList.get(pos);
		holder.type.setText(card.getType());
		holder.id.setText(card.getId());
		SpannableStringBuilder parystring = new SpannableStringBuilder();
		holder.parB.setText(String.valueOf(card.getParBalance()));
		// "%1$,d" groups digits with the default locale's separator, e.g. 1234567 becomes
		// "1,234,567" in an English locale; getBalance must return an integral type or format
		// throws.
		holder.balance.setText(String.format("%1$,d", card.getBalance()));
		holder.activeDate.setText(card.getCardActivationDate());
		holder.expiredDate.setText(card.getCardExpirationDate());
		// Visibility is reset before the switch because status 1 and the default case hide the
		// mark, and a recycled view could otherwise stay hidden for a card with status -2, -1 or
		// 0.
		holder.isactive.setVisibility(View.VISIBLE);
		// Statuses -2, -1 and 0 each show their own mark over the xingbi_left_2 background; 1 and
		// every other value hide the mark and use xingbi_left_1.
		switch (card.getStatus()) {
		case -2:
			holder.isactive.setImageResource(R.drawable.mark_expired);
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_2);
			break;
		case -1:
			holder.isactive.setImageResource(R.drawable.mark_overdraft);
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_2);
			break;
		case 0:
			holder.isactive.setImageResource(R.drawable.mark_exhaust);
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_2);
			break;
		case 1:
			holder.isactive.setVisibility(View.GONE);
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_1);
			break;
		default:
			holder.isactive.setVisibility(View.GONE);
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_1);
			break;
		}

		return view;
	}

	@Override
	public void onClick(View v) {
	}

	class ViewHolder {
		View bg;
		TextView id;
		TextView type;
		TextView parB;
		TextView lockB;
		TextView activeDate;
		TextView expiredDate;
		TextView balance;
		ImageView isactive;
		LinearLayout leftBg;
	}
}

/*
 * Turns a list of purchased packages into list rows, each showing name, price, purchase and expiry
 * dates, a background and badges chosen from usability and remaining quota, and a description
 * text. The description gets one used/remaining line per product. getView inflates a row only once
 * and caches its child views in a ViewHolder stored as the row's tag, then rebinds every field on
 * each call. setDescriptionBg and MoneyOutOrNot drive the background and badge choices. The quota
 * check runs last, so it can override the background picked from usability.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnebex.callteacher.datastructure.Package;
import com.dalnebex.callteacher.datastructure.Product;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class DalneBexPackageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private final String unused;
	private final String used;
	/**
	 * Colour applied only to the remaining-quantity figure in each product line.
	 */
	private final int themeColor;
	/**
	 * Starts empty so getCount returns 0 before setData is called.
	 */
	private List<Package> mList;

	public DalneBexPackageAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		unused = ctx.getString(R.string.string_unused);
		used = ctx.getString(R.string.string_used);
		themeColor = ctx.getResources().getColor(R.color.White);
		mList = new ArrayList<Package>();
	}

	/**
	 * Keeps the caller's list itself rather than a copy, and the rows change only once the adapter
	 * is told its data changed.
	 */
	public void setData(List<Package> data) {
		mList = data;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int index) {
		return mList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row has its children looked up once, while a recycled row reuses the holder
		// saved in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_package_new, parent, false);
			holder.leftBg = (LinearLayout) convertView.findViewById(R.id.left_bg);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.description = (TextView) convertView.findViewById(R.id.tv_description);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.buyDate = (TextView) convertView.findViewById(R.id.tv_active_date);
			holder.endDate = (TextView) convertView.findViewById(R.id.tv_expired_date);
			holder.notEnd = (ImageView) convertView.findViewById(R.id.tv_isactive);
			holder.moneyOut = (ImageView) convertView.findViewById(R.id.use_over);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Package pg = mList.get(position);
		holder.name.setText(pg.getName());
		holder.price.setText(String.valueOf(pg.getPrice()));
		holder.buyDate.setText(pg.getBuyDate());
		holder.endDate.setText(pg.getEndDate());
		if (pg.isCanUse()) {
			setDescriptionBg(pg.getName(), holder.leftBg);
			holder.notEnd.setVisibility(View.GONE);
		} else {
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_2);
			holder.notEnd.setVisibility(View.VISIBLE);
		}

		// Runs after the usability branch, so a package with no remaining quota ends with the
		// xingbi_left_2 background and the used-up badge even when isCanUse is true.
		if (MoneyOutOrNot(pg.getPackageDetail())) {
			holder.leftBg.setBackgroundResource(R.drawable.xingbi_left_2);
			holder.moneyOut.setVisibility(View.VISIBLE);
		} else {
			holder.moneyOut.setVisibility(View.GONE);
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(pg.getDescription());
		builder.append("\n");
		// Each product adds a line of used label, used count, unit, a full-width space, unused
		// label, the coloured remaining count, unit and a newline. For example, used 3 and
		// available 7 in unit U gives used-label 3U, space, unused-label 7U.
		for (Product p : pg.getPackageDetail()) {
			builder.append(used);
			builder.append(p.getUsedQ() + "");
			builder.append(p.getUnit());
			builder.append("　");
			builder.append(unused);
			int i = p.getAvailableQ();
			String availableQ = null;
			if (i >= 10000) {// 10000 及以上视为无限
				availableQ = "无限";
			} else {
				availableQ = i + "";
			}
			// The span runs from 0 to the figure's length, so only the number or the unlimited
			// text takes themeColor.
			SpannableString ss = new SpannableString(availableQ);
			ss.setSpan(new ForegroundColorSpan(themeColor), 0,
					availableQ.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(ss);
			builder.append(p.getUnit());
			builder.append("\n");
		}
		// Drops the trailing newline, so description "A" with no products turns "A\n" into "A". A
		// builder holding just "\n" (empty description, no products) is left as it is.
		if (builder.length() > "\n".length()) {
			builder.replace(builder.length() - "\n".length(), builder.length(),
					"");
		}
		holder.description.setText(builder);

		return convertView;
	}

	/**
	 * Caches a row's child views so that rebinding a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		TextView name;
		TextView useDesc;
		TextView description;
		TextView price;
		TextView buyDate;
		TextView endDate;
		ImageView notEnd;
		ImageView moneyOut;
		LinearLayout leftBg;
	}

	private void setDescriptionText(String packageName,
			TextView descriptionTextView, String description) {
		descriptionTextView.setText(("" + description).trim());
	}

	/**
	 * Matches the name exactly against four package names. Any other name falls back to
	 * taocan_left_4, the same drawable the second name gets.
	 */
	private void setDescriptionBg(String packageName, LinearLayout leftBG) {
		if (packageName.equals("7日学神套餐")) {
			leftBG.setBackgroundResource(R.drawable.taocan_left_2);
		} else if (packageName.equals("实时答疑套餐")) {
			leftBG.setBackgroundResource(R.drawable.taocan_left_4);
		} else if (packageName.equals("限时答疑套餐")) {
			leftBG.setBackgroundResource(R.drawable.taocan_left_1);
		} else if (packageName.equals("月度学霸套餐")) {
			leftBG.setBackgroundResource(R.drawable.taocan_left_3);
		} else {
			leftBG.setBackgroundResource(R.drawable.taocan_left_4);
		}
	}

	/**
	 * Sums availableQ over all products and reports exhausted when the total is 0 or less, and a
	 * null or empty list also counts as exhausted. For quantities 0 and 5 the total is 5, so it
	 * returns false.
	 */
	private boolean MoneyOutOrNot(List<Product> packageDetail) {
		boolean isOut = true;
		int allCanUseCount = 0;
		if (packageDetail != null && packageDetail.size() > 0) {
			for (int i = 0; i < packageDetail.size(); i++) {
				Product pro = packageDetail.get(i);
				allCanUseCount += pro.getAvailableQ();
			}
		}
		if (allCanUseCount > 0) {
			isOut = false;
		} else {
			isOut = true;
		}
		return isOut;
	}

}

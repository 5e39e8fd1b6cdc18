/*
 * Supplies a fixed set of four pages for a pager, each created once in the constructor for the
 * same user ID, in the order UserFragment, DalneBexCardDetailFragment, PackOrderDetailFragment,
 * TransactionDetailFragment.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalnebex.callteacher.activity.fragment.DalneBexCardDetailFragment;
import com.dalnebex.callteacher.activity.fragment.PackOrderDetailFragment;
import com.dalnebex.callteacher.activity.fragment.TransactionDetailFragment;
import com.dalnebex.callteacher.activity.fragment.UserFragment;

import java.util.ArrayList;
import java.util.List;

public class UserCenterPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Holds the instances for the adapter's lifetime, so getItem returns the same fragment object
	 * for an index rather than building a new one.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	public UserCenterPagerAdapter(FragmentManager fm, String userID) {
		super(fm);
		fragments.add(UserFragment.newInstance(userID));
		fragments.add(DalneBexCardDetailFragment.newInstance(userID));
		fragments.add(PackOrderDetailFragment.newInstance(userID));
		fragments.add(TransactionDetailFragment.newInstance(userID));
	}

	@Override
	public Fragment getItem(int arg0) {
		// Any index outside 0 to 3 makes List.get throw.
		return fragments.get(arg0);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}

/*
 * Loads the teachers the stored user has marked as favorites and lists them. Opening an item shows
 * that teacher's detail screen. An options-menu refresh item with id 17 starts a reload; it hides
 * itself and shows the activity's indeterminate progress while the request runs. The success and
 * failure callbacks restore both, and onDestroyView does the same if the view goes away
 * mid-request. The teachers field keeps the list last shown, so that a click position can be
 * mapped back to a Teacher.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.RealTimeAnswerTeacherDetailActivity;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class RealTimeAnswerFavoriteFragment extends ListFragment {

	private static final String TAG = "RealTimeAnswerFavoriteFragment";
	/**
	 * 收藏的老师
	 */
	private ArrayList<Teacher> teachers;
	
	private MenuItem refresh;

	/**
	 * 实时问答-收藏的老师
	 */
	public static RealTimeAnswerFavoriteFragment newInstance() {
		RealTimeAnswerFavoriteFragment fg = new RealTimeAnswerFavoriteFragment();
		return fg;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the framework does not call onCreateOptionsMenu, and the refresh item
        // would never exist.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "on activty created, activity instance is: "
				+ getActivity());
		initUI();
		initActionBar();
		loading();
	}

	private void initActionBar() {
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayShowCustomEnabled(true);
		bar.setLogo(R.drawable.menu_icon);
		bar.setDisplayShowCustomEnabled(false);
		bar.setTitle(getString(R.string.string_favorite_log));
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void initUI() {
		setEmptyText("没有收藏的老师");
	}

    public void loading() {
        RequestParameter rq = RequestParameter.build("http://www.school.example/student/teachers/favorite");
        rq.put("username", PreferencesUtil.getUserName(getActivity()));
        NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<ArrayList<Teacher>>(getActivity()) {

            @Override
            protected ArrayList<Teacher> cOnParser(String response) throws Exception {
                Log.d(TAG, "on parser favorite:" + response);
                // Reuses the parser from RealTimeAnswerTeacherFragment, so the favorites response
                // must have the same shape as that fragment's teacher list.
                ArrayList<Teacher> teachers = RealTimeAnswerTeacherFragment.parser(response);
                return teachers;
            }

            @Override
            protected void cOnFinished(RequestParameter request, ArrayList<Teacher> response) {
                Log.d(TAG, "favorite:" + response);
                Log.d(TAG, "favorite size:" + response.size());
                // A response that arrives after the fragment detaches is ignored here, because the
                // adapter and progress indicator both need the activity.
                if (getActivity() == null) {
                    return;
                }
                // Stored together with the adapter built from the same list, so that
                // onListItemClick's position indexes the row the user tapped.
                teachers = response;
                RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(getActivity(), response);
                setListAdapter(adapter);
                if (refresh != null) {
                    refresh.setVisible(true);
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
            }

            @Override
            protected void cOnFailed(RequestParameter request, Exception exception) {
                Log.d(TAG, "on failed :" + exception.getMessage());
                // Failure undoes what onOptionsItemSelected did before the reload, the hidden item
                // and the visible spinner, so the user can try again.
                if (refresh != null) {
                    refresh.setVisible(true);
                }
                if (getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
            }

            @Override
            protected void cOnCompleted(RequestParameter request) {
                Log.d(TAG, "on completed:");
            }
        });

    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Id 17 ties this item to the case in onOptionsItemSelected.
            refresh = menu.add(0, 17, 0, getString(R.string.string_refresh));
            refresh.setIcon(R.drawable.icn_refresh);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            System.out.println("===onCreateOptionsMenu==" + refresh);
            super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("", getClass().getName() + "--onOptionsItemSelected");
        boolean b;
            switch (item.getItemId()) {
            case 17:
                    // The item is hidden until the response arrives, which keeps the user from
                    // starting overlapping loads.
                    if(refresh != null){
                            refresh.setVisible(false);
                    }
                    if(getActivity() != null){
                        getActivity().setProgressBarIndeterminateVisibility(true);
                    }
                    loading();
                    b = true;
                    break;

            default:
                    b = super.onOptionsItemSelected(item);
                    break;
            }
            return b;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Teacher teacher = teachers.get(position);
		// The stored "subjectId" preference is removed before the detail screen opens, which then
		// gets the selected Teacher as the "teacher" extra.
		PreferencesUtil.remove(getActivity(), "subjectId");
		Intent i = new Intent(getActivity(), RealTimeAnswerTeacherDetailActivity.class);
		i.putExtra("teacher", teacher);
		getActivity().startActivity(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
	    // getActivity() may already be null during teardown, so the reset is wrapped to keep
	    // super.onDestroyView() running.
	    try{
    	    if(refresh != null){
    	            refresh.setVisible(true);
    	    }
    	    // Turns off any spinner left by a refresh that was still running when the view was
    	    // destroyed.
    	    getActivity().setProgressBarIndeterminateVisibility(false);
	    }catch(Exception e){
	        e.printStackTrace();
	    }
		super.onDestroyView();
	}

}

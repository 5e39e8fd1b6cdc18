/*
 * Provides a region picker built on an auto-complete field whose suggestion list grows as the user
 * drills down. Lifting a finger on the field loads provinces once; picking a province loads its
 * cities, and picking a city loads its counties. Every result is appended to the same adapter,
 * after which the field is refiltered and the dropdown shown. The index map records which loads
 * succeeded, so a level already fetched is not requested again. Each request shows the progress
 * bar, and its cOnCompleted hides it again.
 */
package com.dalnebex.callteacher.widget.areapicker;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.CityParser;
import com.dalnebex.callteacher.parser.CountyParser;
import com.dalnebex.callteacher.parser.ProvinceParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaPicker extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Keys are "PROVINCE_OK" for the province list or a parent region id for its children; the
     * value "ok" is written only after a successful parse.
     */
    private Map<String, String> index;

    private AreaAutoCompleteTextView autoTextview;
    /**
     * One list holds all loaded levels together; loads append to it and nothing here clears it.
     */
    private AreaAdapter<AreaBean> adapter;

    /**
     * The last suggestion clicked, of any level; null until the first click, and setText does not
     * change it.
     */
    private AreaBean currentArea;

    private ProgressBar progressBar;

    /**
     * Stops repeated taps from starting a second province request while one is pending; cleared in
     * cOnCompleted.
     */
    private boolean provinceLoading;

    public AreaPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.area_picker, this, true);
        autoTextview = (AreaAutoCompleteTextView) layout
                .findViewById(R.id.c_area_picker);
        adapter = new AreaAdapter<AreaBean>(context);
        autoTextview.setAdapter(adapter);
        autoTextview.setOnItemClickListener(this);

        // Acts only on ACTION_UP; returning false lets the field's normal touch handling, such as
        // focus and cursor placement, continue.
        autoTextview.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // index is created at the end of init, but this listener only runs after
                    // construction, so it is non-null here.
                    if (TextUtils.isEmpty(index.get("PROVINCE_OK"))) { // 没有省份数据
                        loadProvince();
                    } else {
                        // Once provinces are loaded, a tap refilters the current text and reopens
                        // the dropdown after a 500 ms delay instead of fetching again.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AreaAutoCompleteTextView txt = (AreaAutoCompleteTextView) v;
                                txt.filterText();
                                txt.showDropDown();
                            }
                        }, 500);
                    }
                }

                return false;
            }
        });

        progressBar = (ProgressBar) layout.findViewById(R.id.pb_loading);

        index = new HashMap<String, String>();
    }

    public void setText(String content) {
        autoTextview.setText(content);
    }

    /**
     * Trimmed, so surrounding spaces never reach callers.
     */
    public String getText() {
        return autoTextview.getText().toString().trim();
    }

    public AreaBean getArea() {
        return currentArea;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position refers to the currently filtered list, so the item is taken from the parent
        // rather than by indexing the full data.
        AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
        currentArea = areaBean;

        // Level 17 loads cities and level 18 loads counties; any other level, such as a county,
        // only updates currentArea.
        switch (areaBean.level) {
        case 17: // province
            // The full name is passed on as superiorId, which the city parser is built with.
            loadCity(areaBean.getId(), areaBean.getFullName());
            break;
        case 18: // city
            loadCounty(areaBean.getId(), areaBean.getFullName());
            break;
        default:
            break;
        }

    }

    private void loadProvince() {
        // An early return while a request is pending keeps repeated taps from adding the provinces
        // twice.
        if (provinceLoading) {
            return;
        }
        provinceLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        String url = "http://server.example/app/provinces";
        RequestParameter requestParameter = RequestParameter.build(url);

        NetCenter
                .getInstance()
                .get(requestParameter,
                        new CompressAsyncHttpResponseHandler<List<AreaBean>>(
                                getContext()) {

                            @Override
                            protected List<AreaBean> cOnParser(String response)
                                    throws Exception {
                                ProvinceParser parser = new ProvinceParser();
                                return parser.parse(response);
                            }

                            @Override
                            protected void cOnFinished(
                                    RequestParameter requestParameter,
                                    List<AreaBean> model) {
                                adapter.addAll(model);
                                adapter.notifyDataSetChanged();
                                // Set only on success; after this, taps refilter rather than
                                // reload, and a failed load is retried on the next tap.
                                index.put("PROVINCE_OK", "ok");
                                // filterText runs before showDropDown so the new entries can
                                // appear among the suggestions.
                                autoTextview.filterText();
                                autoTextview.showDropDown();
                            }

                            // A failed request adds nothing and leaves the index unset; only the
                            // progress bar and loading flag are reset, in cOnCompleted.
                            @Override
                            protected void cOnFailed(
                                    RequestParameter requestParameter,
                                    Exception error) {

                            }

                            @Override
                            protected void cOnCompleted(
                                    RequestParameter agruments) {
                                provinceLoading = false;
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    private void loadCity(final String id, final String superiorId) {
        // Unlike loadProvince there is no in-flight flag: the index is set only on success, so
        // picking the same province again while its request is pending sends another request.
        if (!TextUtils.isEmpty(index.get(id))) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        String url = "http://server.example/app/cities";
        RequestParameter requestParameter = RequestParameter.build(url);
        // The picked province's id selects which cities the server returns.
        requestParameter.put("regionId", id);

        NetCenter
                .getInstance()
                .get(requestParameter,
                        new CompressAsyncHttpResponseHandler<List<AreaBean>>(
                                getContext()) {

                            @Override
                            protected List<AreaBean> cOnParser(String response)
                                    throws Exception {
                                CityParser parser = new CityParser(superiorId);
                                return parser.parse(response);
                            }

                            @Override
                            protected void cOnFinished(
                                    RequestParameter requestParameter,
                                    List<AreaBean> model) {
                                adapter.addAll(model);
                                adapter.notifyDataSetChanged();
                                // Marks this province's cities as loaded so later picks of it
                                // return early.
                                index.put(id, "ok");
                                autoTextview.filterText();
                                autoTextview.showDropDown();
                            }

                            // On failure the index stays unset, so picking the same province again
                            // retries.
                            @Override
                            protected void cOnFailed(
                                    RequestParameter requestParameter,
                                    Exception error) {

                            }

                            @Override
                            protected void cOnCompleted(
                                    RequestParameter agruments) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * Mirrors loadCity with the county endpoint; counties fall to the default branch in
     * onItemClick, so no deeper load follows.
     */
    private void loadCounty(final String id, final String superiorId) {
        if (!TextUtils.isEmpty(index.get(id))) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        String url = "http://server.example/app/counties";
        RequestParameter requestParameter = RequestParameter.build(url);
        requestParameter.put("regionId", id);
        NetCenter
                .getInstance()
                .get(requestParameter,
                        new CompressAsyncHttpResponseHandler<List<AreaBean>>(
                                getContext()) {

                            @Override
                            protected List<AreaBean> cOnParser(String response)
                                    throws Exception {
                                CountyParser parser = new CountyParser(
                                        superiorId);
                                return parser.parse(response);
                            }

                            @Override
                            protected void cOnFinished(
                                    RequestParameter requestParameter,
                                    List<AreaBean> model) {
                                adapter.addAll(model);
                                adapter.notifyDataSetChanged();
                                // Keyed by the city id, so each city's counties are fetched at
                                // most once after a success.
                                index.put(id, "ok");
                                autoTextview.filterText();
                                autoTextview.showDropDown();
                            }

                            @Override
                            protected void cOnFailed(
                                    RequestParameter requestParameter,
                                    Exception error) {

                            }

                            @Override
                            protected void cOnCompleted(
                                    RequestParameter agruments) {
                                // Runs after success or failure alike, per the failure note in
                                // loadProvince, so the bar never stays visible.
                                progressBar.setVisibility(View.GONE);
                            }
                        });

    }
}

/*
 * Pages through whatever endpoint is given at construction. PageModel supplies the paging
 * parameters, and doRequest sends them as a GET to hostUrl through the shared NetCenter, which
 * hands the reply to the stored listener.
 */
package com.dalnebex.callteacher.pagemodel;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.ProcessListener;
import com.jxl.netframe.RequestParameter;

import java.util.Map;

public class CommonPageModel extends PageModel {

	private ProcessListener listener;
	private String hostUrl;

	public CommonPageModel(Map<String, String> params, String hostUrl,
			ProcessListener listener) {
		super(params);
		this.listener = listener;
		this.hostUrl = hostUrl;
	}

	@Override
	protected void doRequest(Map<String, String> params) {
		RequestParameter rp = RequestParameter.build(hostUrl, params);
		NetCenter.getInstance().get(rp, listener);
	}

}

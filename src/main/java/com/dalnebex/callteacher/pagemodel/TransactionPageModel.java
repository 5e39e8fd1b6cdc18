/*
 * Pages through the transaction history endpoint, whose address is fixed in doRequest. Paging
 * parameters come from PageModel, and each request is a GET on the shared NetCenter whose reply
 * goes to the listener given at construction.
 */
package com.dalnebex.callteacher.pagemodel;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.ProcessListener;
import com.jxl.netframe.RequestParameter;

import java.util.Map;

public class TransactionPageModel extends PageModel {

	private ProcessListener listener;
	
	public TransactionPageModel(Map<String, String> params,
			ProcessListener listener) {
		super(params);
		this.listener = listener;
	}

	@Override
	protected void doRequest(Map<String, String> params) {
		
		RequestParameter rp = RequestParameter.build("http://accounts.example/app/user/product/history",
				params);
		NetCenter.getInstance().get(rp, listener);

	}

}

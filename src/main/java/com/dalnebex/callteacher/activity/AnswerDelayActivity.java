/*
 * Lets the user compose a question from text and an optional photo, check their coin balance, and
 * submit it. On creation the screen loads the unit price and the balance into two labels. A photo
 * is captured or picked through OriginalSystemCamera into savePath and compressed on a background
 * thread. It is then edited in PictureProcessActivity and shown as a preview. Submitting runs
 * checkData, then a balance request, then a multipart upload on a worker thread, then a second
 * request for the returned question id. Each step reports back through mHandler, and savePath is
 * the only record of the chosen image across all of these steps.
 */
package com.dalnebex.callteacher.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.ProcessListener;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.android.phone.UserDalnebexCardActivity;
import com.dalnebex.callteacher.datastructure.Balance;
import com.dalnebex.callteacher.datastructure.Question;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.net.HTTPURL;
import com.dalnebex.callteacher.parser.AskParser;
import com.dalnebex.callteacher.parser.BalanceCheckParser;
import com.dalnebex.callteacher.parser.BalanceParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;
import com.dalnebex.callteacher.utils.MultipartUtil;
import com.dalnebex.callteacher.utils.OriginalSystemCamera;
import com.dalnebex.callteacher.utils.OriginalSystemCamera.IntentDispatcher;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.widget.EditTextMFilter;
import com.dalnebex.callteacher.widget.MessageDialogYesNo;
import com.dalnebex.callteacher.widget.MessageDialogYesNo.MessageDialogListener;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Implements IntentDispatcher so OriginalSystemCamera can be built with this activity as its
 * dispatcher; its results arrive through onActivityResult.
 */
public class AnswerDelayActivity extends BaseActivityNoActionBar implements OnClickListener,IntentDispatcher{
	/**
	 * Values of the ACTION int extra read in onNewIntent: REST discards the current image, DESTORY
	 * finishes the screen.
	 */
	public static final int REST = 0X01;
	public static final int DESTORY = 0X02;
	/**
	 * Filled by initGradeMap and read only by swapGrade; nothing else writes to it.
	 */
	private Map<Integer,Integer> gradeMap = new HashMap<Integer, Integer>();
	
	private ImageView takePic;
	private EditText requestTxt;
	private View submit;

	private View picDel;
	private OriginalSystemCamera camera;
	/**
	 * Full path of the current image file in the image cache directory; null or empty means no
	 * image has been chosen yet.
	 */
	private String savePath;
	/**
	 * Built on first use by showPhotoItem and reused afterwards.
	 */
	private Dialog photoDialog = null;
	/**
	 * Created once in onActivityResult and shared with the handler and the compression thread,
	 * which both dismiss it.
	 */
	private ProgressDialog pbDialog;
	
	private TextView price;
	private TextView balance;
	private ScrollView mScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_delay);
		_initMenu();
		initView();
		initGradeMap();
	}
	
	private void _initMenu() {
		MenuBar menu = getMenu();
		menu.setTitle(getString(R.string.string_request));
		menu.menu_left_btn.setText(getString(R.string.string_request_answer_back));
		menu.menu_left_btn.setOnClickListener(this);
	}
	
	protected void onNewIntent(Intent intent) {  
		// -1 marks an intent without the ACTION extra, and such an intent changes nothing.
		int action = intent.getIntExtra("ACTION", -1);
		if(action != -1) {
			switch (action) {
			case REST:
				 reset();
				break;
			case DESTORY:
				finish();
			default:
				break;
			}
		}
        super.onNewIntent(intent);  
    }  
	
	/**
	 * clearData must run before the path is cleared, because it needs the path to find and delete
	 * the file.
	 */
	private void reset() {
		clearData();
		savePath = "";
	}
	private void clearData() {
		// An empty or null path means there is no image, so nothing is deleted.
		if(!TextUtils.isEmpty(savePath)) { 
    		File f = new File(savePath);
    		f.delete();
    	}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_take_phone:
			showPhotoItem();
			break;
		case R.id.iv_pic_del:
			// savePath is not cleared here, so checkData and needAlert test whether the file
			// exists rather than whether the path is set.
			File f = new File(savePath);
        	if(f.exists()) {
        		f.delete();
			}
        	takePic.setImageResource(R.drawable.camera_bg_normal);
        	takePic.setScaleType(ScaleType.FIT_XY);
        	// Puts this activity back as the click handler, replacing the preview listener from
        	// onActivityResult, so a tap opens the picker again.
        	takePic.setOnClickListener(this);
        	picDel.setVisibility(View.GONE);
			break;
		case R.id.submit_btn:
			// checkData only validates the input; the network chain of the submission starts in
			// checkBalance.
			if(checkData())
				checkBalance();
			break;
		case R.id.menu_left:
			// Same rule as onBackPressed: ask before leaving when there is typed text or an
			// existing image file.
			if(needAlert()){
				MessageDialogYesNo dialog = new MessageDialogYesNo(AnswerDelayActivity.this);
				dialog.build(new MessageDialogListener() {
					
					@Override
					public void confirm() {
						if(!TextUtils.isEmpty(savePath)) { 
				    		File f = new File(savePath);
				    		// Deleting on confirm keeps the abandoned photo from staying in the
				    		// image cache directory.
				    		if(f.exists()) f.delete();
				    	}
						finish();
					}

					@Override
					public void cancel() {
						
					}
				}, getString(R.string.string_confirm), getString(R.string.cancel))
				.setContent("取消限时答疑提问？")
				.showAtLocation((View) findViewById(R.id.ll_root), Gravity.CENTER, 0, 0);
			}else {
				finish();
			}
		default:
			break;
		}
	}

	private void showPhotoItem() {
		if (photoDialog == null) {
			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择图片");
			builder.setItems(new String[] {"启动照相机", "手机相册" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if(camera == null)
							camera = new OriginalSystemCamera(AnswerDelayActivity.this, AnswerDelayActivity.this);
						// Each choice gets a new path named by the current time in milliseconds,
						// as in <cache dir>/<millis>.jpg, so a new capture never writes over an
						// earlier file.
						savePath = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + System.currentTimeMillis() + ".jpg";
				   	 	camera.takePicture(Uri.fromFile(new File(savePath)));
						break;
					case 1:
						if(camera == null)
							camera = new OriginalSystemCamera(AnswerDelayActivity.this, AnswerDelayActivity.this);
						savePath = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + System.currentTimeMillis() + ".jpg";
						camera.selectPicture(Uri.fromFile(new File(savePath)));
						break;
					default:
						break;
					}
				}
			});
			photoDialog = builder.create();
		}
		// Keeps the dialog from being shown a second time while it is already on screen.
		if(!photoDialog.isShowing())
			photoDialog.show();
	}
	
	/**
	 * First network step of a submission. The button is disabled and the menu spinner started
	 * here, and only handler cases 17, 18 and 19 undo this, so every outcome of the chain has to
	 * end in one of them.
	 */
	private void checkBalance() {
		submit.setEnabled(false);
		getMenu().progress(true);
		RequestParameter rp = RequestParameter.build("https://user.appservice.example/dalnebex/user/answeronlineblance");
		rp.put("dalnebexProductType", "ANSWER_OFFLINE");
		NetCenter.getInstance().get(rp, new CompressAsyncHttpResponseHandler<Boolean>(this) {

			@Override
			protected Boolean cOnParser(String response) throws Exception {
				BalanceCheckParser parser = new BalanceCheckParser();
				return parser.parse(response);
			}

			@Override
			protected void cOnFinished(RequestParameter requestParameter, Boolean isEnough) {
				if(isEnough) {
					subRequest();
				}else {
					MessageDialogYesNo dialog = new MessageDialogYesNo(AnswerDelayActivity.this);
					dialog.build(new MessageDialogListener() {
						@Override
						public void confirm() {
							Intent intent = new Intent(AnswerDelayActivity.this , UserDalnebexCardActivity.class);
							intent.putExtra("userId", PreferencesUtil.getUserName(AnswerDelayActivity.this));
							startActivity(intent);
						}
						
						@Override
						public void cancel() {
							
						}
					}, "前往充值", getString(R.string.cancel))
					.setContent("您的星币余额不够，是否充值？")
					.showAtLocation((View) findViewById(R.id.ll_root), Gravity.CENTER, 0, 0);
					// Case 19 re-enables submit and stops the spinner at once, whether or not the
					// user goes on to top up.
					mHandler.sendEmptyMessage(19);
				}
			}

			@Override
			protected void cOnFailed(RequestParameter requestParameter, Exception e) {
				// Picks the toast text by exception type. Host lookup and connection failures use
				// one string resource and timeouts another. A RemoteException keeps the default
				// text with its message appended in brackets, and any other exception keeps the
				// default text alone.
				try {
	        		String msg = "暂时不能提问题。";
					if (e instanceof UnknownHostException || e instanceof HttpHostConnectException) {
						msg = getString(R.string.string_net_error);
					} else if (e instanceof SocketTimeoutException) {
						msg = getString(R.string.string_net_timeout);
					} else if (e instanceof RemoteException) {
						msg += "[" + e.getMessage() + "]";
					}
					// Case 18 on mHandler shows the toast and restores the button, spinner and
					// title.
					mHandler.sendMessage(mHandler.obtainMessage(18, msg));
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected boolean handlerNetError() {
				return true;
			}

			@Override
			protected void cOnCompleted(RequestParameter requestParameter) {
				
			}
			
		});
	}
	
	/**
	 * Only keys listed here convert to a grade value; swapGrade returns -1 for every other key.
	 */
	private void initGradeMap() {
		gradeMap.put(22223, 1);
		gradeMap.put(22224, 2);
		
		gradeMap.put(4, 3);
		gradeMap.put(5, 4);
		gradeMap.put(6, 5);
		gradeMap.put(7, 6);
		
		gradeMap.put(10, 7);
		gradeMap.put(11, 8);
		gradeMap.put(12, 9);
		
		gradeMap.put(14, 10);
		gradeMap.put(15, 11);
		gradeMap.put(16, 12);
		
	}
	// Unknown grades map to -1
	private Integer swapGrade(int grade){
		// Example: 10 gives 7 and 22224 gives 2, while 8 is absent and gives -1. The caller passes
		// -1 when no grade is stored, and that also comes back as -1.
		Integer gradeTo = -1;
		Integer i = gradeMap.get(grade);
		if(i == null)
			i = gradeTo;
		return i;
	}
	
	/**
	 * Reads the text and preferences on the UI thread, then starts a new thread for the upload;
	 * every callback reports back only through mHandler.
	 */
	private void subRequest() {
		final String text = requestTxt.getText().toString().trim();
		final Map<String, String> map = new HashMap<String, String>();
		// The stored token has its "Bearer " prefix removed, both for this form field and for the
		// URL query below.
		map.put("access_token", PreferencesUtil.getAccessToken(this).replace("Bearer ", ""));
		map.put("assid", "1");
		map.put("deviceSn", System.currentTimeMillis()+"");
		// The stored limit grade is converted by swapGrade, so a missing or unlisted grade is sent
		// as -1.
		map.put("grade", swapGrade(PreferencesUtil.getInt("PREF_KEY_ANSWER_LIMIT_GRADE", -1, this))+"");
		map.put("infor", text);
		// checkData has already rejected an empty SUBID extra before this point is reached.
		map.put("subject", getIntent().getStringExtra("SUBID"));
		map.put("title", "");
		map.put("resShowType", "2");
		map.put("type", "1");
		map.put("uname", PreferencesUtil.getUserName(this));
		
		final String url = HTTPURL.REQUEST_URL + "?access_token=" + PreferencesUtil.getAccessToken(this).replace("Bearer ", "");
		
		final Map<String, String> filePath = new HashMap<String, String>();
    	// The image goes under field f1 only when the file still exists, so a deleted preview
    	// sends a text-only question.
    	if(!TextUtils.isEmpty(savePath)) {
    		File f = new File(savePath);
    		if(f.exists())
    			filePath.put("f1", savePath);
    	}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	MultipartUtil.doPostRequestWithFormData(url, map, filePath, new ProcessListener() {

					@Override
					public void upBufferd(RequestParameter requestParameter, long up, long total) {
						// Progress reaches case 34 with up in arg1 and total in arg2; both longs
						// are narrowed to int.
						mHandler.sendMessage(mHandler.obtainMessage(34, (int)up, (int)total));
					}

					@Override
					public void downBufferd(RequestParameter requestParameter, long down, long total) {
						
					}

					@Override
					public void retry(RequestParameter requestParameter, int count, Exception e) {
						
					}

					@Override
					public void finished(RequestParameter requestParameter, String response) {
						try {
	        				AskParser parser = new AskParser();
	        				Question q = parser.parse(response);
	        				// A non-empty question id continues to case 51, which calls
	        				// calculatePay; an empty one ends the chain as an error through case
	        				// 18.
	        				if(!TextUtils.isEmpty(q.getQuestionId())) {
                        		mHandler.sendMessage(mHandler.obtainMessage(51, q));
                        	}else {
                        		mHandler.sendMessage(mHandler.obtainMessage(18, "服务器错误"));
                        	}
	        			}catch (RemoteException e) {
	        				e.printStackTrace();
	        				// The toast text comes from the error object carried by the
	        				// RemoteException.
	        				mHandler.sendMessage(mHandler.obtainMessage(18, e.getError().getMessage()));
	        			}
					}

					@Override
					public void failed(RequestParameter requestParameter, Exception e) {
						try {
		        			// Upload failures end the chain through case 18 with the exception's
		        			// message, or the default text when that message is null.
		        			mHandler.sendMessage(mHandler.obtainMessage(18, e.getMessage()));
		        		} catch (Exception e1) {
		        			e1.printStackTrace();
		        		}
					}

					@Override
					public void canceled(RequestParameter requestParameter) {
						
					}
		        });
			}
		}).start();
	}
	
	/**
	 * Last step of the chain, called from handler case 51 on the UI thread, with the id of the
	 * question that was just created.
	 */
	private void calculatePay(final Question q) {
		RequestParameter rp = RequestParameter.build("http://main.appservice.example/zyb/api/existInPad");
		rp.put("qid", q.getQuestionId());
		rp.put("access_token", PreferencesUtil.getAccessToken(this).replace("Bearer ", ""));
		NetCenter.getInstance().get(rp, new ProcessListener() {
			@Override
			public void upBufferd(RequestParameter requestParameter, long up, long total) {
				
			}

			@Override
			public void downBufferd(RequestParameter requestParameter, long down, long total) {
				
			}

			@Override
			public void retry(RequestParameter requestParameter, int count, Exception e) {
				
			}

			@Override
			public void finished(RequestParameter requestParameter, String response) {
				try {
					// A plain substring test on the raw response: any other content, including a
					// different resCode, is reported through case 18.
					if(response.contains("<resCode>0</resCode>"))
						mHandler.sendEmptyMessage(17);	//支付成功
					else
						mHandler.sendMessage(mHandler.obtainMessage(18, "扣费失败，暂时不能提交"));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(RequestParameter requestParameter, Exception e) {
				try {
        			mHandler.sendMessage(mHandler.obtainMessage(18, e.getMessage()));
        		} catch (Exception e1) {
        			e1.printStackTrace();
        		}
			}

			@Override
			public void canceled(RequestParameter requestParameter) {
				
			}
        });
	}
	
	/**
	 * Checks, in order, the SUBID extra, the stored gradeID and the content. Content passes when
	 * an image file exists or the trimmed text is non-empty: text of only spaces with no image
	 * fails, while blank text with an image passes.
	 */
	private boolean checkData() {
		boolean ok = false;
		String sub = getIntent().getStringExtra("SUBID");
		if(TextUtils.isEmpty(sub)) {
			AlertUtils.showToast(this, "没有选择学科不能提问");
		} else {
			// Reads the "gradeID" key, a different key from PREF_KEY_ANSWER_LIMIT_GRADE, which
			// loadPrice and subRequest use.
			int gradeId = PreferencesUtil.getInt("gradeID", -1, this);
			if(gradeId == -1) {
				AlertUtils.showToast(this, "获取年级失败不能提问");
			} else {
				final String text = requestTxt.getText().toString().trim();
				if(!TextUtils.isEmpty(savePath) && new File(savePath).exists()){
					ok = true;
				} else if(!TextUtils.isEmpty(text)) {
					ok = true;
				} else {
					AlertUtils.showToast(this, "请输入问题内容");
				}
			}
		}
		return ok;
	}
	
	private void initView(){
		takePic = (ImageView) findViewById(R.id.iv_take_phone);
		requestTxt = (EditText) findViewById(R.id.et_text);
		picDel = findViewById(R.id.iv_pic_del);
		picDel.setOnClickListener(this);
		submit = findViewById(R.id.submit_btn);
		price = (TextView) findViewById(R.id.tv_price);
		balance = (TextView) findViewById(R.id.tv_balance);
		takePic.setOnClickListener(this);
		submit.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.sv_panel);
		// LengthFilter caps the text at 300 characters; EditTextMFilter gets the tv_limit view and
		// the same limit of 300.
		requestTxt.setFilters(new InputFilter[] { new LengthFilter(300), new EditTextMFilter((TextView) findViewById(R.id.tv_limit), 300) });
		requestTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted on mHandler, so the scroll to the bottom runs on the UI thread 200 ms
				// after the tap.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 200);
				
			}
		});
		// Both requests start as soon as the views exist and fill the price and balance labels
		// when their replies arrive.
		loadPrice();
		loadBalance();
	}
	
	private void loadPrice() {
		RequestParameter rp = RequestParameter.build(HTTPURL.QUESTION_PRICE_URL);
		// Sends the stored limit grade as is, not converted by swapGrade, and sends -1 when none
		// is stored.
		rp.put("gradeId", PreferencesUtil.getInt("PREF_KEY_ANSWER_LIMIT_GRADE", -1, this) + "");
		NetCenter.getInstance().get(rp, new CompressAsyncHttpResponseHandler<String>(this) {
			@Override
			protected String cOnParser(String response) throws Exception {
				JSONObject j = new JSONObject(response);
				// optString gives an empty string when unitPrice is absent, and that empty value
				// is still shown with the coin unit.
				String unit = j.optString("unitPrice");
				return unit;
			}

			@Override
			protected void cOnFinished(RequestParameter requestParameter, String unitPrice) {
				try {
					// The quantity shown is always 1.
					initPriceView("1", unitPrice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter requestParameter, Exception e) {
				try {
					price.setText("加载数据失败!");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			@Override
			protected void cOnCompleted(RequestParameter requestParameter) {
				
			}
		});
	}
	
	private void loadBalance() {
		RequestParameter rq = RequestParameter.build("http://user.appservice.example/dalnebex/user/balance");
		rq.put("username", PreferencesUtil.getUserName(this));
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<Balance>(this) {
			@Override
			protected Balance cOnParser(String response) throws Exception {
				BalanceParser parser = new BalanceParser();
				Balance b = parser.parse(response);
				try {
					// The raw response is cached in the userInform preferences; a failed save is
					// printed and does not stop the parsed balance being returned.
					SharedPreferences bcache = getSharedPreferences("userInform", Context.MODE_PRIVATE);
					bcache.edit().putString("PREF_KEY_BALANCE_JSON", response).commit();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return b;
			}

			@Override
			protected void cOnFinished(RequestParameter requestParameter, Balance balance) {
				try {
					// Only the card amount is shown.
					initBalance(balance.getCard()+"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter requestParameter, Exception e) {
				try {
					balance.setText("加载数据失败!");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			@Override
			protected void cOnCompleted(RequestParameter requestParameter) {
				
			}
		});
	}
	
	/**
	 * The label is the plain prefix string followed by the amount and coin unit, with only the
	 * amount and unit coloured green.
	 */
	private void initBalance(String b) {
		int greenColor = getResources().getColor(R.color.green_theme_color);
		String leave = getString(R.string.string_request_answer_balance_leave);
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(leave);
		String balance = b + getString(R.string.string_dalnebex_coin);
		SpannableString ss = new SpannableString(balance);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(greenColor);
		ss.setSpan(foregroundColorSpan, 0, balance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(ss);
		this.balance.setText(ssb);
	}

	/**
	 * The template must contain %1$s before %2$s. Replacing the first placeholder shifts later
	 * text by num's length minus 4, so the second index is corrected. Example: template A%1$sB%2$s
	 * with num "1" gives indexNum 1, ssb becomes A1B%2$s, and indexPrice = 6 - 4 + 1 = 3, where
	 * %2$s now starts.
	 */
	private void initPriceView(String num, String p) {
		// This local price is the template string; the TextView field of the same name is reached
		// through this.price.
		String price = getString(R.string.string_request_answer_unit_price);
		int greenColor = getResources().getColor(R.color.green_theme_color);
		String unitPrice = p + getString(R.string.string_dalnebex_coin);
		int indexNum = price.indexOf("%1$s");
		SpannableStringBuilder ssb = new SpannableStringBuilder(price);
		SpannableString ssNum = new SpannableString(num);
		ForegroundColorSpan foregroundColorSpanNum = new ForegroundColorSpan(greenColor);
		ssNum.setSpan(foregroundColorSpanNum, 0, num.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.replace(indexNum, indexNum + "%1$s".length(), ssNum);
		
		SpannableString ssPrice = new SpannableString(unitPrice);
		ForegroundColorSpan foregroundColorSpanPrice = new ForegroundColorSpan(greenColor);
		ssPrice.setSpan(foregroundColorSpanPrice, 0, unitPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int indexPrice = price.indexOf("%2$s") - "%1$s".length() + ssNum.length();
		ssb.replace(indexPrice, indexPrice + "%2$s".length(), ssPrice);
		
		this.price.setText(ssb);
	}
	
	private boolean needAlert(){
		String text = requestTxt.getText().toString().trim();
		
		// && binds tighter than ||, so this is true for an existing image file or for non-blank
		// text.
		return !TextUtils.isEmpty(savePath) && new File(savePath).exists() || !TextUtils.isEmpty(text);
	}
	
	@Override
	public void onBackPressed() {
		if(needAlert()){
			MessageDialogYesNo dialog = new MessageDialogYesNo(AnswerDelayActivity.this);
			dialog.build(new MessageDialogListener() {
				
				@Override
				public void confirm() {
					if(!TextUtils.isEmpty(savePath)) { 
			    		File f = new File(savePath);
			    		if(f.exists()) f.delete();
			    	}
					finish();
				}

				@Override
				public void cancel() {
					
				}
			}, getString(R.string.string_confirm), getString(R.string.cancel))
			.setContent("取消限时答疑提问？")
			.showAtLocation((View) findViewById(R.id.ll_root), Gravity.CENTER, 0, 0);
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    if(resultCode == RESULT_OK){
	    	if(requestCode == PROCESS_PIC_REQUEST_CODE){
	    		Bitmap bitmap = BitmapFactory.decodeFile(savePath);
	    		// If the file cannot be decoded, the screen is left as it was.
	    		if(bitmap != null) {
	    			takePic.setImageBitmap(bitmap);
	    			takePic.setScaleType(ScaleType.CENTER_CROP);
	    			picDel.setVisibility(View.VISIBLE);
	    			// Replaces the picker listener, so a tap on the preview opens the image in
	    			// view mode until iv_pic_del restores the picker.
	    			takePic.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AnswerDelayActivity.this , PictureProcessActivity.class);
							intent.putExtra(PictureProcessActivity.PICTURE_PATH, savePath);
							intent.putExtra(PictureProcessActivity.PROCESS_MODE, PictureProcessActivity.PROCESS_MODE_VIEW);
							startActivity(intent);
						}
					});
	    		}
	    	} else {
	    		// Results the camera helper does not recognise are ignored.
	    		if(camera != null && camera.isActivityResult(requestCode)) {
		        	// The dialog is not cancellable, so the user waits until the background work
		        	// sends PICTURE_READY or dismisses it.
		        	if(pbDialog == null) {
						pbDialog = new ProgressDialog(this);
						pbDialog.setMessage("正在压缩图片...");
						pbDialog.setIndeterminate(true);
						pbDialog.setCancelable(false);
					}
					if(!pbDialog.isShowing())
						pbDialog.show();
		        	
		        	new Thread(new Runnable() {
						@Override
						public void run() {
							// camera.onActivityResult runs off the UI thread. true leads to
							// PICTURE_READY, while false only dismisses the dialog through
							// mHandler.post.
							if(camera.onActivityResult(requestCode, resultCode, data))
								mHandler.sendEmptyMessage(PICTURE_READY);
							else
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										pbDialog.dismiss();
									}
								});
						}
					}).start();
		        }
	    	}
		} else {
			reset();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private final int PICTURE_READY = 0X41;
	private final int PROCESS_PIC_REQUEST_CODE = 17;
	
	/**
	 * Created together with the activity, so it is tied to the main thread's looper, and messages
	 * sent from the upload, parser and compression threads are handled there.
	 * super.dispatchMessage runs first, then the switch on msg.what.
	 */
	private Handler mHandler = new Handler(){
        public void dispatchMessage(Message msg){
        	super.dispatchMessage(msg);
        	switch (msg.what) {
			case PICTURE_READY:
	        	if(pbDialog != null)
	        		pbDialog.dismiss();
	        	
				Intent intent = new Intent(AnswerDelayActivity.this , PictureProcessActivity.class);
	            intent.putExtra(PictureProcessActivity.PICTURE_PATH, savePath);
	            intent.putExtra(PictureProcessActivity.PROCESS_MODE, PictureProcessActivity.PROCESS_MODE_EDIT);
	            // The edited image comes back to onActivityResult under PROCESS_PIC_REQUEST_CODE.
	            startActivityForResult(intent, PROCESS_PIC_REQUEST_CODE);
				break;
			case 51:
				Question q = (Question) msg.obj;
				calculatePay(q);
				break;
			case 18:
				// Shared failure path of the submission: toast msg.obj or the default text, then
				// restore the button, spinner and title.
				AlertUtils.showToast(AnswerDelayActivity.this, msg.obj != null ? msg.obj.toString() : "暂时不能提问题。");
				submit.setEnabled(true);
				getMenu().progress(false);
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				break;
			case 17:
				// On success the success screen is opened and the idle state is restored, while
				// this activity stays open.
				startActivity(new Intent(AnswerDelayActivity.this , AnswerDelaySuccessActivity.class));
				submit.setEnabled(true);
				getMenu().progress(false);
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				break;
			case 34:
				// The percentage is scaled by 99, so the title never shows 100 during the upload.
				// Example: arg1 500 and arg2 1000 give 500 * 99 / 1000 = 49.5, which is truncated
				// to 49.
				getMenu().menu_title.setCurrentText(getString(R.string.string_request) + (int)(((float)msg.arg1 * (float)99 / (float)msg.arg2)) + "%");
				break;
			case 19:
			// Both codes only restore the idle state, with no toast.
			case 20:
				submit.setEnabled(true);
				getMenu().progress(false);
				getMenu().menu_title.setCurrentText(getString(R.string.string_request));
				break;
			default:
				break;
			}
        	
        }
	};
	
	@Override
	protected void onPause() {
		// Hides the soft keyboard before the screen loses focus.
		closeKeyboard();
		super.onPause();
	}
	private void closeKeyboard(){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The text field's window token tells the input method which window's keyboard to hide.
		imm.hideSoftInputFromWindow(requestTxt.getWindowToken(), 0);
	}
	
	@Override
	protected PageInfo trackPage() {
		// Page name and path this screen reports for tracking.
		return new PageInfo("限时答疑", "/AnswerLimit");
	}

}

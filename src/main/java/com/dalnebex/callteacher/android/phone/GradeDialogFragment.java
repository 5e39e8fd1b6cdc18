/*
 * Builds a single-choice dialog of school grades and stores the chosen grade in the "userInform"
 * preferences. getGradeInfo reads the grade JSON, falling back to a built-in tree, plus the saved
 * answer-grade id. generateGradeData flattens that tree into matching name and id arrays and the
 * index to preselect. On a pick, the click handler saves the id and name under four keys, switches
 * the host to a new SubjectFragment, notifies DispatcherCenter and dismisses. The host must be a
 * ParentActivity, because the handler casts getActivity() to it.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.fragment.SubjectFragment;
import com.dalnebex.callteacher.datastructure.GradeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 年级选择对话框
 * 
 * 
 */
public class GradeDialogFragment extends DialogFragment {

	private static final String TAG = "GradeDialogFragment";

	/**
	 * Top-level group names compared with each group's "name"; generateGradeData keeps children
	 * only from the XIAOXUE and CHUZHONG groups.
	 */
	private static final String XIAOXUE = "小学";
	private static final String CHUZHONG = "初中";
	private static final String GAOZHONG = "高中";
	private static final String DAXUE = "大学";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog dialog;
		GradeInfo gradeInfo = getGradeInfo(getActivity());
		// Null means the grade JSON could not be parsed, so the dialog shows only an error title
		// and a close button.
		if (gradeInfo == null) {
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle("获取年级信息出错").setNegativeButton("关闭", null).create();
		} else {
			// items and values are index-aligned, so the clicked position indexes both.
			final String[] items = gradeInfo.gradeNames;
			final Integer[] values = gradeInfo.gradeValues;
			final int selected = gradeInfo.selectedIndex;
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle("更改答疑年级")
					.setSingleChoiceItems(items, selected,
					// 选项
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The preselected grade that already equals the saved answer
									// grade only refreshes the subject view, with no write; a
									// missing saved value compares as unequal and takes the write
									// path.
									if (whichButton == selected && String.valueOf(values[whichButton]).equals(
											getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE)
													.getString("PREF_KEY_ANSWER_GRADE", null))) {
										((ParentActivity) getActivity())
												.switchContent(SubjectFragment
														.newInstance());
										DispatcherCenter.getInstance().notifySubject();
										dismiss();
										return;
									}

									Integer gradeId = values[whichButton];
									String gradeName = items[whichButton];
									SharedPreferences pref = getActivity().getSharedPreferences("userInform",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									// 年级数据更新到userInform和答疑设置中
									// 选择的的年级也需要存储在userInform中
									editor.putInt("gradeID", gradeId.intValue());
									editor.putString("grade_name", gradeName);

									editor.putString("PREF_KEY_ANSWER_GRADE", String.valueOf(gradeId));
									editor.putString("PREF_KEY_ANSWER_GRADE_NAME", gradeName);
									// commit writes synchronously, so the new grade is stored
									// before the fragment switch and notification below.
									editor.commit();
									
									((ParentActivity) getActivity())
											.switchContent(SubjectFragment
													.newInstance());
									DispatcherCenter.getInstance().notifySubject();
									
									dismiss();
								}
							}).create();

		}

		return dialog;
	}

	public static final GradeInfo getGradeInfo(Activity activity) {
		// 年级默认值为完整的年级结构数据
		SharedPreferences pref = activity
				.getSharedPreferences("userInform",0);
		// The built-in tree is the default when "grade_date" has never been saved.
		String gradeData=pref.getString("grade_date", "{\"data\":[{\"name\":\"小学\",\"id\":1,\"children\":[{\"name\":\"一年级\",\"id\":2},{\"name\":\"二年级\",\"id\":3},{\"name\":\"三年级\",\"id\":4},{\"name\":\"四年级\",\"id\":5},{\"name\":\"五年级\",\"id\":6},{\"name\":\"六年级\",\"id\":7}]},{\"name\":\"初中\",\"id\":8,\"children\":[{\"name\":\"六年级\",\"id\":9},{\"name\":\"七年级\",\"id\":10},{\"name\":\"八年级\",\"id\":11},{\"name\":\"九年级\",\"id\":12}]},{\"name\":\"高中\",\"id\":13,\"children\":[{\"name\":\"高一\",\"id\":14},{\"name\":\"高二\",\"id\":15},{\"name\":\"高三\",\"id\":16}]},{\"name\":\"中专技校\",\"id\":17},{\"name\":\"大学\",\"id\":18,\"children\":[{\"name\":\"大一\",\"id\":19},{\"name\":\"大二\",\"id\":20},{\"name\":\"大三\",\"id\":21}]}]}");
		// A blank stored value is replaced by the built-in tree and the key removed, so later
		// reads fall straight to the default.
		if(gradeData==null||gradeData.trim().isEmpty()){
			gradeData = "{\"data\":[{\"name\":\"小学\",\"id\":1,\"children\":[{\"name\":\"一年级\",\"id\":2},{\"name\":\"二年级\",\"id\":3},{\"name\":\"三年级\",\"id\":4},{\"name\":\"四年级\",\"id\":5},{\"name\":\"五年级\",\"id\":6},{\"name\":\"六年级\",\"id\":7}]},{\"name\":\"初中\",\"id\":8,\"children\":[{\"name\":\"六年级\",\"id\":9},{\"name\":\"七年级\",\"id\":10},{\"name\":\"八年级\",\"id\":11},{\"name\":\"九年级\",\"id\":12}]},{\"name\":\"高中\",\"id\":13,\"children\":[{\"name\":\"高一\",\"id\":14},{\"name\":\"高二\",\"id\":15},{\"name\":\"高三\",\"id\":16}]},{\"name\":\"中专技校\",\"id\":17},{\"name\":\"大学\",\"id\":18,\"children\":[{\"name\":\"大一\",\"id\":19},{\"name\":\"大二\",\"id\":20},{\"name\":\"大三\",\"id\":21}]}]}";
			pref.edit().remove("grade_date").commit();
		}
		// -1 when no answer grade is saved; no id in the default data is -1, so the first entry
		// stays selected.
		int gradeId = Integer.parseInt(pref.getString("PREF_KEY_ANSWER_GRADE", "-1"));
		GradeInfo gradeInfo = GradeDialogFragment.generateGradeData(gradeData,
				gradeId);
		return gradeInfo;
	}

	/**
	 * Returns null on any parse error, such as a missing "data" array, which fails at length() and
	 * is caught below.
	 */
	public static final GradeInfo generateGradeData(String gradeData, int gradeId) {

		try {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<Integer> values = new ArrayList<Integer>();

			GradeInfo info = new GradeInfo();

			// 生成年级对话框所需要的数据
			JSONObject obj = new JSONObject(gradeData);
			JSONArray jsonArray = obj.optJSONArray("data");
			// 年级分组信息
			int len = jsonArray.length();

			// Index 0 is preselected when gradeId matches no child.
			info.selectedIndex = 0;
			for (int i = 0; i < len; ++i) {
				JSONObject gradeTop = (JSONObject) jsonArray.opt(i);
				String nameTop = gradeTop.optString("name");
				JSONArray childJsonArray = gradeTop.optJSONArray("children");
				// Groups without children, such as id 17 in the default data, add no entries.
				if (childJsonArray == null) {
					continue;
				}

				if ( nameTop.equals(XIAOXUE)|| nameTop.equals(CHUZHONG)) {
					// 过滤掉中专技校（没有更深的子级title），以及小学和初中以外的年级
					int childLen = childJsonArray.length();
					for (int j = 0; j < childLen; ++j) {
						JSONObject child = (JSONObject) childJsonArray.opt(j);
						// The label joins group and child names; the first default child gives "小学
						// 一年级" with id 2.
						String name = nameTop + " " + child.optString("name");
						Integer value = child.optInt("id");
						if (gradeId == value) {
							// values.size() before the add is this entry's index; for gradeId 9,
							// the six 小学 entries take 0–5, so the first 初中 child gets 6.
							info.selectedIndex = values.size();
						}

						names.add(name);
						values.add(value);
					}
				}
			}
			// 返回生成的年级数据（用于创建年级对话框）
			info.gradeNames = names.toArray(new String[0]);
			info.gradeValues = values.toArray(new Integer[0]);
			return info;
		} catch (Exception e) {
			// The error is logged and null is returned, which makes the dialog show its error
			// title.
			Log.d(TAG, "loading grade info error", e);
		}
		return null;
	}

}

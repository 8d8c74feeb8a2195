/*
 * Settings screen built on a ListView of four rows (notification on/off, notification interval,
 * update check, About) plus a footer that holds a logout button. onCreate fills the row maps in
 * setMapListItem, binds them through a SimpleAdapter with a custom ViewBinder, and
 * ItemClickListener routes each row tap by the ItemType stored in that row's map. Each setting
 * change shown here is written to the custom_soft_parameter preferences with a synchronous
 * commit() before a com.obrobex.news.notifcation.start broadcast is sent. Logout follows the same
 * order with the logininfo preferences, then switches to LoginActivity.
 */
package com.obrobex.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.service.ImageService;
import com.obrobex.service.UpdateService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This screen lists the notification switch, the notification interval, the update check and the
 * About entry. It also holds the logout button. Each change is saved to custom_soft_parameter and
 * then broadcast.
 */
public class SoftParameterSetActivity extends BaseActivity{
	private static final String TAG="SoftParameterSetActivity";
	private ListView listView;
	/**
	 * ItemType tags that setMapListItem stores in each row map and ItemClickListener switches on;
	 * the tag picks the action, not the row's position, so rows can be reordered as long as each
	 * map keeps its tag.
	 */
	private static final int ITEM_NOTIFICATION_ISUSE=1;
	private static final int ITEM_NOTIFICATION_TIME=2;
	private static final int ITEM_SOFT_CHECKVERSION =3;
	private static final int ITEM_SOFT_ABOUT =4;
	
	/**
	 * Row data behind the SimpleAdapter; each map holds ItemTitle, ItemDescription, ItemCheckBox
	 * and ItemType, and insertion order is display order. The maps are filled once in onCreate and
	 * are not changed when a setting changes.
	 */
	ArrayList<HashMap<String, Object>> listItem; //设置列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.softparaset);
		
		ImageView imageViewTitleBg=(ImageView) findViewById(R.id.paraset_title_bg);
		imageViewTitleBg.setBackgroundDrawable(this.getResources().getDrawable(ImageService.GetImageIDByName("title_bg", this)));
		
		//返回
		Button backBtn=(Button)findViewById(R.id.btn_paraset_back);
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoftParameterSetActivity.this.onBackPressed();
			}
		});
		 
		listView=(ListView) findViewById(R.id.soft_listview);
		listItem=new ArrayList<HashMap<String,Object>>();
		setMapListItem();//初始化listItem，添加所有列表项
		
		// Maps three keys to the row's title, description and checkbox views; ItemType has no view
		// and is read only by the click listener.
		SimpleAdapter mSimpleAdapter=new SimpleAdapter(this, listItem,
				R.layout.softparaset_listitem,
				new String[]{"ItemTitle","ItemDescription","ItemCheckBox"},//HashMap对应key
				new int[]{R.id.soft_itemtitle,R.id.soft_itemdescription,R.id.soft_checkbox});//与Item中对应的TextView和CheckBox id
		//自定义View的绑定器
		mSimpleAdapter.setViewBinder(new ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Returning true tells SimpleAdapter the view is already bound; returning false
				// lets its default binding run, so text views still receive their strings after
				// the visibility change below.
				boolean isSuccess=false;
				// CheckBox is tested first because it is itself a TextView and would otherwise
				// fall into the text branch.
				if((view instanceof CheckBox)){
					// Only the notification row carries "1" or "0"; the other rows carry "" for
					// this key, so isSuccess stays false and SimpleAdapter's default binding
					// handles their checkbox.
					if(data.toString().equals("1")||data.toString().equals("0")){
						CheckBox checkBoxView=(CheckBox)view;
						view.setVisibility(View.VISIBLE);
						checkBoxView.setText("");
						if(data.toString().equals("1")){
							checkBoxView.setChecked(true);
						}else{
							checkBoxView.setChecked(false);
						}
						//checkbox的本函数优先级高，所以需要再设置一次。
						checkBoxView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								itemNotificationStartOrEnd((CheckBox)v, "checkbox");
							}
						});
						isSuccess=true;
					}
				}else if(view instanceof TextView){
					// An empty string hides the view, so the update-check and About rows, whose
					// description is "", show only a title.
					if(data.toString().equals("")){
						view.setVisibility(View.GONE);
					}else{
						view.setVisibility(View.VISIBLE);
					}
				}
				return isSuccess;
			}
		});
		
		View footerView=View.inflate(this, R.layout.softparaset_footer, null); 
		// The footer is added before setAdapter, since older Android versions reject addFooterView
		// once an adapter is set; getAdapter then returns a wrapper adapter that includes the
		// footer.
		listView.addFooterView(footerView);
		
		listView.setAdapter(mSimpleAdapter);
		listView.setOnItemClickListener(new ItemClickListener());
		ListAdapter listAdapter=listView.getAdapter();
		// setAdapter has just run, so this check passes and the logout handler is attached.
		if(listAdapter!=null){
			Button btnLogOut=(Button) findViewById(R.id.btn_more_logout);
			//注销事件
			btnLogOut.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SoftParameterSetActivity.this);
					builder.setTitle(R.string.alert_title);
					builder.setMessage(R.string.logout_confirm);
					builder.setPositiveButton(R.string.alert_sure,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//修改存储的登录信息
							final SharedPreferences preferences=getSharedPreferences
									("logininfo", MODE_PRIVATE);
							// isloginin is cleared with a synchronous commit before the broadcast,
							// so anything that reads these preferences on receipt sees the
							// logged-out state.
							Editor editor=preferences.edit();
							editor.putBoolean("isloginin", false);
							editor.commit();
							//发送通知设置广播
							Intent notificationIntent=new Intent();
							notificationIntent.setAction("com.obrobex.news.notifcation.start");
							sendBroadcast(notificationIntent);
							//跳转
							Intent intent=new Intent(SoftParameterSetActivity.this,LoginActivity.class);
							intent.putExtra("mode", "reload");
							SoftParameterSetActivity.this.startActivity(intent);
							SoftParameterSetActivity.this.finish();
							MainActivity._Instance.finish();
						}
					});
					builder.setNegativeButton(R.string.alert_cancle,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Not cancelable, so the dialog ends only through one of its two buttons.
					builder.setCancelable(false);
					builder.create();
					builder.show();
				}
			});
		}
	}
	
	//设置列表
	private void setMapListItem(){
		//读存储
		SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
		// A missing key defaults to true, so a fresh install shows notifications as on and the
		// row's checkbox value as "1".
		boolean notifyIsStart=preferences_soft.getBoolean("notifyIsStart", true);
		
		HashMap<String, Object> mapList=new HashMap<String, Object>();
		//是否接收通知
		mapList.put("ItemTitle", getString(R.string.soft_para_setnotification_isuser));
		// The description repeats the state; for example, with notifyIsStart false it ends in
		// (已关闭) and ItemCheckBox is "0".
		mapList.put("ItemDescription", getString(R.string.soft_para_setnotification_isuser_des)+(notifyIsStart?"(已打开)":"(已关闭)"));
		mapList.put("ItemCheckBox", notifyIsStart?"1":"0");
		mapList.put("ItemType", ITEM_NOTIFICATION_ISUSE);
		listItem.add(mapList);
		//通知提醒间隔时间
		mapList=new HashMap<String, Object>();
		mapList.put("ItemTitle", getString(R.string.soft_para_setnotification_title));
		mapList.put("ItemDescription", getString(R.string.soft_para_setnotification_title_des));
		mapList.put("ItemCheckBox","");
		mapList.put("ItemType", ITEM_NOTIFICATION_TIME);
		listItem.add(mapList);
		//检查更新
		mapList=new HashMap<String, Object>();
		mapList.put("ItemTitle", getString(R.string.update_list_title));
		mapList.put("ItemDescription","");
		mapList.put("ItemCheckBox","");
		mapList.put("ItemType", ITEM_SOFT_CHECKVERSION);
		listItem.add(mapList);
		
		//关于
		mapList=new HashMap<String, Object>();
		mapList.put("ItemTitle", getString(R.string.soft_about_titlename));
		mapList.put("ItemDescription","");
		mapList.put("ItemCheckBox","");
		mapList.put("ItemType", ITEM_SOFT_ABOUT);
		listItem.add(mapList);
		
	}
	
	/**
	 * 通知提醒开关的选中切换
	 * @param checkBox
	 * @param type: list , checkbox
	 */
	private void itemNotificationStartOrEnd(CheckBox checkBox,String type){
		// A row tap (type "list") does not reach the checkbox, so the box is flipped here; a
		// checkbox click has already flipped it. For example, an unchecked box and a row tap give
		// a checked box, a description ending in (已打开), and notifyIsStart stored as true.
		if(!type.equals("checkbox")){//本方法优先级高于checkbox的相关事件，所以需要进行判断。
			if(checkBox.isChecked()){
				checkBox.setChecked(false);
			}else{
				checkBox.setChecked(true);
			}
		}
		// Relies on the row layout nesting the checkbox two levels below a LinearLayout that also
		// contains soft_itemdescription; changing that nesting breaks this cast and lookup.
		TextView textDescription=(TextView) (((LinearLayout) checkBox.getParent().getParent())
				.findViewById(R.id.soft_itemdescription));
		
		String descriptionText=getString(R.string.soft_para_setnotification_isuser_des)
				+(checkBox.isChecked()?"(已打开)":"(已关闭)");
		textDescription.setText(descriptionText);
		
		SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
		Editor editor=preferences_soft.edit();
        // The value is read from the box after any flip, so the stored preference, the description
        // and the checkbox agree.
        editor.putBoolean("notifyIsStart", checkBox.isChecked());
        editor.commit();
        //发送通知设置广播
		Intent notificationIntent=new Intent();
		notificationIntent.setAction("com.obrobex.news.notifcation.start");
		sendBroadcast(notificationIntent);
	}
	
	//设置通知间隔时间 
	private void itemNotificationTime(String msgTitle){
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.soft_notify_dialog, null);//加载dialog布局文件
		
		SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
		// The interval is stored as the text the user typed or picked; when the key is absent, the
		// resource default is shown instead.
		String timer_interval=preferences_soft.getString("notifyCheckInterval", getString(R.string.soft_para_setnotification_defaultTime));
		final EditText textEdit=(EditText) textEntryView.findViewById(R.id.soft_notify_edit);
		textEdit.setText(timer_interval);
		
		final TextView textAlert=(TextView) textEntryView.findViewById(R.id.soft_notify_alert);
		textAlert.setVisibility(View.GONE);
		
		//选项是否选中逻辑，需要根据读取到的参数进行判断。
		RelativeLayout layoutSelect1=(RelativeLayout) textEntryView.findViewById(R.id.soft_notify_edit_select1_relativelayout);
		final RadioButton radioButton1=(RadioButton) textEntryView.findViewById(R.id.radio_select1);
		RelativeLayout layoutSelect2=(RelativeLayout) textEntryView.findViewById(R.id.soft_notify_edit_select2_relativelayout);
		final RadioButton radioButton2=(RadioButton) textEntryView.findViewById(R.id.radio_select2);
		RelativeLayout layoutSelect3=(RelativeLayout) textEntryView.findViewById(R.id.soft_notify_edit_select3_relativelayout);
		final RadioButton radioButton3=(RadioButton) textEntryView.findViewById(R.id.radio_select3);
		RelativeLayout layoutSelect4=(RelativeLayout) textEntryView.findViewById(R.id.soft_notify_edit_select4_relativelayout);
		final RadioButton radioButton4=(RadioButton) textEntryView.findViewById(R.id.radio_select4);
		// All four are cleared first, then at most one is checked by exact string match; a stored
		// value such as "15" or "5.0" leaves none selected.
		radioButton1.setChecked(false);
		radioButton2.setChecked(false);
		radioButton3.setChecked(false);
		radioButton4.setChecked(false);
		if(timer_interval.equals("5")){
			radioButton1.setChecked(true);
		}
		if(timer_interval.equals("10")){
			radioButton2.setChecked(true);
		}
		if(timer_interval.equals("30")){
			radioButton3.setChecked(true);
		}
		if(timer_interval.equals("60")){
			radioButton4.setChecked(true);
		}
		
		builder.setTitle(msgTitle)//设置对话框的标题 
				.setView(textEntryView)//设置对话框的内容为textEntryView
				.setPositiveButton(getString(R.string.alert_sure), new DialogInterface.OnClickListener() {
					//为对话框设置肯定消息按钮以及处理事件 
					public void onClick(DialogInterface dialog, int whichButton) {
		                Field field = null;  
		                try {  
		                    // Reaches the private mShowing flag declared on the dialog's
		                    // superclass. AlertDialog dismisses itself after a button click, and
		                    // that dismissal skips a dialog whose mShowing is false, so setting it
		                    // false below keeps the dialog open with the error shown, while true
		                    // lets it close.
		                    field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
		                    field.setAccessible(true);  
		                } catch (Exception e) {  
		                	Log.e("SOFTPARAMETER",e.getMessage());
		                }  
		                EditText intervalTime=(EditText) textEntryView.findViewById(R.id.soft_notify_edit);
		                String strInterval=intervalTime.getText().toString();
		                // Input must parse as a double and be nonzero: "abc" or "" throws
		                // NumberFormatException, "0" or "0.0" throws explicitly, and both cases
		                // land in the catch; "15" or "2.5" is stored verbatim as text.
		                try {
		                	Double.parseDouble(strInterval);
		                	if(Double.parseDouble(strInterval)==0){
		                		throw new Exception();
		                	}
		                	SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
							Editor editor=preferences_soft.edit();
			                editor.putString("notifyCheckInterval", strInterval);
			                editor.commit();
							//发送通知设置广播
							Intent notificationIntent=new Intent();
							notificationIntent.setAction("com.obrobex.news.notifcation.start");
							sendBroadcast(notificationIntent);
			                try {  
			                	// True lets the pending button dismissal close the dialog after a
			                	// valid save.
			                	field.set(dialog, true);  
			                } catch (Exception e) {  
			                	Log.e("SOFTPARAMETER",e.getMessage());
			                }  
						} catch (Exception e) {
							// Invalid input shows the hint, stores nothing and sends no broadcast.
							TextView alertText=(TextView) textEntryView.findViewById(R.id.soft_notify_alert);
							alertText.setVisibility(View.VISIBLE);
			                try {  
			                	field.set(dialog, false);  
			                } catch (Exception ex) {  
			                	Log.e("SOFTPARAMETER",ex.getMessage());
			                }
						}
					}
		 });
		 builder.setNegativeButton(getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
			 
		     @Override  
		     public void onClick(DialogInterface dialogInterface, int i) {
		    	 try {  
		    		 // Resets mShowing to true so Cancel closes the dialog even after an invalid
		    		 // entry left the flag false.
		    		 Field field=dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");  
		    		 field.setAccessible(true);  
		    		 field.set(dialogInterface, true);//true: 关闭 false: 不关闭  
		         } catch (Exception e) {  
		             Log.e("SOFTPARAMETER",e.getMessage());
		         }
		     }  
		 });
		 // The dialog is created and shown before the option listeners are attached; the views
		 // were inflated above, so the listeners act on the dialog already on screen.
		 final AlertDialog dialog=builder.create();
		 dialog.show();
		 /*选项点击*/
		 layoutSelect1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("5");
				radioButton1.setChecked(true);
				radioButton2.setChecked(false);
				radioButton3.setChecked(false);
				radioButton4.setChecked(false);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "5");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		layoutSelect2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("10");
				radioButton1.setChecked(false);
				radioButton2.setChecked(true);
				radioButton3.setChecked(false);
				radioButton4.setChecked(false);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "10");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		layoutSelect3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("30");
				radioButton1.setChecked(false);
				radioButton2.setChecked(false);
				radioButton3.setChecked(true);
				radioButton4.setChecked(false);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "30");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		layoutSelect4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("60");
				radioButton1.setChecked(false);
				radioButton2.setChecked(false);
				radioButton3.setChecked(false);
				radioButton4.setChecked(true);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "60");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		radioButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("5");
				radioButton1.setChecked(true);
				radioButton2.setChecked(false);
				radioButton3.setChecked(false);
				radioButton4.setChecked(false);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "5");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		radioButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("10");
				radioButton1.setChecked(false);
				radioButton2.setChecked(true);
				radioButton3.setChecked(false);
				radioButton4.setChecked(false);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "10");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		radioButton3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("30");
				radioButton1.setChecked(false);
				radioButton2.setChecked(false);
				radioButton3.setChecked(true);
				radioButton4.setChecked(false);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "30");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
		radioButton4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textEdit.setText("60");
				textEdit.requestFocus();
				radioButton1.setChecked(false);
				radioButton2.setChecked(false);
				radioButton3.setChecked(false);
				radioButton4.setChecked(true);
				
				//写入存储
				SharedPreferences preferences_soft=getSharedPreferences("custom_soft_parameter", MODE_PRIVATE);
				Editor editor=preferences_soft.edit();
                editor.putString("notifyCheckInterval", "60");
                editor.commit();
				//发送通知设置广播
				Intent notificationIntent=new Intent();
				notificationIntent.setAction("com.obrobex.news.notifcation.start");
				sendBroadcast(notificationIntent);
				
				dialog.dismiss();
			}
		});
	}
	
	private void itemCheckExistsUpdate(){
		UpdateService mUpdateService = new UpdateService(this, null);
		try {
			// Any Throwable from the check, download or dialog is caught, logged and told to the
			// user, so a failed update check never closes the screen.
			if(mUpdateService.checkNeedUpdate()){
				// When an update is needed, the download and install are left to UpdateService and
				// no dialog is shown here.
				mUpdateService.downloadAndInstall();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.update_msg_title));
				builder.setMessage(getString(R.string.update_msg_isnewest));
				builder.setPositiveButton(getString(R.string.alert_sure),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Not cancelable, so the "already newest" message closes only through its button.
				builder.setCancelable(false);
				builder.create();
				builder.show();
			}
		} catch (Throwable e) {
			// The full stack trace is logged under TAG, and the user sees a long toast instead of
			// a dialog.
			Log.e(TAG, e.getMessage(), e);
			Toast.makeText(this, R.string.login_urlconnect, Toast.LENGTH_LONG).show();
		}
	}
	
	
	//关于
	private void itemSoftAbout(){
		// Opens SoftAboutActivity on top; this screen stays in the back stack.
		Intent aboutActivity=new Intent(this,SoftAboutActivity.class);
		startActivity(aboutActivity);
	}
	
	@Override
	public void onBackPressed() {
		// Only delegates to the base class; the title bar's back button also calls this method, so
		// back handling added here covers both paths.
		super.onBackPressed();
	}
	/************事件分发*****************/
	private final class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The row is read back from the adapter rather than from listItem; with no header
			// views, position equals the row's index in listItem.
			ListView lView=(ListView) parent;
			HashMap<String, Object> data=(HashMap<String, Object>) lView.getItemAtPosition(position);
			// ItemType is stored as an Integer and parsed from its string form; for example, the
			// third row yields 3 and runs the update check.
			int itemType=Integer.parseInt(data.get("ItemType").toString());
			String itemTitle=data.get("ItemTitle").toString();
			switch (itemType) {
			case ITEM_NOTIFICATION_ISUSE://是否接收通知的切换
				// The checkbox is taken from the tapped row view, and "list" makes
				// itemNotificationStartOrEnd flip it, since a row tap leaves it unchanged.
				CheckBox checkBoxView=(CheckBox) view.findViewById(R.id.soft_checkbox);
				itemNotificationStartOrEnd(checkBoxView,"list");
				break;
			case ITEM_NOTIFICATION_TIME://通知提醒间隔时间
				// The row title becomes the dialog title.
				itemNotificationTime(itemTitle);
				break;
			case ITEM_SOFT_CHECKVERSION:// 软件版本检测
				itemCheckExistsUpdate();
				break;
			case ITEM_SOFT_ABOUT:// 关于
				itemSoftAbout();
				break;
			default:
				break;
			}
		}
		
	}
	
}

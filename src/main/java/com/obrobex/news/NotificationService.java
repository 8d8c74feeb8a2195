/*
 * An Android background service that either polls a news server for new items or arms a repeating
 * alarm, depending on the "type" extra of each start request. A "getmsg" request builds a request
 * URL from the server address and user ID in the "logininfo" preferences. It sends that request
 * and posts one status-bar notification for each returned news item whose unread count is
 * positive. The last-seen server timestamp for each user is kept in the "custom_soft_parameter"
 * preferences. Any other request sets or cancels an elapsed-time alarm that broadcasts the
 * receivemsg action at the configured interval.
 */
package com.obrobex.news;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.obrobex.service.MobileDateService;
import com.obrobex.service.NetWorkService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationService extends Service{
	 private static final String TAG = "NotificationService";
	 private NotificationManager notificationManager;
	 private Notification notification;
	 /**
	  * Static list of notified item IDs, replaced with an empty list in each onCreate. The same ID
	  * is added again each time it is notified.
	  */
	 public static ArrayList<String> list=null;

	 /**
	  * Decides between arming and cancelling the alarm. It is overwritten on every non-"getmsg"
	  * start before it is read.
	  */
	 private boolean started=true;                
	 /**
	  * Check interval in minutes as text, parsed as a double wherever it is used.
	  */
	 private String timer_interval; 
	 
	 
	 @Override
	public void onCreate() {
		super.onCreate();
		list = new ArrayList<String>();
		
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent when it restarts the service, and the service then
		// does no work.
		if(null==intent){
			return super.onStartCommand(intent, flags, startId);
		}
		String type=intent.getStringExtra("type");
		SharedPreferences preferences=getSharedPreferences("logininfo", MODE_PRIVATE);
		
		if("getmsg".equals(type)){
			String servicetemp=preferences.getString("serverip", "");
	        if(!servicetemp.equals("") && servicetemp.indexOf("http")<0){
	        	servicetemp = "http://"+servicetemp;
	        }
	        String userid=preferences.getString("userid", "");
			String url=servicetemp+this.getString(R.string.url_news_service);
			SharedPreferences preferences_soft = getSharedPreferences("custom_soft_parameter", Context.MODE_PRIVATE);
			
			String notifyPushMode=preferences_soft.getString("notifyPushMode", "1");//消息推送模式(1：自以为是模式；0：最新时间戳)
			HashMap<String, Object>result=null;
			String lastchecktime="";
			NetWorkService netWorkService=new NetWorkService();
			// With no network, result stays null and no preferences or notifications change.
			if(netWorkService.isNetEnable(NotificationService.this))
			{
				 String serviceUrl=url+"?handlertype=date_notify&userid="+userid;
                 
			         // Only mode "1" sends lastchecktime; any other mode sends just the handler
			         // type and user ID.
			         if(notifyPushMode.equals("1"))
			         {
			        	 lastchecktime=preferences_soft.getString(userid+"_notifyPush_time", "0");
			        	 // "0" means no timestamp is stored for this user yet, so the server's
			        	 // latest time is fetched and saved first. If that fetch throws, the value
			        	 // stays "0" and is sent as is.
			        	 if(lastchecktime.equals("0"))
			        	 {
			        		    //先获取服务器最新时间戳，然后存到本地，为了下次取值做比对并保存
			        		    //获取服务器最新时间戳
			                     String lasttimeUrl=url+"?handlertype=date_getlasttime&userid="+userid;
			                     MobileDateService _service=new MobileDateService();
			                   
			                     HashMap<String, Object> result2=null;
			                     try {
									result2=_service.GetResult(lasttimeUrl, 3);
									// A null result or a missing "date" key throws, and the catch
									// below logs it.
									lastchecktime=result2.get("date").toString();
									
									SharedPreferences.Editor editor = preferences_soft.edit();
			                    	  
			            	    	editor.putString(userid+"_notifyPush_time", lastchecktime);
			        			
			            	    	editor.commit();
								} catch (Throwable e) {
									Log.e(TAG, e.getMessage(), e);
									
								}  
			        		    
			        	 }
			        	
			        	 // Encodes the timestamp so characters such as spaces survive in the query
			        	 // string; a space becomes "+".
			        	 lastchecktime=URLEncoder.encode(lastchecktime);
			        	 serviceUrl+="&lastchecktime="+lastchecktime;
			         }
			         
					MobileDateService service=new MobileDateService();
					try {
						
						
						// Closes any connection left in the shared static field before a new
						// notify request is started.
						if(MobileDateService.connNotify2!=null) MobileDateService.connNotify2.disconnect();
						result=service.GetNotifyResult2(serviceUrl);
						
						
						
						
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage(), e);
						
					}
					
				      
			}
			if(result!=null)
			{
				// Each key appears at most once in the map. "info" saves the server's date so the
				// next mode-1 poll sends it as lastchecktime, and "news" describes one item to
				// notify.
				for (Map.Entry<String, Object> entry : result.entrySet()) {
					String name = entry.getKey();
					HashMap<String, String> data=(HashMap<String, String>)entry.getValue();
					if(name.equals("info"))
					{
						String date=data.get("date").toString();
						SharedPreferences.Editor editor = preferences_soft.edit();
                  	  
		            	editor.putString(userid+"_notifyPush_time", date);
		        			
							
		            	editor.commit();
						
					}
					else if(name.equals("news"))
					{    
						String title=this.getString(R.string.app_name);
						
						
						String id=data.get("ID").toString();
						
						String webPartID=data.get("WebPartID").toString();
						String webPartName=data.get("WebPartName").toString();
						String ilID=data.get("IlID").toString();
						String dcID=data.get("DcID").toString();
						String dcTitle=data.get("DcTitle").toString();
						String isShowComment=data.get("IsShowComment").toString();
						String isAllowComment=data.get("IsAllowComment").toString();
						String commentCount=data.get("CommentCount").toString();
						String createTime=data.get("CreateTime").toString();
						
						
						// A count of zero or less posts nothing and does not add the ID to the
						// list.
						int count=Integer.parseInt(data.get("Count").toString());
						if(count>0)
						{
							list.add(id);
							// 创建通知    
			                // 获取系统的通知管理器  
							notificationManager = (NotificationManager) this  
			                        .getSystemService(Context.NOTIFICATION_SERVICE);  
							// 创建一个通知  
			                notification = new Notification(); 
			                
			                //如果位0 表示既不是持续通知，也不可以被清除,我们将其设置成清除就不会显示了
			                notification.flags = Notification.FLAG_AUTO_CANCEL;  
			                // 创建通知时在状态栏上的图标  
			                notification.icon = R.drawable.notify_icon;  
			                // 创建通知时在状态栏上的广告语  
			                notification.tickerText = dcTitle;  
			                // 设置声音，lights  
			                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;  
			                // 设置通知状态条上显示的时间  
			                notification.when = System.currentTimeMillis();  
			                // 当服务显示的实现上点击事件  
			               Intent notifyintent=new Intent(this,MainActivity.class);
			               // Brings an existing MainActivity to the top, clearing activities above
			               // it, rather than stacking another copy.
			               notifyintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			               //标识打开通知
			               notifyintent.putExtra("type", "notification");
			               //网页ID
			               notifyintent.putExtra("webpartid", webPartID);
			               //网页名称
			               notifyintent.putExtra("webpartname", webPartName);
			               //网页
			               notifyintent.putExtra("ilid", ilID);
			               //文档id
			               notifyintent.putExtra("dcid", dcID);
			               //文档名称
			               notifyintent.putExtra("dctitle", dcTitle);
			               //是否显示评论
			               notifyintent.putExtra("isshowcomment", isShowComment);
			               //是否允许评论
			               notifyintent.putExtra("isallowcomment", isAllowComment);
			               //评论个数
			               notifyintent.putExtra("commentcount", commentCount);
			               //更新时间
			               
			               notifyintent.putExtra("createtime", createTime);
			               //未读数
			               notifyintent.putExtra("count", count);
			               
			                // The item ID is both the notification ID and the request code. A
			                // later notification for the same ID replaces the shown one, and
			                // FLAG_UPDATE_CURRENT swaps in the new extras.
			                PendingIntent pintent=PendingIntent.getActivity(this, Integer.parseInt(id), notifyintent, PendingIntent.FLAG_UPDATE_CURRENT);  
							
							Intent cancleintent=new Intent("com.obrobex.news.notifcation.cancle");
							cancleintent.putExtra("id", id);
							// Runs when the user dismisses the notification, broadcasting the
							// cancel action with the item ID.
							PendingIntent dpintent=PendingIntent.getBroadcast(this, Integer.parseInt(id), cancleintent, 0);
							notification.deleteIntent=dpintent;
			                // 设置通知的标题和内容  
			                notification.setLatestEventInfo(this, title,  
			                		dcTitle,pintent);  
			                // 用notificationManager的notify方法通知用户生成标题栏消息通知  
			                notificationManager.notify(Integer.parseInt(id), notification); 
						}
						
					}
					
				}
				
			}
	        
		}
		else
		{
			//判断是否自动登陆 
			boolean flag=preferences.getBoolean("cbautologin", true);
			boolean loginin= preferences.getBoolean("isloginin", false);
			
			SharedPreferences preferences_soft = getSharedPreferences("custom_soft_parameter", Context.MODE_PRIVATE);
			
			boolean b_isstart=preferences_soft.getBoolean("notifyIsStart", true);
			// Polling stays enabled only when auto-login, logged-in state and the notify switch
			// are all true; defaults are true, false and true.
			if(flag&&loginin&&b_isstart)
			{   
			
				started=true;
				
			}
			else
			{
				
				started=false;
			}
			
			// Falls back to the default interval from the string resource when none is saved.
			timer_interval=preferences_soft.getString("notifyCheckInterval", this.getString(R.string.soft_para_setnotification_defaultTime));
			
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        
	        Intent intent_service = new Intent("com.obrobex.news.notifcation.receivemsg");  
	        PendingIntent pend = PendingIntent.getBroadcast(this, 0, intent_service, 0);  
	        // The first alarm fires one interval after now, then repeats at that interval. For
	        // example "5" gives 5*60*1000 = 300000 ms, and "0.5" gives 30000 ms.
	        long triggerAtTime = SystemClock.elapsedRealtime();
	        //第一次启动
        	triggerAtTime += Double.parseDouble(timer_interval)*60*1000;
	         if(started) {  
		          am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, (long) (Double.parseDouble(timer_interval)*60*1000), pend);  
	         } else{  
	               // This PendingIntent matches the one passed to setRepeating, with the same
	               // action and request code 0, so the earlier alarm is removed.
	               am.cancel(pend);  
	         } 
		}
		
		// Both request types end with Service's default return value.
		return super.onStartCommand(intent, flags, startId);
	}

	

	@Override
	  public void onDestroy() {  
	       
	       super.onDestroy();        
	       // Every destruction broadcasts the start action.
	       Intent intent_service = new Intent();  
	       intent_service.setAction("com.obrobex.news.notifcation.start");  
	       sendBroadcast(intent_service);       
	   
	  }
	 
	 @Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through start requests.
		return null;
	}

}

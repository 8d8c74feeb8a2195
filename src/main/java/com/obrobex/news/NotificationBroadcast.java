/*
 * Forwards notification broadcasts by their action. A cancel broadcast removes the notification's
 * ID from NotificationService.list. A receive-message broadcast starts the service with the
 * "getmsg" action to fetch new messages. Any other action starts the background notification
 * service.
 */
package com.obrobex.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcast extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {

        if ("com.obrobex.news.notifcation.cancle".equals(intent.getAction())) {//拦截删除通知消息事件
            //获取意图参数
            String id = intent.getStringExtra("id");
            //删除列表中对象
            if (NotificationService.list != null) {
                // String concatenation turns a missing "id" extra into the text "null" before the
                // removal.
                NotificationService.list.remove(id + "");
            }

        } else if ("com.obrobex.news.notifcation.receivemsg".equals(intent.getAction())) {//拦截系统消息事件
            //启动已有服务来拉取服务器上新的消息
            Intent notificationIntent = new Intent();
            notificationIntent.putExtra("type", "getmsg");
            notificationIntent.setAction("com.obrobex.news.notification.getmsg");
            context.startService(notificationIntent);

        } else {//其它广播
            //启动后台通知服务
            Intent notificationIntent = new Intent();
            notificationIntent.setAction("com.obrobex.news.notification.service");
            context.startService(notificationIntent);
        }
    }
}

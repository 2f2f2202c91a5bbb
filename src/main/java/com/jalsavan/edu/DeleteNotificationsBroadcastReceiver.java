/*
 * Deletes the stored notification named by the intent's "id" extra when a broadcast with action
 * notification_cancelled arrives, opening the data source before that single delete and closing it
 * after.
 */
package com.jalsavan.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalsavan.edu.dbutil.DB_NotificationDataSource;

public class DeleteNotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals("notification_cancelled")){
            int id = intent.getExtras().getInt("id");
            DB_NotificationDataSource datasource = new DB_NotificationDataSource(ctx);
            datasource.open();
            datasource.deleteNotification(id);
            datasource.close();
        }
    }
}

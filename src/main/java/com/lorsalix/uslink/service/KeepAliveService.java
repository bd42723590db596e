/*
 * Moves an app service into the foreground with a helper service. When a concrete subclass is
 * started, it records itself in a static field, starts the nested NotificationService and asks the
 * system to restart it after it is killed (START_STICKY). The helper reads that static field and
 * calls startForeground on the recorded service. It then calls startForeground on itself with the
 * same notification id 1000 and stops itself. The helper depends on the static instance already
 * being set, so onStartCommand must assign it before starting the helper.
 */
package com.lorsalix.uslink.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

public abstract class KeepAliveService extends Service {

    private static KeepAliveService instance = null;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the helper starts, because promoteToForeground reads it.
        instance = this;
        startService(new Intent(KeepAliveService.this,
                KeepAliveService.NotificationService.class));
        return START_STICKY;
    }

    /**
     * 帮助提升进程等级的服务
     * 该服务会帮助提升服务等级(运行前台服务)
     */
    public static class NotificationService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // If no outer service has started yet, instance is null and nothing is promoted.
            promoteToForeground(instance, this);
            return super.onStartCommand(intent, flags, startId);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }


        /**
         * 提升为前台进程
         *
         * @param helper 帮助提升进程等级的服务
         */
        private void promoteToForeground(Service service, NotificationService helper) {
            if (null == service) {
                return;
            }

            //小于API 18版本,启动前台允许服务
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Below API 18 a bare Notification is passed to startForeground.
                service.startForeground(1000, new Notification());
                return;
            }

            // From API 26 a foreground notification must name a channel of the app.
            Notification notification = new Notification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Minimum importance keeps the channel's notification as quiet as the system
                // allows.
                NotificationChannel channel = new NotificationChannel("keep_alive", "keep_alive", NotificationManager.IMPORTANCE_MIN);
                ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                notification = new Notification.Builder(service, channel.getId()).build();
            }
            //启动前台服务
            service.startForeground(1000, notification);
            // The helper posts the very same notification under the same id 1000 as the main
            // service, then stops itself below.
            if (null != helper)
                helper.startForeground(1000, notification);

            //拆弹
            if (null != helper) {
                helper.stopSelf();
            }
        }
    }

}

/*
 * Builds and posts the one notification, id 0, for a push payload Bundle that PushMessageChecker
 * accepts. showFlareSDKNotification stores the context and payload in fields, then starts a
 * background image download when the payload has a mediaUrl. The banner is built at once when no
 * download started, or from the download callback once the task list is empty. Every builder step
 * reads the shared messageData, context and richImage. Icons, sound, priority and channel
 * importance come from manifest meta-data or resources through the two parser classes. Each tap
 * target gets a PendingIntent to PushMessageIntentActivity that carries the payload as string
 * extras.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.FlareSDKResourceDataParser;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.ArrayList;

public class PushMessageNotifier {

    private static final String KEY_META_DATA_PRIORITY = "FlareSDKPushNotificationPriority";

    /**
     * Every banner is posted and cancelled under this one id, so a new push replaces the one
     * shown; it is also the request code of every PendingIntent.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * Used as channel id only when no sound name is found; otherwise the sound name itself is the
     * channel id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "FlareSDKDefaultNotificationChannel";
    /**
     * Payload keys: sound names a raw resource, mediaUrl is the image to download, richText
     * replaces text once an image is present.
     */
    private static final String KEY_NOTIFICATION_SOUND = "sound";
    private static final String KEY_NOTIFICATION_MEDIA = "mediaUrl";
    private static final String KEY_NOTIFICATION_TEXT = "richText";
    /**
     * Keys looked up first in manifest meta-data and then in resources by getStringValue, except
     * where a method reads one source only.
     */
    private static final String KEY_META_DATA_SMALL_ICON = "FlareSDKPushNotificationSmallIcon";
    private static final String KEY_META_DATA_LARGE_ICON = "FlareSDKPushNotificationLargeIcon";
    private static final String KEY_META_DATA_SOUND = "FlareSDKPushNotificationSound";
    private static final String KEY_META_DATA_CHANNEL_IMPORTANCE = "FlareSDKPushNotificationChannelImportance";
    private static final String KEY_META_DATA_SOUND_ENABLED = "FlareSDKPushNotificationSoundEnabled";

    private static final String EMPTY_STRING = "";

    /**
     * Static, so the counter is shared by all notifiers and only grows; it keeps PendingIntent
     * actions distinct.
     */
    private static int pendingIntentCount = 0;

    private LoggerInstance logger = new LoggerInstance("PushMessagePlugin");

    /**
     * Set by showFlareSDKNotification and read by every builder step, so they must be assigned
     * before any banner is built.
     */
    private Bundle messageData;
    /**
     * Created on first use; entries leave it only through handleTaskCompleted.
     */
    private ArrayList<AsyncTask> asyncTasks;
    private Context context;
    /**
     * Cleared at the start of each push and filled by the download callback; null means no image.
     */
    private Bitmap richImage;
    private NotificationManager notificationManager;

    /**
     * Returns true when a download was started, and the banner is then left to the task callback.
     * Clearing richImage keeps a previous push's picture from being reused.
     */
    private boolean startDownloadTasks() {
        if (asyncTasks == null)
            asyncTasks = new ArrayList<AsyncTask>();

        richImage = null;
        // Must come after the lazy creation above, because cancelDownloadTasks reads
        // asyncTasks.size() and needs a non-null list.
        cancelDownloadTasks();
        startImageDownload();
        return asyncTasks.size() > 0;
    }

    /**
     * Once the last pending download finishes, the banner is built. This happens whether or not a
     * bitmap was obtained; the media feedback is sent only when one was.
     */
    private void handleTaskCompleted(AsyncTask task) {
        asyncTasks.remove(task);
        checkAsyncTasks();
    }


    public void cancel() {
        // Nothing was set when the last push was not a Flare push.
        if (context == null)
            return;
        cancelDownloadTasks();
        clearFlareSDKNotification(context);
    }

    /**
     * Nothing is posted for payloads the checker rejects or when there is no NotificationManager;
     * context and data are stored only after both checks pass.
     */
    public void showFlareSDKNotification(Context context, Bundle data) {
        if (!PushMessageChecker.isFlareSDKPushMessage(data)) {
            logger.info("PushMessageNotifier showFlareSDKNotification has been called with a non-flare RemoteMessage");
            return;
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            logger.error("Can't get NotificationManager from context. PushMessage not shown");
            return;
        }

        this.context = context;
        this.messageData = data;

        if (!startDownloadTasks()) {
            // only create notification when no async task has been started
            createNotificationBanner();
        }
    }

    /**
     * Static, so code without a notifier instance, such as PushMessagePlugin.onActivityResumed,
     * can remove the banner by its fixed id.
     */
    public static void clearFlareSDKNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger.error(PushMessagePlugin.LOG_TAG,"Can't get NotificationManager from context. PushMessage not canceled");
            return;
        }
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void cancelDownloadTasks() {
        if (asyncTasks.size() > 0) {
            logger.info("PushMessageNotifier.cancel() has been called while an async task is still running. Trying to cancel task");
            for (AsyncTask task : asyncTasks) {
                // cancel(true) also interrupts the worker thread if the download is running.
                task.cancel(true);
            }
        }
    }


    /**
     * Runs after each completed task but acts only when none remain; the media_downloaded feedback
     * is sent first and only when a bitmap was decoded.
     */
    private void checkAsyncTasks() {
        if (asyncTasks.size() == 0)
        {
            if (isRichMediaAvailable())
                sendMediaDownloadedFeedback(context);
            createNotificationBanner();
        }
    }

    private boolean isRichMediaAvailable()
    {
        return richImage != null;
    }

    /**
     * richText is used only when an image was downloaded and the payload has it; otherwise text is
     * shown. For example, a payload with mediaUrl, text and richText whose download failed shows
     * text.
     */
    private void setNotificationBody(NotificationCompat.Builder builder)
    {
        String content = null;
        if (isRichMediaAvailable())
            content = messageData.getString(KEY_NOTIFICATION_TEXT);

        builder.setContentText(content != null ? content : messageData.getString("text"));
    }

    /**
     * The image becomes both large icon and big picture; bigLargeIcon(null) hides the large icon
     * in the expanded view, so the picture is not shown twice.
     */
    private void setNotificationImage(NotificationCompat.Builder builder) {
        if (richImage != null) {
            builder.setLargeIcon(richImage);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(richImage)
                    .bigLargeIcon(null)
            );
        }
    }

    private void setNotificationTitle(NotificationCompat.Builder builder) {
        builder.setContentTitle(messageData.getString("title"));
    }

    /**
     * buttonCount is a decimal string; buttonCount "2" reads button1Title, button1OpenUrl,
     * button2Title and button2OpenUrl and adds two actions with buttonId "1" and "2". A
     * non-numeric count throws NumberFormatException from parseInt.
     */
    private void setActionButtons(NotificationCompat.Builder builder)
    {
        Bundle data;

        String buttoncount = messageData.getString("buttonCount");
        if (buttoncount != null)
        {
            int cnt = Integer.parseInt(buttoncount);
            for (int i = 1; i <= cnt; i++)
            {
                String title = messageData.getString("button"+i+"Title");
                String openUrl = messageData.getString("button"+i+"OpenUrl");

                // A fresh copy per button keeps one button's buttonId and openUrl out of the other
                // buttons' and the body's extras.
                data = new Bundle(messageData);
                data.putString("buttonId",String.valueOf(i));
                data.putString("openUrl", openUrl);

                // Icon 0 gives the action no icon.
                builder.addAction(0, title, getNotificationPendingIntent(data));

            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setNotificationSound(NotificationCompat.Builder builder) {
        // Before API 26 the sound is set on each notification; from 26 on, setChannelSound sets it
        // on the channel instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(getNotificationSound());
        }
    }


    private Uri getNotificationSound() {
        if (!FlareSDKResourceDataParser.getBoolean(context,KEY_META_DATA_SOUND_ENABLED, true)) {
            logger.info("Sound disabled for PushMessages as defined in your manifest meta data(\"FlareSDKPushNotificationSoundEnabled\").");
            return null;
        }

        String notificationSoundName = getNotificationSoundName();
        // getIdentifier returns 0 when no raw resource of that name exists, which includes the
        // empty name returned when nothing is configured.
        int rawSoundIdentifier = context.getResources().getIdentifier(notificationSoundName, "raw", context.getPackageName());
        Uri customSoundUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://"
                        + context.getPackageName()
                        + "/"
                        + rawSoundIdentifier);
        if (rawSoundIdentifier == 0) {
            logger.info("No custom sound set for PushMessages. You can add <meta-data android:name=FlareSDKPushNotificationSound android:value=\"myNotificationRingtone\" />");
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return customSoundUri;
    }

    /**
     * A sound named in the payload wins over the configured one; the configured fallback is an
     * empty string, not null, when neither source has a value.
     */
    private String getNotificationSoundName() {
        String messageSound = messageData.getString(KEY_NOTIFICATION_SOUND); // Push notification
        if (messageSound != null) {
            return messageSound;
        }
        // Manifest file
        return getStringValue(context, KEY_META_DATA_SOUND);
    }

    /**
     * An empty meta-data value counts as unset and falls through to resources; the result is never
     * null when the parsers return the given default.
     */
    private String getStringValue(Context context, String name)
    {
        String value = FlareSDKMetaDataParser.getString(context, name, EMPTY_STRING);
        if (value.isEmpty())
            value = FlareSDKResourceDataParser.getString(context, name, EMPTY_STRING);

        return value;
    }

    private void setNotificationIntent(NotificationCompat.Builder builder) {
        PendingIntent contentIntent = getNotificationPendingIntent(messageData);
        builder.setContentIntent(contentIntent);
    }

    private PendingIntent getNotificationPendingIntent(Bundle data) {
        Intent notificationIntent = new Intent(context, PushMessageIntentActivity.class);
        // Extras are stored as strings because PushMessageIntentActivity reads them back with
        // getStringExtra.
        for (String key : data.keySet()) {
            try {
                notificationIntent.putExtra(key, data.getString(key));
            }
            catch (Exception e)
            {
                // values that can't be copied are ignored
            }
        }
        // Extras are not part of Intent equality, so a unique action keeps each PendingIntent
        // separate. Without it, all of them would share request code 0 and match one another.
        // The count tells apart the intents made in the same millisecond, such as the buttons.
        notificationIntent.setAction(System.currentTimeMillis() + "_" + pendingIntentCount++);

        // FLAG_ONE_SHOT lets each PendingIntent be sent only once.
        return PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Integer.MAX_VALUE stands for not set: meta-data is read first, then resources, and
     * PRIORITY_HIGH is used when neither gives a value.
     */
    private void setNotificationPriority(NotificationCompat.Builder builder) {
        int priority = FlareSDKMetaDataParser.getInteger(context, KEY_META_DATA_PRIORITY, Integer.MAX_VALUE);
        if ( priority == Integer.MAX_VALUE)
        {
            priority = FlareSDKResourceDataParser.getInteger(context, KEY_META_DATA_PRIORITY, Integer.MAX_VALUE);
        }
        builder.setPriority(priority == Integer.MAX_VALUE ? NotificationCompat.PRIORITY_HIGH : priority);
    }

    /**
     * A notification cannot be posted without a small icon, so a missing drawable falls back to
     * the app's own icon.
     */
    private void setSmallNotificationIcon(NotificationCompat.Builder builder) {
        String iconName = getStringValue(context, KEY_META_DATA_SMALL_ICON);
        int identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (identifier == 0) {
            logger.error("No small icon set for PushMessages. Add manifest entry: <meta-data android:name=FlareSDKPushNotificationSmallIcon android:value=\"smallappicon\" />");
            ApplicationInfo appInfo = context.getApplicationInfo();
            identifier = appInfo.icon;
        }
        builder.setSmallIcon(identifier);
    }

    /**
     * Optional: with no matching drawable no large icon is set, and a downloaded image later
     * overrides any icon set here.
     */
    private void setLargeNotificationIcon(NotificationCompat.Builder builder) {
        String iconName = getStringValue(context, KEY_META_DATA_LARGE_ICON);
        int identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (identifier == 0) {
            logger.info("No custom large notification icon set for PushMessages. You can add <meta-data android:name=FlareSDKPushNotificationLargeIcon android:value=\"largeappicon\" />");
        } else {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), identifier);
            builder.setLargeIcon(largeIcon);
        }
    }

    /**
     * A channel's sound cannot be changed once the channel exists, so each sound name gets its own
     * channel. Payload sound "ding" uses channel "ding"; no sound at all uses the default id.
     */
    private String getNotificationChannelName() {
        String notificationSoundName = getNotificationSoundName();
        if (notificationSoundName == null || notificationSoundName.isEmpty()) {
            notificationSoundName = NOTIFICATION_CHANNEL_ID; // Default
        }
        return notificationSoundName;
    }

    private void createNotificationChannel(Context context) {
        // Create a notification channel necessary for API 26+
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            // IMPORTANCE_HIGH here is replaced at once by setNotificationChannelImportance, whose
            // fallback is IMPORTANCE_DEFAULT.
            NotificationChannel channel = new NotificationChannel(getNotificationChannelName(), "default", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("default");
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.enableVibration(true);

            setNotificationChannelImportance(channel);
            setChannelSound(channel);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private void setNotificationChannelImportance(NotificationChannel channel) {
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Read from resources only, not from meta-data.
            int importance = FlareSDKResourceDataParser.getInteger(context, KEY_META_DATA_CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setImportance(importance);
        }
    }

    /**
     * AudioAttributes needs API 21, which the annotation declares; the runtime check limits the
     * call to API 26 and up, where channels exist.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setChannelSound(NotificationChannel channel) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(getNotificationSound(), audioAttributes);
        }
    }

    private Notification createFlareSDKNotification() {
        // The channel id must match the one createNotificationChannel used, which holds because
        // both call getNotificationChannelName on the same data.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelName());

        setNotificationIntent(builder);
        setSmallNotificationIcon(builder);
        setNotificationTitle(builder);
        setNotificationBody(builder);
        setLargeNotificationIcon(builder);
        setNotificationSound(builder);
        setNotificationPriority(builder);
        // Runs after setLargeNotificationIcon, so a downloaded image takes the large-icon slot
        // over the configured icon.
        setNotificationImage(builder);
        setActionButtons(builder);

        // Auto-cancel removes the banner when it is tapped.
        return builder.setAutoCancel(true).build();
    }


    private void createNotificationBanner() {
        // On API 26 and up the channel must exist before notify, hence this order;
        // notificationManager is the one stored by showFlareSDKNotification.
        createNotificationChannel(context);
        Notification notification = createFlareSDKNotification();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     *
     * Download methods
     */

    private void startImageDownload()
    {
        String mediaUrl = messageData.getString(KEY_NOTIFICATION_MEDIA);
        // Without a non-empty mediaUrl no task starts, the list stays empty and the caller builds
        // the banner at once.
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            final PushMessageDownloadAsyncTask task = new PushMessageDownloadAsyncTask(mediaUrl);

            // Added before execute, so the task is already in the list when its callback removes
            // it.
            asyncTasks.add(task);
            task.setCallback(new Runnable() {
                public void run() {
                    // Set before handleTaskCompleted, so checkAsyncTasks sees the bitmap, or null
                    // when none was decoded, when it builds the banner.
                    richImage = task.getDataAsBitmap();
                    handleTaskCompleted(task);
                }
            });

            task.execute();
        }
    }

    private void sendMediaDownloadedFeedback(Context context) {
        // A missing config skips the send; the deliveryId comes from the stored payload.
        PushMessageConfig pushMessageConfig = PushConfigProvider.getPushMessageConfig((Application) context.getApplicationContext());
        if (pushMessageConfig == null) {
            logger.warn("No push message config, not sending media_downloaded feedback");
            return;
        }
        MessageApiClient messageApiClient = new MessageApiClient(
                pushMessageConfig.getBaseUrl(),
                pushMessageConfig.getGameId());

        String deliveryId = messageData.getString("deliveryId");
        MessageApiClient.PushNotificationFeedback feedbackEvent = new MessageApiClient.PushNotificationFeedback("media_downloaded");

        messageApiClient.sendFeedback(deliveryId, feedbackEvent, new HttpPostCallback<Void>() {
            @Override
            public void onFailure(Throwable throwable) {
                Logger.info(PushMessagePlugin.LOG_TAG, String.format("Feedback error: %s", throwable));
            }

            @Override
            public void onResponse(int statusCode, Void responseBody) {
                Logger.info(PushMessagePlugin.LOG_TAG, String.format("Feedback response: %s", statusCode));
            }
        });
    }


}

/*
 * Opens an HTTP connection to one URL on a background thread, keeps its input stream, runs the
 * caller's callback on that thread, then disconnects. getDataAsBitmap decodes the kept stream, so
 * it works only when called from the callback, before the disconnect.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.qualetra.sdk.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PushMessageDownloadAsyncTask extends AsyncTask {

    private InputStream input;
    private String urlString;
    private Runnable callback;

    public PushMessageDownloadAsyncTask(String urlString){
        this.urlString = urlString;
    }

    /**
     * Must be set before execute, because doInBackground reads it once after connecting.
     */
    public void setCallback(Runnable callback){
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // On any failure, input stays null and the callback still runs unless the task was
            // cancelled.
            input = connection.getInputStream();
        } catch (Exception ex) {
            Logger.error("PushMessagePlugin", "Media download failed with " + ex + ": " + ex.getMessage());
            ex.printStackTrace();
        }

        if(callback!= null && !isCancelled()){
            callback.run();
        }
        // The callback has decoded the stream; this closes it and releases the connection.
        if (connection != null) {
            connection.disconnect();
        }

        return null;
    }

    public Bitmap getDataAsBitmap(){
        return BitmapFactory.decodeStream(input);
    }
}

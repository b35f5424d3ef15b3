/*
 * Background thread that posts a location string, plus an optional upload string, as a UTF-8 form
 * to a URL taken from the resource strings table, then reports back to its owning LocationClient.
 * The owner's initialized field marks a request in progress: it is set before posting and cleared
 * in finally, and a run that finds it already set does nothing. On HTTP 200 the response body is
 * stored in the owner and a message with arg1 1 goes to its updateTask handler; any exception
 * sends arg1 2 instead.
 */
package com.baidu;

import android.os.Message;

import com.baidu.input.pub.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class LocationUploader extends Thread {

    final LocationClient owner;
    private final String location;
    private final String upload;

    LocationUploader(LocationClient locationClient, String location, String upload) {
        super();
        this.owner = locationClient;
        this.location = location;
        this.upload = upload;
    }

    @Override
    public void run() {
        if (!this.owner.initialized) {
            this.owner.initialized = true;
            HttpPost httpPost = new HttpPost(ResourceStrings.tabLabels[27]);
            List arrayList = new ArrayList();
            arrayList.add(new BasicNameValuePair("bloc", this.location));
            // The "up" parameter is included only when an upload string was given.
            if (this.upload != null) {
                arrayList.add(new BasicNameValuePair("up", this.upload));
            }
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(arrayList, "utf-8"));
                HttpClient defaultHttpClient = new DefaultHttpClient();
                // Both the connection and socket timeouts are 15 seconds (15000 ms).
                defaultHttpClient.getParams().setParameter("http.connection.timeout", new Integer(15000));
                defaultHttpClient.getParams().setParameter("http.socket.timeout", new Integer(15000));
                HttpResponse execute = defaultHttpClient.execute(httpPost);
                Message obtain;
                if (execute.getStatusLine().getStatusCode() == 200) {
                    // The posted location becomes lastCity, and the body, read as UTF-8, is stored
                    // as both lastResult and lastAddress.
                    this.owner.lastCity = this.location;
                    this.owner.lastResult = EntityUtils.toString(execute.getEntity(), "utf-8");
                    this.owner.lastAddress = this.owner.lastResult;
                    obtain = Message.obtain();
                    obtain.arg1 = 1;
                    this.owner.updateTask.sendMessage(obtain);
                } else {
                    // A non-200 status clears lastResult but sends no message, so the handler
                    // hears nothing in this case.
                    this.owner.lastResult = null;
                }
            } catch (Exception e) {
                Message obtain2 = Message.obtain();
                obtain2.arg1 = 2;
                this.owner.updateTask.sendMessage(obtain2);
            } finally {
                // The marker is cleared after success, a bad status or an exception alike, so a
                // later run can post again.
                this.owner.initialized = false;
            }
        }
    }
}

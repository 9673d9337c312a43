/*
 * Runs one JSON POST off the main thread with Apache DefaultHttpClient and hands the outcome to
 * the dispatcher's RemoteConfig on the main thread. performRequest builds the full URL, checks for
 * a connection and posts the body. A 2xx reply with an entity becomes an ErrorInfo whose message
 * is the response text, and a 2xx reply without one gives null. On a non-2xx status or no network
 * it returns a fresh ErrorInfo without setting message. An exception is logged and reaches the
 * same return. Unless the request is flagged sendInBackground, those three failure cases also
 * queue the URL and body for later.
 */
package co.minevik.android.network;

import android.os.AsyncTask;

import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.enums.FRQueueOperationType;
import co.minevik.android.fallback.FallbackRequest;
import co.minevik.android.logging.Logger;
import co.minevik.android.payload.ErrorInfo;
import co.minevik.android.payload.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

// Sends a request in background
final class SendRequestTask extends AsyncTask<HttpRequest, Integer, ErrorInfo> {
    private final HttpRequest request;

    /**
     * Read only for its remoteConfig when the result is delivered.
     */
    private RequestDispatcher dispatcher;

    SendRequestTask(RequestDispatcher dispatcher, HttpRequest httpRequest) {
        this.dispatcher = dispatcher;
        request = httpRequest;
    }

    /**
     * With no RemoteConfig attached, the result is dropped.
     */
    private void deliverResult(ErrorInfo result) {
        if (dispatcher.remoteConfig != null) {
            dispatcher.remoteConfig.parseResponse(result);
        }
    }

    private ErrorInfo performRequest(HttpRequest... requests) {

        // Only the first request is read; send always passes exactly one.
        String path = requests[0].path;
        String jsonPayload = requests[0].body;
        // Built before the try so that the catch can queue the full URL.
        String url = RequestDispatcher.buildUrl(path);

        try {
            int networkType = NetworkUtils.getNetworkType();
            if (networkType != NetworkUtils.TYPE_NONE) {
                StringEntity stringEntity = new StringEntity(jsonPayload, "UTF-8");

                BasicHttpParams httpParameters = new BasicHttpParams();
                // Only the connect timeout comes from timeoutMs; no read timeout is set here.
                HttpConnectionParams.setConnectionTimeout(httpParameters, RequestDispatcher.timeoutMs);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpPost postRequest = new HttpPost(url);
                postRequest.addHeader("Content-Type",
                        "application/json");
                postRequest.setEntity(stringEntity);

                HttpResponse resp = httpClient.execute(postRequest);

                // Any 2xx status counts as success here, unlike MultipartUploader.finish, which
                // requires 200.
                if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300) {
                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        InputStream inputStream = entity.getContent();
                        ByteArrayOutputStream content = new ByteArrayOutputStream();

                        // Read response into a buffered stream
                        int readBytes = 0;
                        byte[] sBuffer = new byte[512];
                        while ((readBytes = inputStream.read(sBuffer)) != -1) {
                            content.write(sBuffer, 0, readBytes);
                        }
                        // Return result from buffered stream
                        String responseData = new String(content.toByteArray());

                        ErrorInfo info = new ErrorInfo();
                        info.message = responseData;

                        return info;
                    }
                    // RemoteConfig.parseResponse treats this null as a failure.
                    return null;
                } else {
                    // The flag comes from the constructor's request. RemoteConfig sets it, so a
                    // failed config fetch is never queued.
                    if (request.sendInBackground == false) {
                        FallbackRequest fallbackRequest = new FallbackRequest();
                        fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_REQUEST;
                        fallbackRequest.url = url;
                        fallbackRequest.json = jsonPayload;
                        fallbackRequest.method = "POST";
                        fallbackRequest.dispatch();
                    }
                    return new ErrorInfo();
                }
            } else {
                if (request.sendInBackground == false) {
                    FallbackRequest fallbackRequest = new FallbackRequest();
                    fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_REQUEST;
                    fallbackRequest.url = url;
                    fallbackRequest.json = jsonPayload;
                    fallbackRequest.method = "POST";
                    fallbackRequest.dispatch();
                }

                Logger.log("No internet connection available. Request added to local db.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
                return new ErrorInfo();
            }

        } catch (Exception e) {
            if (request.sendInBackground == false) {
                FallbackRequest fallbackRequest = new FallbackRequest();
                fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_REQUEST;
                fallbackRequest.url = url;
                fallbackRequest.json = jsonPayload;
                fallbackRequest.method = "POST";
                fallbackRequest.dispatch();
            }

            Logger.log(e.getMessage(), FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        }

        // Reached only after an exception has been logged.
        return new ErrorInfo();
    }

    @Override
    protected void onPostExecute(ErrorInfo result) {
        deliverResult(result);
    }

    protected ErrorInfo doInBackground(HttpRequest... requests) {
        return performRequest(requests);
    }
}

/*
 * Entry point for request traffic. send hands an HttpRequest to a new SendRequestTask, which
 * reports back through remoteConfig when that is set. The two queueFallback methods store a POST
 * in the fallback queue instead of sending it. uploadBulk turns queued requests into a JSON array,
 * zips it in a cache folder and posts the zip as a multipart file. buildUrl adds the credentials,
 * the SDK version query parameters and the base URL prefix, and SendRequestTask uses it too.
 */
package co.minevik.android.network;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.enums.FRQueueOperationType;
import co.minevik.android.fallback.FallbackRequest;
import co.minevik.android.logging.Logger;
import co.minevik.android.payload.HttpRequest;
import co.minevik.android.payload.NameValuePair;
import co.minevik.android.session.SessionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RequestDispatcher {
    /**
     * buildUrl prepends this prefix to any URL that does not already contain it. The system
     * property co.minevik.android.baseUrl, when set, points it at another backend.
     */
    private static String baseUrl = System.getProperty("co.minevik.android.baseUrl", "https://www.sdk-api.example/api/");
    /**
     * Two minutes. SendRequestTask applies it as the HTTP connection timeout only.
     */
    static int timeoutMs = 120000;

    public final void send(HttpRequest httpRequest) {
        // A new task is built per call because an AsyncTask can execute only once. The task reads
        // path and body from the execute argument and the sendInBackground flag from its
        // constructor copy.
        new SendRequestTask(this, httpRequest).execute(httpRequest);
    }

    /**
     * Adds a POST to the fallback queue, under the full URL with credentials, as SendRequestTask
     * does.
     */
    public final void queueFallbackPost(String url, String json) {
        FallbackRequest fallbackRequest = new FallbackRequest();
        fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_REQUEST;
        fallbackRequest.url = buildUrl(url);
        fallbackRequest.json = json;
        fallbackRequest.method = "POST";
        fallbackRequest.dispatch();
    }

    /**
     * Stores the same fields as queueFallbackPost: the built URL, the body and POST.
     */
    public final void queueFallbackRequest(String url, String json) {
        FallbackRequest fallbackRequest = new FallbackRequest();
        fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_REQUEST;
        fallbackRequest.url = buildUrl(url);
        fallbackRequest.json = json;
        fallbackRequest.method = "POST";
        fallbackRequest.dispatch();
    }

    /**
     * Queues the video whenever there is no connection. Otherwise it parses the remote string
     * value as an integer. If that integer is 3 or equals the current network type, nothing is
     * queued. For example, "1" on mobile (2) queues the video, while on Wi-Fi it does not.
     */
    private static void queueVideoUpload(String path) {
        int networkType = NetworkUtils.getNetworkType();
        if (networkType == NetworkUtils.TYPE_NONE) {
            FallbackRequest fallbackRequest = new FallbackRequest();
            fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_VIDEO;
            fallbackRequest.videoId = path;
            fallbackRequest.dispatch();
            Logger.log("No internet connection available. Video request added to local db.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        } else {
            int canUploadVideo = Integer.parseInt(SessionManager.getInstance().remoteConfig.getStringValue(3));
            if ((canUploadVideo != 3) && (networkType != canUploadVideo)) {
                FallbackRequest fallbackRequest = new FallbackRequest();
                fallbackRequest.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_VIDEO;
                fallbackRequest.videoId = path;
                fallbackRequest.dispatch();
                Logger.log("Video upload is disabled remotely for current network status. Video request added to local db.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
            }
        }
    }

    public final boolean uploadBulk(List toSend) {
        JSONArray array = new JSONArray();
        // An element whose json is not a valid JSON object is logged and left out; the rest are
        // still uploaded.
        for (NameValuePair queuedRequest : (List<NameValuePair>) toSend) {
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("FE_URL", queuedRequest.url);
                // Embedded as an object rather than a string, so each bulk entry nests the
                // original payload.
                object.put("FE_JSON", new JSONObject(queuedRequest.json));
                object.put("FE_METHOD", queuedRequest.method);
                object.put("FE_SESSIONID", queuedRequest.sessionId);
                array.put(object);
            } catch (Exception e) {
                Logger.log(e.getMessage(), FRLogLevel.FE_LOG_LEVEL_WARNING);
            }
        }

        try {
            String json = array.toString();
            // A fresh UUID directory per call keeps each bulk's text and zip files apart.
            String cachePath = SessionManager.getInstance().getCacheDirPath() + "bulks/" + SessionManager.getInstance().generateUuid() + "/";
            new File(cachePath).mkdirs();
            File temp = new File(cachePath, "bulk.txt");
            if (temp.exists() == false) {
                temp.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(temp);
            fileWriter.append(json);
            fileWriter.flush();
            fileWriter.close();
            // Reads back the file just written so its bytes become the single zip entry.
            int length = (int) temp.length();
            byte[] bytes = new byte[length];

            BufferedInputStream in = new BufferedInputStream(new FileInputStream(temp));
            in.read(bytes, 0, bytes.length);
            in.close();
            String zipName = (SessionManager.getInstance().generateUuid()) + ".zip";
            File zipFile = new File(cachePath, zipName);
            FileOutputStream fileOutputStream = new FileOutputStream(zipFile.getAbsolutePath());
            ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            // The entry is named with the text file's absolute path.
            ZipEntry entry = new ZipEntry(temp.getAbsolutePath());
            output.putNextEntry(entry);
            output.write(bytes);
            output.closeEntry();
            output.close();

            String uploadurl = buildUrl("/track/UploadBulkRequestsAndroid");
            MultipartUploader multipartUploader = new MultipartUploader(uploadurl, "UTF-8");
            multipartUploader.addFilePart("file", zipFile);
            // true only when the server answers HTTP 200.
            boolean result = multipartUploader.finish();
            temp.delete();
            zipFile.delete();
            // A directory can only be deleted once empty, so this comes after both files.
            new File(cachePath).delete();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For "track/x", this appends "?ak=A&sk=S&sdk=V" and then prefixes baseUrl. A URL that already
     * has "?ak=" but no "sdk" gets only "&sdk=V". A second call on the result changes nothing,
     * since the result already contains "?ak=", "sdk" and baseUrl.
     */
    static String buildUrl(String url) {
        if (url.contains("?ak=") == false) {
            url = url + "?ak=" + FlightRecorder.getInstance().accessKey + "&sk=" + FlightRecorder.getInstance().secretKey + "&sdk=" + FlightRecorder.getInstance().getSDKVersion();
        } else if (url.contains("sdk") == false) {
            url = url + "&sdk=" + FlightRecorder.getInstance().getSDKVersion();
        }

        if (url.contains(baseUrl) == false) url = baseUrl + url;

        return url;
    }

    /**
     * When set, SendRequestTask passes its result to parseResponse in onPostExecute.
     */
    public RemoteConfig remoteConfig;

    public final void setRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }
}

/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection. The two-argument
 * constructor sets the request headers and opens the body stream straight away. addFilePart then
 * streams each file as one part, writing text headers through writer and raw bytes through
 * outputStream. finish writes the closing delimiter, ends the body and reads the status. Calls
 * must go constructor, then any number of addFilePart calls, then one finish. The no-argument
 * constructor leaves connection and writer null, so addFilePart and finish need an instance from
 * the other constructor.
 */
package co.minevik.android.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MultipartUploader {
    /**
     * Separates the parts and is also sent in the Content-Type header. It is fixed for the life of
     * the instance and must not occur inside any part's bytes.
     */
    private String boundary;
    private static final String CRLF = "\r\n";

    private HttpURLConnection connection;
    /**
     * Shared by writer and the file copy loop. Text must be flushed from writer before raw bytes
     * go here, or the buffered headers would land after the file content.
     */
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;

    public MultipartUploader(String requestURL, String charset)
            throws IOException {

        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        // Must follow every setRequestProperty call, because obtaining the output stream connects
        // the request and headers can no longer change.
        outputStream = connection.getOutputStream();
        // Auto-flush on a PrintWriter only fires for println, printf and format, not append, so
        // each method below flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    public MultipartUploader() {
    }

    /**
     * Writes one text part: the delimiter, the disposition and type headers, a blank line, then
     * the value, with every line ended by CRLF as multipart requires.
     */
    private void writeFormField(String name, String value) {
        writer.append("--" + boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(CRLF);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF);
        writer.flush();
    }

    public final void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(CRLF);
        writer.append(
                        "Content-Disposition: form-data; name=\"" + fieldName
                                + "\"; filename=\"" + fileName + "\"")
                .append(CRLF);
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName))
                .append(CRLF);
        writer.append("Content-Length: " + uploadFile.length()).append(CRLF);
        writer.append("Content-Transfer-Encoding: binary").append(CRLF);
        writer.append(CRLF);
        // Pushes the part headers into outputStream before the file bytes are written directly to
        // it.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            // Copies in chunks of up to 4096 bytes. A 10,000-byte file goes as 4096, 4096 and 1808
            // bytes, then read returns -1.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // The file stream is closed even when a write to the connection throws.
            inputStream.close();
        }

        // Ends the part's data so the next delimiter starts on its own line.
        writer.append(CRLF);
        writer.flush();
    }

    private void writeHeader(String name, String value) {
        writer.append(name + ": " + value).append(CRLF).flush();
    }

    public final boolean finish() throws IOException {
        // addFilePart already ended the part with CRLF; the closing delimiter is the boundary
        // followed by "--".
        writer.append("--" + boundary + "--").append(CRLF);
        // Closing the writer also closes outputStream, which ends the request body; this must
        // happen before the response code is read.
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        connection.disconnect();
        // Only exactly 200 counts as success, so a 201 or 204 reply returns false.
        return status == HttpURLConnection.HTTP_OK;
    }
}

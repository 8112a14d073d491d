/*
 * Builds a multipart/form-data POST to Constants.WEB_UPLOAD_ADDRESS by hand over
 * HttpURLConnection. Calls must come in order. connectForMultipart opens the connection and writes
 * the UPLOAD_TYPE part, and addFormData and addFilePart append further parts. finishMultipart then
 * writes the closing boundary and reads the whole response body, which getCurrentSquawkId parses.
 * cleanup disconnects.
 */
package news.squawker.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import news.squawker.common.Constants;
import news.squawker.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A multipart/form-data upload to the server's upload address.
 */
public class HttpClient {

	private static final String LINE_END = "\r\n";
	/**
	 * Made per instance from the time in milliseconds; the boundary text must not occur inside any
	 * part's content.
	 */
	private final String boundary = "SquawkerBoundary" + System.currentTimeMillis();
	private HttpURLConnection connection;
	private DataOutputStream output;
	private String response = "";

	public void connectForMultipart(String uploadType, long squawkId) throws IOException {
		Helper.logDebug("SQUAWKER", "HttpClient: connectForMultipart(), " + uploadType + " for squawk " + squawkId);
		connection = (HttpURLConnection) new URL(Constants.WEB_UPLOAD_ADDRESS).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		output = new DataOutputStream(connection.getOutputStream());
		addFormData("UPLOAD_TYPE", uploadType);
	}

	public void addFormData(String name, String value) throws IOException {
		writePartHeader("name=\"" + name + "\"", null);
		output.write((value + LINE_END).getBytes("UTF-8"));
	}

	public void addFilePart(String name, File file) throws IOException {
		writePartHeader("name=\"" + name + "\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) {
				output.write(buffer, 0, read);
			}
		}
		output.write(LINE_END.getBytes("UTF-8"));
	}

	private void writePartHeader(String disposition, String contentType) throws IOException {
		// Each part opens with "--" and the boundary, then its disposition line, an optional
		// Content-Type line and a blank line before the content.
		output.write(("--" + boundary + LINE_END + "Content-Disposition: form-data; " + disposition + LINE_END
				+ (contentType == null ? "" : "Content-Type: " + contentType + LINE_END) + LINE_END).getBytes("UTF-8"));
	}

	/**
	 * Ends the body and reads the server's answer.
	 */
	public void finishMultipart() throws IOException {
		output.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
		output.close();
		// A status of 400 or above is read from the error stream; if that stream is null, the loop
		// stops at once and response stays empty.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; in != null && (read = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, read);
		}
		response = body.toString("UTF-8");
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	/**
	 * Throws JSONException when the body is empty or lacks currentSquawkId.
	 */
	public long getCurrentSquawkId() throws JSONException {
		return new JSONObject(response).getLong("currentSquawkId");
	}

	public void cleanup() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}

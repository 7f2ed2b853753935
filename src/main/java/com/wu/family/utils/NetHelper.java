/*
 * HTTP client on HttpURLConnection. GET, form POST and multipart POST, built from a bitmap,
 * drawable or file, all read the whole reply through read and decode it as UTF-8. checkAuth looks
 * at each text reply for the re-login marker. Image loaders decode the raw bytes, and one of them
 * keeps a file cache keyed by the MD5 of the URL.
 */
package com.wu.family.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.wu.family.BaseActivity;
import com.wu.family.FamilyApplication;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

/**
 * 网络请求。Every call returns the reply body, or null when the request fails; callers add m_auth themselves.
 */
public class NetHelper {

	/**
	 * Milliseconds: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Separates the multipart parts, so it must not occur inside any field value or file.
	 */
	private static final String BOUNDARY = "----FamilyFormBoundary7MA4YWxkTrZu0gW";

	/** GET */
	public static String getDateByHttpClient(String url) {
		try {
			// The body is decoded as UTF-8 whatever charset the server declares.
			return checkAuth(new String(read(open(url)), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** POST application/x-www-form-urlencoded, UTF-8 */
	public static String post(String url, List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				// '&' goes only between pairs, and a null value is sent empty. For example a=1 and
				// b=null give "a=1&b=".
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			// Must be set before getOutputStream, which also makes the request a POST.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// Closing the output ends the request body before the reply is read.
			out.close();
			return checkAuth(new String(read(conn), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** multipart POST, the bitmap as a JPEG in the given field */
	public static String postWithBitmap(String url, List<NameValuePair> params, String field, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The whole JPEG at quality 100 is held in memory before it is sent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return postMultipart(url, params, field, "image.jpg", "image/jpeg", bos.toByteArray());
	}

	public static String postWithDrawable(String url, List<NameValuePair> params, String field, Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A drawable with no intrinsic size reports -1, which is raised to 1, giving a 1x1
			// bitmap.
			bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
					Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return postWithBitmap(url, params, field, bitmap);
	}

	/** multipart POST of a file as it is (HttpService: photos and voice clips) */
	public static String postWithFile(String url, List<NameValuePair> params, String field, File file, String contentType) {
		try {
			// The whole file is read into memory; read(InputStream) closes the stream.
			return postMultipart(url, params, field, file.getName(), contentType, read(new FileInputStream(file)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String postMultipart(String url, List<NameValuePair> params, String field, String fileName,
			String contentType, byte[] data) {
		try {
			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (NameValuePair pair : params) {
				// Each plain field becomes its own part: a boundary line, the header, a blank
				// line, then the value followed by CRLF.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
						+ "\"\r\n\r\n" + (pair.getValue() != null ? pair.getValue() : "") + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			// The closing delimiter carries the trailing "--" that ends the body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return checkAuth(new String(read(conn), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads a picture through a file cache in the app's cache dir; "" or a failure gives null.
	 */
	public static Bitmap getBitmapByUrlCache(Context context, String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		try {
			// The same URL always maps to the same file, since the name holds the 32 hex digits of
			// its MD5.
			File file = new File(context.getCacheDir(), "netcache_" + md5(url));
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				// A cached file that no longer decodes is fetched again and overwritten.
				if (bitmap != null) {
					return bitmap;
				}
			}
			byte[] data = read(open(url));
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only replies that decode as an image are written to the cache.
			if (bitmap != null) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap getBitmapByUrlNoCache(Context context, String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		try {
			byte[] data = read(open(url));
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A reply with msgkey "to_login" (m_auth expired) tells the open screens (BaseActivity shows the dialog). */
	private static String checkAuth(String reply) {
		// The match is exact text, so a reply with spaces around the colon is not detected. The
		// broadcast is skipped before the application instance is set.
		if (reply.contains("\"msgkey\":\"to_login\"") && FamilyApplication.instance != null) {
			FamilyApplication.instance.sendBroadcast(new Intent(BaseActivity.AUTH_FAILURE_BROADCAST));
		}
		return reply;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/** The whole reply; a status of 400 or more throws IOException. */
	private static byte[] read(HttpURLConnection conn) throws IOException {
		try {
			// For an error status, getInputStream throws and the reply body is dropped. The
			// connection is disconnected either way.
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// Reads in 8 KB chunks until end of stream.
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			// Masking with 0xff turns negative bytes into 128 to 255, so each byte prints as two
			// lower-case hex digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

/*
 * Builds the per-thread set of response headers that carry a request's status and error text. Each
 * thread gets its own instance through a ThreadLocal. put stores values under a "Cosmic-" prefix,
 * and error and sucess set a status of "0" or "1". Error text is shortened, HTML-escaped and then
 * URL-encoded before it is stored.
 */
package kd.bos.response;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ResponseHeaderImpl implements ResponseHeader, Serializable {

	private static final long serialVersionUID = -5756274401816037827L;
	private static final String COSMIC = "Cosmic-";
	private static final String STATUS = "Cosmic-Status";
	private static final String ERRORCODE = "Cosmic-ErrorCode";
	private static final String NOTSHOWERRORCODEMSG = "response.showerrorcodemsg.disable";
	/**
	 * True only when the system property equals "true", ignoring case; the error header then
	 * carries the code alone.
	 */
	private static final boolean isNotSHOWERRORCODEMSG = Boolean.getBoolean(NOTSHOWERRORCODEMSG);
	private static final int MAXLENGTH = Integer.getInteger("response.header.errormsg.maxlength", 200);
	private static Log logger = LogFactory.getLog(ResponseHeaderImpl.class);

	private ResponseHeaderImpl() {
	}

	/**
	 * Each thread's first get creates its own instance, so headers from different threads never
	 * mix.
	 */
	private static ThreadLocal<ResponseHeaderImpl> local = new ThreadLocal<ResponseHeaderImpl>() {
		@Override
		protected ResponseHeaderImpl initialValue() {
			return new ResponseHeaderImpl();
		}
	};

	protected static ResponseHeaderImpl get() {
		return local.get();
	}

	protected void merge(ResponseHeader header) {
		// Entries from header replace any existing entries with the same key.
		headers.putAll(header.getHeaders());
	}

	private Map<String, String> headers = new HashMap<String, String>(2);

	@Override
	public void put(String key, String value) {
		if (key == null || value == null)
			return;
		headers.put(COSMIC + key, encode(value));
	}

	public void error() {
		headers.put(STATUS, "0");
	}

	@Override
	public void error(ErrorCode ecode) {
		error();
		if (ecode == null) {
			ecode = new ErrorCode("empty_code", "empty_msg");
		}
		String code = ecode.getCode();
		// A blank code becomes "empty_error_code". A null message appears as the text "null" after
		// the colon.
		if (code == null || code.trim().length() == 0) {
			code = "empty_error_code";
		}
		String msg = ecode.getMessage();
		String codemsg = code + " : " + msg;
		String errMsg = isNotSHOWERRORCODEMSG ? code : codemsg;
		errMsg = encode(errMsg);
		// 错误信息不允许超过MAXLENGTH长度
		if (errMsg.length() > MAXLENGTH) {
			errMsg = errMsg.substring(0, MAXLENGTH) + "...";
		}
		try {
			// For example, code "E1" with message "a/b" becomes "E1 : a&#x2f;b" after encode. It
			// then becomes "E1+%3A+a%26%23x2f%3Bb" here, which is the value stored in the header.
			errMsg = URLEncoder.encode(errMsg, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error("[ResponseHeader] error", e);
		}
		headers.put(ERRORCODE, errMsg);
	}

	/**
	 * Truncating first bounds the escaping work. Escaping can lengthen the text ("<" becomes
	 * "&lt;"), so it is truncated again. With the default 200, the result is at most 203
	 * characters.
	 */
	private String encode(String errMsg) {
		// 错误信息不允许超过MAXLENGTH长度
		if (errMsg.length() > MAXLENGTH) {
			errMsg = errMsg.substring(0, MAXLENGTH) + "...";
		}
		// 转义HTML特殊字符
		errMsg = errMsg.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
				.replaceAll("\"", "&quot;").replaceAll("/", "&#x2f;");
		if (errMsg.length() > MAXLENGTH) {
			errMsg = errMsg.substring(0, MAXLENGTH) + "...";
		}
		return errMsg;
	}

	@Override
	public void error(KDException exception) {
		logger.error("[ResponseHeaderError]", exception);
		error(exception.getErrorCode());
	}

	@Override
	public Map<String, String> getHeaders() {
		// Read-only view; headers change only through put, error, sucess and merge.
		return Collections.unmodifiableMap(headers);
	}

	@Override
	public boolean isEmpty() {
		return headers.isEmpty();
	}

	/**
	 * 默认成功
	 */
	protected void sucess() {
		headers.put(STATUS, "1");
	}

	/**
	 * Shows whether error or sucess has already run on this thread's instance.
	 */
	protected boolean hasStatus() {
		return headers.containsKey(STATUS);
	}
}

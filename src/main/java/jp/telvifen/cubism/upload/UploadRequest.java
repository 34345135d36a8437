/*
 * Base POST request to the fixed upload URL that gathers multipart parts and reads the reply.
 * addFile and addParam append to one ordered parts list, which subclasses turn into the request
 * body. validate sends the request and stores the login_session cookie and the response body text.
 * isSuccess compares that text with the success value from PostRequest.
 */
package jp.telvifen.cubism.upload;

import java.io.IOException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.telvifen.cubism.net.session.base.PostRequest;
import jp.telvifen.cubism.net.session.base.ResponseHandler;
import jp.telvifen.cubism.net.session.error.RequestException;
import jp.lanlanex.http.HttpUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;

public class UploadRequest extends PostRequest
{
	/**
	 *　送信パーツ
	 */
	private ArrayList<Part> parts;
	private String status;
	private Cookie loginCookie;
	
	public UploadRequest() throws MalformedURLException
	{
		super(new URL("https://www.member-site.example/member/upload/upload.cgi"));
		this.parts = new ArrayList<Part>();
	}

	@Override
	public void validate() throws RequestException, IOException
	{
		send(new ResponseHandler(){
			@Override
			public void handle(Object request)
			{
				UploadRequest self = (UploadRequest)request;
				// The cookie name comes from getLoginSessionKey, the same key ModelUpload uses for
				// the session parameter.
				self.setLoginCookie(HttpUtil.getCookie(self.getClient() , self.getLoginSessionKey()));
				// The response body, read in the request charset, becomes the status text that
				// isSuccess checks and that ModelUploader prints on failure.
				self.setStatus(HttpUtil.toText(HttpUtil.getResponse(self.getPostMethod()) , self.getCharset()));
			}
		} , this);
	}
	
	public boolean isSuccess()
	{
		if (getStatus().equals(getSuccessValue())) return true;
		return false;
	}

	public String getLoginSessionKey()
	{
		return "login_session";
	}
	
	/**
	 * 　送信パーツにファイルを追加する
	 * @param key
	 * @param file
	 */
	public void addFile(String key , File file) throws FileNotFoundException
	{
		this.parts.add(new FilePart(key , file));
	}

	/**
	 * 送信パーツを返す
	 * @return parts
	 */
	public Part[] getParts()
	{
		// Each call returns a new array, so parts added later do not change an array already
		// handed out.
		return parts.toArray(new Part[0]);
	}
	
	/**
	 * 送信パラメータを追加する
	 * @param key キー
	 * @param value 値
	 */
	public void addParam(String key , String value)
	{
		try {
			// The value is encoded in the request charset; an unsupported charset prints the trace
			// and the parameter is left out.
			parts.add(HttpUtil.createPart(key , value.getBytes(getCharset()) , "TFSDFASDS&%&$RASFHADA#KEHKDGHY241823946ASDGwe456AR%4ase45$%QQ#!!##&%"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public void setLoginCookie(Cookie loginCookie)
	{
		this.loginCookie = loginCookie;
	}
}

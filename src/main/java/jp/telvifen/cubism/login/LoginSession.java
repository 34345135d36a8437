/*
 * POST request to the fixed member login URL that records what the server sends back. validate
 * sends the request, and its response handler captures the login_session and user_name cookies
 * from the client. The handler also keeps the response body as text, which isSuccess compares with
 * the success value from PostRequest. Parameters are attached as byte values encoded in the
 * request charset.
 */
package jp.telvifen.cubism.login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import jp.telvifen.cubism.net.session.error.RequestException;
import jp.telvifen.cubism.net.session.base.PostRequest;
import jp.telvifen.cubism.net.session.base.ResponseHandler;
import jp.lanlanex.http.HttpUtil;

import org.apache.commons.httpclient.Cookie;

public class LoginSession extends PostRequest
{
	private String encoding;
	private Cookie loginCookie;
	private Cookie userNameCookie;

	public LoginSession() throws MalformedURLException
	{
		super(new URL("https://www.member-site.example/member/common/login.cgi"));
	}

	@Override
	public void addParameter(String key , String value)
	{
		try {
			// Each value is encoded with the request charset before it is attached to the POST
			// method; an unsupported charset prints the trace and the parameter is left out.
			HttpUtil.addParameter(getPostMethod() , key , value.getBytes(getCharset()) , "ASETASDFBSDTRYA6234523%$GFAS");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void validate() throws RequestException, IOException
	{
		send(new ResponseHandler() {
			@Override
			public void handle(Object request) {
				// The handler receives the request as an Object and casts it to reach the setters;
				// send is given this instance as its second argument.
				LoginSession self = (LoginSession) request;
				self.setLoginCookie(HttpUtil.getCookie(self.getClient() , "login_session"));
				self.setUserNameCookie(HttpUtil.getCookie(self.getClient() , "user_name"));
				self.setEncoding(HttpUtil.toText(HttpUtil.getResponse(self.getPostMethod()) , self.getCharset()));
			}
		} , this);
	}
	
	public boolean isSuccess()
	{
		if (getEncoding().equals(getSuccessValue())) return true;
		return false;
	}
	
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public Cookie getLoginCookie()
	{
		return loginCookie;
	}
	public void setLoginCookie(Cookie loginCookie)
	{
		this.loginCookie = loginCookie;
	}
	/**
	 * The session id handed to LoginResult is the value of the login_session cookie captured
	 * during validate.
	 */
	public String getLoginSession()
	{
		return getLoginCookie().getValue();
	}
	public Cookie getUserNameCookie()
	{
		return userNameCookie;
	}
	public void setUserNameCookie(Cookie userNameCookie)
	{
		this.userNameCookie = userNameCookie;
	}
	/**
	 * The user name is the user_name cookie value passed through decode from PostRequest.
	 */
	public String getUserName()
	{
		return decode(getUserNameCookie().getValue());
	}
}

/*
 * Describes one model upload as a multipart POST. Its setters collect text fields and files, and
 * each file setter adds its file part at once. validate adds the text parameters, builds the
 * multipart body from all parts and sends it through UploadRequest. Login session, title,
 * description and category must be non-null when validate runs. Files must be set before validate,
 * because the body is fixed from the parts list there.
 */
package jp.telvifen.cubism.upload;

import java.io.IOException;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import jp.telvifen.cubism.net.session.error.RequestException;
import jp.lanlanex.http.StringSplitter;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;

public class ModelUpload extends UploadRequest
{
	private String loginSession;
	private String title;
	private String description;
	private String tags;
	private String category;
	private File thumbnail;
	private File model;
	private File animation;
	private File flash;
	
	public ModelUpload() throws MalformedURLException
	{
	}
	
	@Override
	public void validate() throws RequestException, IOException
	{
		if (getLoginSession() == null) throw new RequestException("LoginSession");
		if (getTitle() == null) throw new RequestException("Title");
		if (getDescription() == null) throw new RequestException("Description");
		if (getCategory() == null) throw new RequestException("Category");
		// パラメータを設定する
		addParam("act" , "model");
		addParam("type" , "model");
		addParam(getLoginSessionKey() , getLoginSession());
		addParam("name" , getTitle());
		addParam("desc" , getDescription());
		addParam("category" , getCategory());
		// Each piece that StringSplitter returns for the tags string becomes a separate "tags"
		// part, so the field is repeated once per tag.
		String[] tagList = StringSplitter.split(getTags());
		for (int i = 0;i < tagList.length;i++) {
			addParam("tags" , tagList[i]);
		}
		
		// Parts from addFile and addParam are combined into the body here; parts added after this
		// line are not sent.
		getPostMethod().setRequestEntity(new MultipartRequestEntity(getParts() , getPostMethod().getParams()));
		super.validate();
	}

	public File getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(File thumbnail) throws FileNotFoundException
	{
		// Only the first call takes effect; later calls are ignored, so the thumb part is never
		// added twice.
		if (this.thumbnail != null) return;
		this.thumbnail = thumbnail;
		addFile("thumb" , thumbnail);
	}

	public File getModel()
	{
		return model;
	}

	public void setModel(File model) throws FileNotFoundException
	{
		if (this.model != null) return;
		this.model = model;
		addFile("model" , model);
	}
	
	public void setAnimation(File anime) throws FileNotFoundException
	{
		if (this.animation != null) return;
		this.animation = anime;
		addFile("anime" , anime);
	}

	public File getFlash()
	{
		return flash;
	}

	/**
	 * Unlike the other file setters, a null flash is skipped entirely, so no flash part is added
	 * and a later call can still set one.
	 */
	public void setFlash(File flash) throws FileNotFoundException
	{
		if (this.flash != null) return;
		if (flash != null) {
			this.flash = flash;
			addFile("flash" , flash);
		}
	}

	public String getLoginSession()
	{
		return loginSession;
	}

	public void setLoginSession(String loginSession)
	{
		this.loginSession = loginSession;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public File getAnimation()
	{
		return animation;
	}
}

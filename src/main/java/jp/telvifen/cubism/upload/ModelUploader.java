/*
 * Runs one model upload from plain arguments and reports the outcome as a ModelUploadResult or
 * null. It fills a ModelUpload and sends it. If the server does not report success, it prints the
 * status text to standard error and returns null. Otherwise it copies values from the request into
 * the result. Network and missing-file errors show a message dialog, and every caught exception
 * leaves the result null.
 */
package jp.telvifen.cubism.upload;

import i18n.ColorMeshDrawerKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.JOptionPane;

import jp.telvifen.cubism.net.session.error.RequestException;
import jp.lanlanex.util.SwingUtil;

import org.apache.commons.httpclient.HttpException;

public class ModelUploader
{
	/**
	 * モデルをアップロードする
	 * @param loginSession
	 * @param title
	 * @param description
	 * @param category
	 * @param tags
	 * @param model
	 * @param anime
	 * @param thumb
	 * @param flash
	 */
	public static ModelUploadResult upload(
			String loginSession,
			String title,
			String description,
			String category,
			String tags,
			File model,
			File anime,
			File thumb,
			File flash
	)
	{
		// Stays null unless every step up to the last result setter finishes.
		ModelUploadResult result = null;
		try {
			ModelUpload u = new ModelUpload();
			u.setTitle(title);
			u.setDescription(description);
			u.setCategory(category);
			u.setTags(tags);
			// File parts enter the multipart body in the order these setters run: model,
			// animation, thumbnail, then flash, all ahead of the text fields that validate adds.
			u.setModel(model);
			u.setAnimation(anime);
			u.setThumbnail(thumb);
			u.setFlash(flash);
			// The login session is set last, but it is first read in validate, so this position
			// does not change the request.
			u.setLoginSession(loginSession);
			u.validate();
			if (u.isSuccess() == false) {
				System.err.println(u.getStatus());
				return null;
			}
			result = new ModelUploadResult();
			result.setLoginSession(u.getTitle());
			result.setTitle(u.getDescription());
			result.setDescription(u.getCategory());
			result.setCategory(u.getTags());
			result.setAnimation(u.getModel());
			result.setModel(u.getAnimation());
			result.setThumbnail(u.getThumbnail());
			result.setFlash(u.getFlash());
		} catch (MalformedURLException e) {
			System.err.println("Illegal state");
			e.printStackTrace();
		} catch (HttpException e) {
			JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0587"));
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.err.println("Illegal state");
			JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0597"));
			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0587"));
			e.printStackTrace();
		} catch (RequestException e) {
			System.err.println("Illegal state");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Plain holder of the upload's values that is returned to the caller.
	 */
	public static class ModelUploadResult
	{
		private String loginSession;
		private String title;
		private String description;
		private String category;
		private File thumbnail;
		private File model;
		private File animation;
		private File flash;

		public void setLoginSession(String string)
		{
			this.loginSession = string;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}
		
		public void setDescription(String description)
		{
			this.description = description;
		}

		public void setCategory(String category)
		{
			this.category = category;
		}
		
		public void setThumbnail(File thumbnail)
		{
			this.thumbnail = thumbnail;
		}

		public void setModel(File model)
		{
			this.model = model;
		}

		public void setAnimation(File anime)
		{
			this.animation = anime;
		}

		public void setFlash(File flash)
		{
			this.flash = flash;
		}
	}
}

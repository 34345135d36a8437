/*
 * Writes error messages to the log4j logger named jp.telvifen.glrender.
 */
package jp.telvifen.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logging for the GL renderers.
 */
public class Logger2
{
	private static final Logger LOG = LogManager.getLogger("jp.telvifen.glrender");

	public static void error(String message)
	{
		LOG.error(message);
	}
}

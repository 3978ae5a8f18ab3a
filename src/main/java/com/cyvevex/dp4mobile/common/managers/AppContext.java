package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.config.ActivationSettings;
import com.cyvevex.dp4mobile.common.models.config.ConfigParser;
import com.cyvevex.dp4mobile.common.models.config.notification.NotificationScreen;
import com.cyvevex.dp4mobile.common.models.config.server.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The application's configuration: the profile that the platform lists and opens, read once by
 * ConfigParser, and the certificates kept beside it. A platform subclass supplies the files and
 * installs itself as the single instance.
 */
public abstract class AppContext
{
	/**
	 * The platform's instance; null until one is installed.
	 */
	protected static AppContext instance;

	/**
	 * The configuration read from the profile; null until first read.
	 */
	private static ActivationSettings activationSettings;

	/**
	 * Returns the installed instance, or null when none is installed.
	 */
	public static AppContext getInstance()
	{
		return instance;
	}

	/**
	 * Returns the whole configuration, reading the profile on first use: the one named after the
	 * language tag when the platform lists it, else the first one listed.
	 *
	 * @throws IllegalStateException when no instance is installed or the profile can't be read
	 */
	public static synchronized ActivationSettings getActivationSettings()
	{
		// Cached after the first successful read. A failed read leaves it null, so the next call
		// reads again. The method is synchronized, so only one call reads at a time.
		if (activationSettings == null)
		{
			if (instance == null)
			{
				throw new IllegalStateException("AppContext not initialized");
			}
			try
			{
				final List<String> profiles = instance.listProfiles();
				// An empty list becomes a ControllerException, so it reaches callers as an
				// IllegalStateException like any other read failure.
				if (profiles.isEmpty())
				{
					throw new ControllerException("No profile found.");
				}
				// With the tag "en-US", "en-US.xml" is taken when listed; otherwise the first
				// listed profile is used, whatever its language.
				final String preferred = instance.getLanguageTag() + ".xml";
				final String profile = profiles.contains(preferred) ? preferred : profiles.get(0);
				final InputStream stream = instance.openProfile(profile);
				try
				{
					activationSettings = ConfigParser.parseConfiguration(stream);
				}
				finally
				{
					// Closed even when parsing throws.
					closeQuietly(stream);
				}
			}
			catch (final ControllerException e)
			{
				// This is unchecked, so the getters need not declare it; AppController.startup
				// unwraps the cause to show it.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return activationSettings;
	}

	/**
	 * The general settings of the profile: its functional options and the texts of its errors.
	 */
	public static com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings getConfiguration()
	{
		return getActivationSettings().getGeneral();
	}

	/**
	 * The general settings, as read by the tasks.
	 */
	public com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings getSettings()
	{
		return getConfiguration();
	}

	/**
	 * The form whose errors describe SDK return codes; the general settings.
	 */
	public com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings getErrorForm()
	{
		return getConfiguration();
	}

	/**
	 * The activations section: the activation items and the static vectors.
	 */
	public ActivationFlow getActivationFlow()
	{
		return getActivationSettings().getActivationFlow();
	}

	/**
	 * The keys under which the server answers its values.
	 */
	public ServerResponse getServerResponse()
	{
		return getActivationSettings().getBackwardCompatibility();
	}

	/**
	 * The notifications section: its forms and whether notifications are opened at start.
	 */
	public NotificationScreen getFormConfiguration()
	{
		return getActivationSettings().getNotifications();
	}

	/**
	 * Reads every certificate the platform lists, as text.
	 */
	public List<String> getCertificates() throws ControllerException
	{
		final List<String> certificates = new ArrayList<>();
		// The first certificate that can't be read stops the loop, and nothing is returned.
		for (final String name : listCertificates())
		{
			certificates.add(read(openCertificate(name), "the certificate " + name));
		}
		return certificates;
	}

	/**
	 * Reads the asset file with this path, as text.
	 */
	public String readFile(final String fileName) throws ControllerException
	{
		try
		{
			// read closes the stream and turns its own failures into ControllerException, so only
			// a failure to open lands below.
			return read(openFile(fileName), fileName);
		}
		catch (final IOException e)
		{
			throw new ControllerException("Unable to open " + fileName, e);
		}
	}

	private static String read(final InputStream stream, final String name) throws ControllerException
	{
		try
		{
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			// The loop reads in 1024-byte chunks until the end of the stream, holding the whole
			// file in memory.
			for (int n = stream.read(buffer); n != -1; n = stream.read(buffer))
			{
				text.write(buffer, 0, n);
			}
			// The bytes are decoded only after all are read, so a UTF-8 character split across two
			// chunks stays whole.
			return text.toString("UTF-8");
		}
		catch (final IOException e)
		{
			throw new ControllerException("Unable to read " + name, e);
		}
		finally
		{
			closeQuietly(stream);
		}
	}

	private static void closeQuietly(final InputStream stream)
	{
		try
		{
			// A failure to close is dropped, so it can't replace the result or the exception
			// already thrown.
			stream.close();
		}
		catch (final IOException e)
		{
			// Nothing was left to read.
		}
	}

	/**
	 * Lists the certificate files.
	 */
	protected abstract List<String> listCertificates() throws ControllerException;

	/**
	 * Lists the DP PLUS profile files.
	 */
	protected abstract List<String> listPlusProfiles() throws ControllerException;

	/**
	 * Lists the profile files.
	 */
	protected abstract List<String> listProfiles() throws ControllerException;

	/**
	 * Opens a certificate file by name.
	 */
	protected abstract InputStream openCertificate(String fileName) throws ControllerException;

	/**
	 * Opens a DP PLUS profile file by name.
	 */
	protected abstract InputStream openPlusProfile(String fileName) throws ControllerException;

	/**
	 * Opens an asset file by its path.
	 */
	protected abstract InputStream openFile(String fileName) throws IOException;

	/**
	 * Opens a profile file by name.
	 */
	protected abstract InputStream openProfile(String fileName) throws ControllerException;

	/**
	 * The device's language tag, such as "en-US".
	 */
	public abstract String getLanguageTag();
}

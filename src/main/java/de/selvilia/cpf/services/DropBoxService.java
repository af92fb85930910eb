/*
 * Signs in to a Dropbox account and mirrors the files found anywhere in it, flat, into a local img
 * folder. authenticate tries the stored token first. If there is none, it opens the code flow in
 * the browser, and the user types the code into SwingService's window. In either case finishAuth
 * checks the token by fetching the account, saves it in the settings and tells the listener kept
 * by check. syncFolder compares names only, deleting local images missing online and downloading
 * online files missing locally.
 */
package de.selvilia.cpf.services;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import de.selvilia.cpf.framework.ServiceLocator;
import de.selvilia.cpf.listeners.AuthFinishedListener;
import de.selvilia.cpf.settings.AppConfig;
import de.selvilia.cpf.settings.Settings;
import de.selvilia.cpf.utils.StringUtil;
import de.selvilia.cpf.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropBoxService {
	private static final Logger log = LogManager.getLogger(DropBoxService.class);

	private static final String appKey = "YOUR_DROPBOX_APP_KEY";
	private static final String appSecret = "YOUR_DROPBOX_APP_SECRET";

	private static final String clientIdentifier = "CloudPictureFrame";
	private static final String imagesFolderName = "img";

	/**
	 * Relative to the working directory; SlideshowService resolves image names against it.
	 */
	static final File imagesFolder = new File(imagesFolderName);

	private DbxWebAuth webAuth;
	private AuthFinishedListener authFinishedListener;
	private DbxRequestConfig config;
	private boolean isAuthenticated;

	/**
	 * Built in finishAuth before the token is checked, so it can hold a rejected token. Before the
	 * first finishAuth it is null, and syncFolder then just returns false.
	 */
	private DbxClientV2 client;

	public void check(AuthFinishedListener authFinishedListener) {
		this.authFinishedListener = authFinishedListener;
		authenticate();
	}

	/**
	 * Exceptions that escape, such as one raised while starting the browser flow, mark the service
	 * unauthenticated and are reported to the listener.
	 */
	public void authenticate() {
		try {
			String token = Settings.getInstance().getConfig().getDropBoxAuthToken();
			config = new DbxRequestConfig(clientIdentifier);

			if (StringUtil.isNullOrEmpty(token)) {
				beginOnlineAuth();
			} else {
				finishAuth(token);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			isAuthenticated = false;
			this.authFinishedListener.authFinishedWithError(e);
		}
	}

	private void beginOnlineAuth() {
		DbxAppInfo appInfo = new DbxAppInfo(appKey, appSecret);
		webAuth = new DbxWebAuth(config, appInfo);
		// Without a redirect, the Dropbox page shows a code that the user copies into the auth
		// window.
		DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
				.withNoRedirect()
				.build();

		String authorizeUrl = webAuth.authorize(webAuthRequest);
		SystemUtil.openUrlInBrowser(authorizeUrl);

		ServiceLocator.get(SwingService.class).openAuthWindow(authorizeUrl, e -> onAuthClicked());
	}

	private void onAuthClicked() {
		String code = ServiceLocator.get(SwingService.class).getAuthCode();

		// An empty code does nothing and leaves the auth window open for another try.
		if (!StringUtil.isNullOrEmpty(code)) {
			try {
				DbxAuthFinish authFinish = webAuth.finishFromCode(code);
				finishAuth(authFinish.getAccessToken());
			} catch (DbxException e) {
				log.error(e.getMessage(), e);
				isAuthenticated = false;
				this.authFinishedListener.authFinishedWithError(e);
			}
		}
	}

	/**
	 * Any exception here restarts the online flow instead of reporting an error. This covers a
	 * rejected token from getDisplayName as well as a failed save or a failed listener call, so a
	 * revoked stored token leads back to the code prompt.
	 */
	private void finishAuth(String accessToken) {
		try {
			config = new DbxRequestConfig(clientIdentifier);
			client = new DbxClientV2(config, accessToken);

			// getDisplayName throws for a rejected token and returns an empty name on any other
			// DbxException.
			log.info("Linked account: " + getDisplayName());

			AppConfig appConfig = Settings.getInstance().getConfig();
			appConfig.setDropBoxAuthToken(accessToken);
			Settings.getInstance().saveConfig(appConfig);

			isAuthenticated = true;
			this.authFinishedListener.authFinishedSuccessful();
		} catch (Exception e) {
			isAuthenticated = false;
			beginOnlineAuth();
		}
	}

	private String getDisplayName() throws InvalidAccessTokenException {
		try {
			FullAccount account = client.users().getCurrentAccount();
			return account.getName().getDisplayName();
		} catch (InvalidAccessTokenException e) {
			// Passed on so that finishAuth treats the token as rejected. Other Dropbox errors only
			// cost the name.
			throw e;
		} catch (DbxException e) {
			log.error(e.getMessage(), e);
			return "";
		}
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/**
	 * Example: local a.jpg and b.jpg against online b.jpg and c.jpg deletes a.jpg, downloads c.jpg
	 * and returns true. A file changed online under the same name is not fetched again. Any
	 * exception yields false.
	 */
	public boolean syncFolder() {
		try {
			ListFolderResult rootFolderFiles = client.files().listFolder("");
			List<String> localList = getLocalList();
			List<Metadata> onlineMetaList = getOnlineList(rootFolderFiles);
			List<String> onlineNameList = onlineMetaList.stream().map(Metadata::getName).collect(Collectors.toList());

			List<String> killList = getToDelete(onlineNameList, localList);
			List<Metadata> downloadList = getToDownload(onlineMetaList, localList);

			boolean hasChange = false;
			for (String file : killList) {
				if (deleteFile(file)) {
					hasChange = true;
				}
			}

			for (Metadata file : downloadList) {
				if (downloadFile(file)) {
					hasChange = true;
				}
			}

			return hasChange;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Collects files from the whole tree depth-first, recursing into subfolders and further pages.
	 * Entries that are neither files nor folders are skipped. Same-named files in different
	 * folders map to one local file.
	 */
	private List<Metadata> getOnlineList(ListFolderResult listFolderResult) throws DbxException {
		List<Metadata> ret = new ArrayList<>();
		for (Metadata metadata : listFolderResult.getEntries()) {
			if (metadata instanceof FileMetadata) {
				ret.add(metadata);
			} else if (metadata instanceof FolderMetadata) {
				ret.addAll(getOnlineList(client.files().listFolder(metadata.getPathLower())));
			}
		}
		// A listing can come in several pages.
		if (listFolderResult.getHasMore()) {
			ret.addAll(getOnlineList(client.files().listFolderContinue(listFolderResult.getCursor())));
		}

		return ret;
	}

	private List<String> getToDelete(List<String> onlineList, List<String> localList) {
		return localList.stream()
				.filter(x -> !onlineList.contains(x))
				.collect(Collectors.toList());
	}

	/**
	 * Non-image files never enter the local list, so they stay in this list, but downloadFile
	 * skips them once they exist.
	 */
	private List<Metadata> getToDownload(List<Metadata> onlineList, List<String> localList) {
		return onlineList.stream()
				.filter(x -> !localList.contains(x.getName()))
				.collect(Collectors.toList());
	}

	/**
	 * Creates the folder on first use. listFiles gives null when the path is not a readable
	 * directory, and that case is treated as empty. Only names accepted by SystemUtil.isImage are
	 * kept, and an exception returns the names gathered so far.
	 */
	private List<String> getLocalList() {
		ArrayList<String> localImages = new ArrayList<>();
		try {
			if (!imagesFolder.exists()) {
				imagesFolder.mkdir();
				imagesFolder.setReadable(true);
				imagesFolder.setWritable(true);
				imagesFolder.setExecutable(true);
			}

			File[] files = imagesFolder.listFiles();
			files = files == null ? new File[0] : files;

			for (File file : files) {
				if (SystemUtil.isImage(file.getName())) {
					localImages.add(file.getName());
				}
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		return localImages;
	}

	/**
	 * False when the file is already gone or cannot be deleted, so only real deletions count as a
	 * change.
	 */
	private boolean deleteFile(String fileName) {
		boolean isDeleted = false;

		File file = new File(imagesFolder, fileName);
		if (file.exists()) {
			isDeleted = file.delete();
		}

		if (isDeleted) {
			log.info("Deleted file " + fileName);
		} else {
			log.info("Cannot delete file " + fileName);
		}

		return isDeleted;
	}

	/**
	 * An existing file is left alone and counts as no change.
	 */
	private boolean downloadFile(Metadata metadata) {
		boolean hasChanged = false;

		File targetFile = new File(imagesFolder, metadata.getName());
		if (!targetFile.exists()) {
			try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
				DbxDownloader<FileMetadata> dbxDownloader = client.files().download(metadata.getPathLower());
				FileMetadata fileMetadata = dbxDownloader.download(outputStream);
				log.info(String.format("Downloaded file %s (%s)", fileMetadata.getName(), StringUtil.sizeToHumanReadable(fileMetadata.getSize())));

				hasChanged = true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// A partly written file is removed, so the next sync downloads it again.
				targetFile.delete();
			}
		}

		return hasChanged;
	}

	/**
	 * Each File holds only the bare name and so resolves against the working directory;
	 * SlideshowService reads only getName from it.
	 */
	public List<File> getImagesList() {
		return getLocalList().stream().map(File::new).collect(Collectors.toList());
	}
}

/*
 * Fetches avatars on a background thread. load() first downloads the user's own Facebook picture.
 * Then, for each friend with a Facebook ID and no loaded avatar, it decodes a cached PNG from the
 * storage directory or downloads the picture and caches it. A failed friend sets
 * reconnectionAllowed, so run() calls load() again after a delay that grows with attempts. Friends
 * served from the cache are passed to the Update thread, which reloads a picture when the
 * profile's update time is newer than the file.
 */
package com.ralteria.fastchat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageLoader extends Thread {

	private static String TAG = "ImageLoader";

	/**
	 * Starts at -1 so the first pass of run() skips the wait; a successful avatar load resets it
	 * to 0, which brings the next wait back to 5 seconds.
	 */
	private int attempts = -1;
	/**
	 * Keeps run() looping; load() clears it at the start and sets it again when a friend's avatar
	 * fails.
	 */
	private boolean reconnectionAllowed = true;
	private File rootDirectory;
	private FastChatApplication application;

	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	String state;

	/**
	 * Reuses the saved directory if it still exists; otherwise prefers writable external storage,
	 * else the internal cache, and creates a fastchat_storage subfolder there.
	 */
	public ImageLoader(FastChatApplication application) {

		this.application = application;

		rootDirectory = getRootDirectory();

		if (rootDirectory == null) {

			state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need to know is we can neither read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}

			if (mExternalStorageAvailable && mExternalStorageWriteable) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
					rootDirectory = Environment.getExternalStorageDirectory();
				} else {
					rootDirectory = FastChatApplication.getInstance().getExternalFilesDir(null);
				}
			} else {
				rootDirectory = FastChatApplication.getInstance().getCacheDir();
			}

			rootDirectory = new File(rootDirectory.getAbsolutePath() + "/fastchat_storage");

			rootDirectory.mkdir();

			// Saving the path lets getRootDirectory() hand it to the next ImageLoader without
			// repeating the storage checks.
			FastChatApplication.getInstance().saveCacheDirectoryPath(rootDirectory.getAbsolutePath());
		}
	}

	/**
	 * Returns the directory saved in the application, or null when no path was saved, the path is
	 * not an existing directory, or building the File throws.
	 */
	public File getRootDirectory() {

		String rootDirectoryPath = FastChatApplication.getInstance().getCacheDirectoryPath();
		File cachedDirectory = null;

		if (rootDirectoryPath != null) {
			try {

				cachedDirectory = new File(rootDirectoryPath);

				if (cachedDirectory != null)
					if (!cachedDirectory.isDirectory()) {
						cachedDirectory = null;
					}

			} catch (Exception e) {
				cachedDirectory = null;
			}
		}

		return cachedDirectory;
	}

	/**
	 * Seconds to wait before the next load: 5 while attempts is below 1, 10 for 1 to 7, 60 for 8
	 * to 13, and 300 above 13; for example, attempts 9 gives 60.
	 */
	private int timeDelay() {
		if (attempts > 13) {
			return 300;
		}

		if (attempts > 7) {
			return 60;
		}

		if (attempts < 1) {
			return 5;
		}

		return 10;
	}

	/**
	 * The delay is read before attempts is incremented, so from -1 the first pass computes 5 but
	 * skips sleeping because attempts is then 0, and load() runs at once.
	 */
	@Override
	public void run() {
		while (reconnectionAllowed) {
			// Find how long we should wait until to attempt the next
			// reconnection
			int remainingSeconds = timeDelay();
			attempts++;

			// Sleep until we're ready for the next attempt, in 1-second
			// steps so that a change of reconnectionAllowed is noticed early.
			while (reconnectionAllowed && remainingSeconds > 0 && attempts > 0) {
				try {
					Thread.sleep(1000);
					remainingSeconds--;
				} catch (InterruptedException e) {
				}
			}

			load();
		}
	}

	/**
	 * One round. Any exception inside a friend's block returns early, skipping the remaining
	 * friends, the Update thread and the final application.update().
	 */
	private void load() {

		reconnectionAllowed = false;

		Bitmap avatarBitmap;

		int up = 0;

		ArrayList<String> updatedList = new ArrayList<String>();

		// user avatar..
		try {
			// The user's own picture always comes from the network, never the file cache; an
			// IOException is printed and friends are still processed.
			if (RosterListenerService.user.getFacebookID() != null) {
				if (RosterListenerService.user.getFacebookID().length() > 0) {
					InputStream in = (InputStream) new URL("https://graph.facebook.com/" + RosterListenerService.user.getFacebookID() + "/picture").getContent();
					avatarBitmap = BitmapFactory.decodeStream(in);
					in.close();
					RosterListenerService.user.setAvatar(avatarBitmap);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		for (Friend friend : application.getFriendMap().values()) {

			if (friend == null) {
				continue;
			}

			if (friend.getFacebookID() == null) {
				continue;
			}

			if (friend.getFacebookID().length() <= 0) {
				continue;
			}

			// Skipping loaded friends makes later rounds retry only the ones that failed.
			if (friend.isAvatarLoaded()) {
				continue;
			}

			try {
				avatarBitmap = null;

				String localAvatarFilename = friend.getFacebookID() + ".png";

				FileListFilter filter = new FileListFilter(localAvatarFilename);

				if (rootDirectory != null) {

					String[] list = rootDirectory.list(filter);

					if (list != null)
					if (list.length > 0) {

						// Decodes the first matching file; if that yields null, the block below
						// downloads the picture again.
						avatarBitmap = BitmapFactory.decodeFile(rootDirectory.getAbsolutePath() + "/" + rootDirectory.list(filter)[0]);

						// the Update thread checks whether the cached avatar is outdated
						updatedList.add(friend.getFacebookID());
					}
				}

				if (avatarBitmap == null) {

					InputStream in = (InputStream) new URL("https://graph.facebook.com/" + friend.getFacebookID() + "/picture").getContent();
					avatarBitmap = BitmapFactory.decodeStream(in);
					in.close();

					// A failed write is ignored, so the bitmap is still used, just not cached.
					OutputStream out = null;
					try {
						final String filePath = rootDirectory.getAbsolutePath() + "/" + localAvatarFilename;

						out = new FileOutputStream(filePath);
						avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					} catch (Exception e) {
						
					} finally {
						if (out != null)
							out.close();
					}
				}

				if (avatarBitmap != null) {
					attempts = 0;
					friend.setAvatar(avatarBitmap);
					friend.setAvatarLoaded(true);

					// up counts every processed friend, failed or not, so this refreshes the UI at
					// the 1st, 6th, 11th and later such friends; the final update() covers the
					// rest.
					if ((up % 5 == 0)) {
						application.update();
					}

				} else {
					// no success -> load again after a delay
					reconnectionAllowed = true;
				}

				up++;

			} catch (Exception e) {
				// stop this round; run() tries again after a delay
				reconnectionAllowed = true;
				return;
			}
		}

		// Do not wait with Update.
		new Update(updatedList, rootDirectory).start();

		application.update();
	}

	/*
	 * reloads cached avatars whose Facebook profile changed after they were saved
	 */
	class Update extends Thread {

		private ArrayList<String> updateList;
		private File rootDirectory;

		public Update(ArrayList<String> updatedList, File rootDirectory) {
			updateList = updatedList;
			this.rootDirectory = rootDirectory;
		}

		/**
		 * For each cached ID, the response of RosterListenerService.FACEBOOK.request is parsed by
		 * Parser.lastUpdateTime, and the picture is reloaded only when that time is newer than the
		 * file. A parse failure yields 0, so no reload happens then. A reloaded picture resets the
		 * outer attempts and replaces the friend's avatar.
		 */
		@Override
		public void run() {

			if (updateList == null) {
				return;
			}

			Bitmap avatarBitmap;

			long time;

			for (String facebookID : updateList) {
				try {

					String response = RosterListenerService.FACEBOOK.request(facebookID);

					time = Parser.lastUpdateTime(response);

					String localAvatarFilename = facebookID + ".png";

					FileListFilter filter = new FileListFilter(localAvatarFilename);

					if (rootDirectory != null) {
						String[] list = rootDirectory.list(filter);

						if (list != null)
						if (list.length > 0) {
							File file = new File(rootDirectory.getAbsoluteFile() + "/" + rootDirectory.list(filter)[0]);

							avatarBitmap = null;

							if (time > file.lastModified()) {
								InputStream in = (InputStream) new URL("https://graph.facebook.com/" + facebookID + "/picture").getContent();
								avatarBitmap = BitmapFactory.decodeStream(in);
								in.close();

								final String filePath = rootDirectory.getAbsolutePath() + "/" + localAvatarFilename;

								OutputStream out = null;
								try {
									out = new FileOutputStream(filePath);
									avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
									out.flush();
								} catch (Exception e) {

								} finally {
									try {
										if (out != null)
											out.close();
									} catch (IOException e) {

									}
								}
							}

							if (avatarBitmap != null) {
								attempts = 0;

								Friend friend = RosterListenerService.getFriendMap().get(facebookID);

								friend.setAvatar(avatarBitmap);
								application.update();
							}
						}
					}

				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
			}
		}
	}
}

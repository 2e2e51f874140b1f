/*
 * Exercises DownloadActivity on the fixed download folder. Setup creates a uniquely named folder
 * holding inner.png, with an mp3 beside it. The tests click list rows through the same adapter
 * views the user sees, and teardown removes what setup added. Dialog choices are made through
 * Robolectric's shadow of the latest alert dialog, and the main looper is idled after each click
 * so that posted work runs.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The downloads screen on its fixed folder, which the test fills and empties again. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	private static final File ROOT = new File("/storage/emulated/0/kass/download");

	private File made;
	private File folder;
	private File song;

	@Before
	public void entries() throws Exception {
		// Walks up until an existing ancestor is found, leaving made as the topmost folder that
		// setup will create; made stays null when ROOT already exists.
		for (File f = ROOT; f != null && !f.exists(); f = f.getParentFile()) {
			made = f;
		}
		assertTrue(ROOT.isDirectory() || ROOT.mkdirs());
		// The nanoTime suffix keeps these names from clashing with entries already in a shared
		// folder.
		String id = Long.toString(System.nanoTime());
		folder = new File(ROOT, "folder-" + id);
		assertTrue(folder.mkdir());
		assertTrue(new File(folder, "inner.png").createNewFile());
		song = new File(ROOT, "song-" + id + ".mp3");
		assertTrue(song.createNewFile());
	}

	@After
	public void removeWhatWasMade() throws Exception {
		// Deleting made removes the whole created path, song included; otherwise only the folder
		// is removed, and the song is deleted on its own.
		File top = made != null ? made : folder;
		KassHost.deleteTree(top.toPath());
		song.delete();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			if (row.getText().toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static void click(ListView list, String name) {
		int position = position(list, name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listOpenDeleteAndEnterFolder() throws Exception {
		DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
		ListView list = activity.getListView();

		click(list, song.getName());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(song.getCanonicalFile()), open.getData());
		assertEquals("audio/*", open.getType());

		click(list, song.getName());
		// Item 1 asks to delete the file, and the positive button confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(song.exists());

		click(list, folder.getName());
		assertEquals(1, list.getAdapter().getCount());
		position(list, "inner.png");
	}

	@Test
	public void goneEntryShowsNoPermission() throws Exception {
		DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
		// The song is removed after the list was built, so its row now points at a missing file.
		assertTrue(song.delete());
		click(activity.getListView(), song.getName());
		assertEquals("没权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}

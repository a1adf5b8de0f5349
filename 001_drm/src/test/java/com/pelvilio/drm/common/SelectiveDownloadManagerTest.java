/*
 * Checks that SelectiveDownloadManager.init turns the serialized element and queue files in the
 * offline folder into JSON files, deletes the serialized ones and loads their contents, and that
 * updateElement writes the element back to "elj" while the elements map is changing. A second test
 * checks that a release made before any acquire leaves only one permit.
 */
package com.pelvilio.drm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 001's SelectiveDownloadManager keeps its queues and elements as JSON in .offline/ (the test's working
 * directory is target/test-work) and migrates the serialized uq/dq/el files of older versions.
 */
class SelectiveDownloadManagerTest {

	/**
	 * Writes one object with Java serialization, the form init reads the legacy files in.
	 */
	private static void serialize(File file, Object o) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(o);
		}
	}

	/**
	 * Reads a file of dir as UTF-8 JSON; a missing file throws, so each call also asserts that the
	 * file was written.
	 */
	private static JSONObject json(File dir, String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
	}

	@Test
	void serializedStateMigratesToJsonAndChangesAreSavedAsJson() throws Exception {
		File dir = new File(AppConfig.OFFLINE_DIR);
		if (dir.exists()) {
			// Deepest paths come first in reverse order, so each folder is already empty when its
			// delete runs; File.delete fails on a folder that still has entries.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		dir.mkdirs();
		HashMap elements = new HashMap();
		// The arguments map to the saved keys checked below: 7 to elemid, NO_SPACE to
		// status_error, "1500" to lastupdate.
		elements.put("course-7", new Element(7, ElementType.course, DownloadType.SELECTIVE, ElementState.PAUSED,
				ProgressStage.DOWNLOADING, ErrorType.NO_SPACE, "1500"));
		// a queued key without element only waits in the updater loop
		serialize(new File(dir, "el.old"), elements);
		serialize(new File(dir, "uq.old"), new ConcurrentLinkedQueue(Arrays.asList("course-99")));
		serialize(new File(dir, "dq.old"), new ConcurrentLinkedQueue());

		SelectiveDownloadManager manager = SelectiveDownloadManager.getInstance();
		// Runs only after all three legacy files exist, since init is what migrates them.
		manager.init();

		for (String old : new String[] { "el.old", "uq.old", "dq.old" }) {
			assertFalse(new File(dir, old).exists(), old);
		}
		// An exact match, so the migrated queue must hold this one key and nothing else.
		assertEquals("[\"course-99\"]", json(dir, "uqj").getJSONArray("i").toString());
		Element loaded = (Element) manager.getElements().get("course-7");
		assertEquals(DownloadType.SELECTIVE, loaded.getDownloadType());
		assertEquals(ElementState.PAUSED, loaded.getStatus());
		assertEquals(ProgressStage.DOWNLOADING, loaded.getStage());
		assertEquals("1500", loaded.getLastUpdate());

		// No error is passed here, and status_error still reads NO_SPACE afterwards, so the error
		// from the legacy element is kept.
		manager.updateElement("course-7", ElementState.UPDATED, ProgressStage.INSTALLING, "2000", 100, null);
		JSONObject saved = json(dir, "elj").getJSONObject("course-7");
		assertEquals(7, saved.getInt("elemid"));
		assertEquals("course", saved.getString("elem"));
		assertEquals("UPDATED", saved.getString("status"));
		assertEquals("INSTALLING", saved.getString("status_phase"));
		assertEquals("NO_SPACE", saved.getString("status_error"));
		assertEquals("2000", saved.getString("lastupdate"));
		// stored as an index into DownloadType.codeValues()
		assertEquals(DownloadType.SELECTIVE, DownloadType.codeValues()[saved.getInt("downloadType")]);
		// updateQueue is read directly to show that the key stays queued in memory after the
		// migration as well as on disk.
		assertTrue(manager.updateQueue.contains("course-99"));

		// saving goes on while another caller adds and removes elements
		manager.getElements().put("course-9", loaded);
		// Runs until interrupted, so the map's size changes again and again while each save of elj
		// is going on.
		Thread churn = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				manager.getElements().put("course-8", loaded);
				manager.getElements().remove("course-8");
			}
		});
		churn.start();
		try {
			// The state alternates between PAUSED and UPDATED; i = 39 is odd, so the last save is
			// UPDATED.
			for (int i = 0; i < 40; i++) {
				manager.updateElement("course-7", i % 2 == 0 ? ElementState.PAUSED : ElementState.UPDATED, null, null, 0, null);
			}
		} finally {
			// Interrupts and then joins, so the churn has stopped before the file is read and
			// before any other test uses the manager.
			churn.interrupt();
			churn.join();
		}
		assertEquals("UPDATED", json(dir, "elj").getJSONObject("course-7").getString("status"));
	}

	@Test
	void releaseWithoutAHolderKeepsOnePermit() throws Exception {
		// a sync that fails before it acquires still releases
		SelectiveDownloadManager.releaseSemaphore();
		// If the earlier release had added a permit, the second thread would also get one and the
		// check below that it is still waiting would fail.
		SelectiveDownloadManager.acquireSemaphore();
		Thread second = new Thread(SelectiveDownloadManager::acquireSemaphore);
		second.start();
		// Half a second without finishing is taken as blocked.
		second.join(500);
		assertTrue(second.isAlive());
		SelectiveDownloadManager.releaseSemaphore();
		second.join(5000);
		assertFalse(second.isAlive());
		// Gives back the permit the second thread holds, so one is free for later callers.
		SelectiveDownloadManager.releaseSemaphore();
	}
}

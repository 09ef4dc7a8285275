/*
 * Checks that NetworkTool.download2File resumes into an existing .tmp file, fetching only the
 * bytes that follow its current length and keeping the bytes already there. It also checks that
 * Tools.isRoot leaves no child process behind.
 */
package pj.romshop.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pj.romshop.SoftApplication;
import pj.romshop.db.DownloadBean;
import pj.romshop.romlist.RomBean;
import stubs.Host;
import stubs.ShopServer;

/** The resume that the download manager's pause rests on; the root check's su shell. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolResumeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void download2FileAsksOnlyForWhatTheTmpFileLacks() throws Exception {
		Host.onlinePhone();
		ShopServer.start().reset();
		byte[] zip = ShopServer.start().romZip(1002);
		String root = folder.getRoot() + File.separator;
		File tmp = new File(root + "rom.zip" + Const.DOT_TMP);
		// Not the zip's first bytes: they stay only if the rest is fetched after them.
		byte[] head = new byte[20000];
		Files.write(tmp.toPath(), head);
		// The bean is switched on for downloading, and its URL asks the server for ROM 1002, whose
		// zip was read above for comparison.
		DownloadBean bean = new DownloadBean();
		bean.name = "rom";
		HashMap<String, String> query = new HashMap<>();
		query.put(RomBean.ID, "1002");
		bean.url = Tools.getUrl(Tools.URL_DOWNLOAD_ROM, query);
		bean.setEnableDownload(true);

		NetworkTool.download2File((SoftApplication) Host.context(), bean, root, ".zip");
		byte[] got = Files.readAllBytes(tmp.toPath());
		assertEquals(zip.length, got.length);
		assertArrayEquals(head, Arrays.copyOf(got, head.length));
		assertArrayEquals(Arrays.copyOfRange(zip, head.length, zip.length), Arrays.copyOfRange(got, head.length, got.length));
		// The total size and the loaded size both count the 20000 bytes already on disk, so each
		// equals the full zip length.
		assertEquals(zip.length, bean.size);
		assertEquals(zip.length, bean.getLoadedSize());
	}

	@Test
	public void rootCheckLeavesNoShellRunning() {
		// Counting descendant processes before and after shows whether the shell started by isRoot
		// has ended.
		long before = ProcessHandle.current().descendants().count();
		Tools.isRoot();
		Host.waitFor("the su shell to end", () -> ProcessHandle.current().descendants().count() == before, 5000);
	}
}

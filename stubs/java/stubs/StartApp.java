package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server and an online phone with an SD card, the launcher
 * activity launched as the launcher does, then the screen it passes to, with the ROMs and their
 * images loaded, drawn to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.onlinePhone();
		Host host = new Host();
		Activity screen = host.startFromLauncher();
		ListView list = (ListView) screen.findViewById(screen.getResources().getIdentifier("romListView", "id",
				screen.getPackageName()));
		Host.waitFor("the ROM list", () -> list.getCount() > 0, 20000);
		// The images come from the stand-in on the app's own threads: wait until it has been quiet a while.
		Host.waitUntilServed(20000);
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + screen.getClass().getSimpleName() + "; screenshot: " + png.getAbsolutePath());
	}
}

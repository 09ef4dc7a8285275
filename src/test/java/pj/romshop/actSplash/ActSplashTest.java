package pj.romshop.actSplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ActSplashTest {

	@Test
	public void launcherStartsTheSplashWithItsVersion() {
		ActSplash splash = new Host().launch(ActSplash.class);
		assertTrue(splash.getApplication() instanceof SoftApplication);
		TextView version = (TextView) splash.findViewById(R.id.act_splash_versionCodeView);
		assertEquals("v1.2", version.getText().toString());
	}
}

package com.soldedex.andapps21;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void app() { assertEquals("Podcasts", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    android.view.View v = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), null); assertNotNull(v);}
}

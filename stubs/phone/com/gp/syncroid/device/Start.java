// The start: launches the app on the phone stand-in as Android does (the launcher activity, or
// MyService with -Dstart.service=true), lets it run -Dstart.seconds (default 5), prints the texts
// of the top screen and dialog and saves a screenshot to target/start.png.
// Run: mvn -q test -Dtest=Start -Dstart.seconds=5
package com.gp.syncroid.device;

import com.gp.syncroid.lite.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Device device = Device.boot();
        if (Boolean.getBoolean("start.service")) {
            device.startService(MyService.class);
        } else {
            device.launch();
        }
        device.run(Long.getLong("start.seconds", 5) * 1000);
        System.out.println("Top screen: " + (device.top() == null ? "none (the app has ended)" : device.top().getClass().getSimpleName()));
        for (String text : device.texts()) System.out.println("  " + text);
        if (device.top() != null) {
            File shot = new File("target/start.png");
            device.screenshot(shot);
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        }
    }
}

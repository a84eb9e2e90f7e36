/*
 * Runs the app against the local server as a single Robolectric test, to show a screen rather than
 * assert on it. It resolves the launcher activity through the package manager, types the server
 * URL, and optionally signs in and follows the screen that opens. It then prints the visible texts
 * and renders the window to a PNG. The server is stopped in finally, even when a step fails.
 */
package org.soldetor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * The app's start here: the stand-in server on 127.0.0.1, then the launcher activity that the manifest
 * names, created by Robolectric as Android would, with the server's URL typed in. With -Dstart.user and
 * -Dstart.password it also signs in. Prints the screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The data comes from a JSON file under stubs, relative to the working directory, not from
        // baseData.
        SoldeTorStandInServer server = SoldeTorStandInServer.start(new File("stubs/standin-data.json"));
        try {
            AppTestSupport.giveUsableNetwork();
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            // The launcher is resolved the way a home screen does, so the test follows whichever
            // activity the manifest marks MAIN and LAUNCHER.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            launch.setClassName(packageName, launcher.activityInfo.name);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            ((TextView) screen.findViewById(R.id.serverUrlEditText)).setText(server.baseUrl());
            String user = System.getProperty("start.user", "");
            if (!user.isEmpty()) {
                ((TextView) screen.findViewById(R.id.usernameEditText)).setText(user);
                ((TextView) screen.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.loginButton).performClick();
                Activity login = screen;
                // Stops on either outcome: a started screen, or the login button enabled again
                // with no screen started.
                AppTestSupport.waitUntil("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null
                        || login.findViewById(R.id.loginButton).isEnabled(), 20_000);
                Intent next = shadowOf(login).getNextStartedActivity();
                // When no screen opened, the login screen itself is printed, so a failed sign-in
                // shows its message.
                if (next != null) {
                    screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    Activity shown = screen;
                    // Waits until no visible text contains Loading, so the printout shows loaded
                    // data.
                    AppTestSupport.waitUntil("the screen's data", () -> !AppTestSupport.screenText(shown).contains("Loading"), 20_000);
                }
            }
            System.out.println("== " + screen.getClass().getSimpleName() + " (server " + server.baseUrl() + ")");
            System.out.print(AppTestSupport.screenText(screen));
            View root = screen.getWindow().getDecorView();
            // Uses the decor view's laid-out size. The NATIVE graphics mode makes draw produce
            // real pixels for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

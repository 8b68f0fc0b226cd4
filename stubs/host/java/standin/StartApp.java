/*
 * The start command: Robolectric, the app's host here, launches LoginActivity as Android's launcher would,
 * against the API stand-in on this machine; the first screen is written to target/start-screen.png and its texts printed.
 * Run by: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import pl.melvalix.melvalix.LoginActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStandIn api = Host.prepare();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("pl.melvalix.melvalix", LoginActivity.class.getName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        // The check always answers false, so settle always waits the full 1500 ms. Unlike Android,
        // whose screen keeps updating, this takes one picture, so anything arriving later is
        // missing from it and from the printed texts.
        Host.settle(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 1500);
        View screen = controller.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Start screen (target/start-screen.png), server " + api.baseUrl() + ":");
        printTexts(screen);
        api.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

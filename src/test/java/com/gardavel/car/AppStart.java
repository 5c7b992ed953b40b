/*
 * Drives the app's first-start path under Robolectric at 800x480 landscape with native graphics,
 * so drawing yields real pixels. It opens MainActivity and taps switch account. It then fills the
 * login screen from system properties, else the base class defaults, taps login and waits for the
 * outcome. On success it builds MainActivity from the intent the login screen started, waits for
 * the list and covers, prints visible texts and saves a PNG of the window.
 */
package com.gardavel.car;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardavel.car.ui.LoginActivity;
import com.gardavel.car.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the app in Robolectric as Android would, logs in through the
 * login screen as a user does on first start, prints the main screen's texts and writes
 * target/app-start.png. Server, username and password come from -Dserver, -Duser and -Dpassword,
 * else the NAS stand-in that starts here on 127.0.0.1.
 *
 *   mvn -q test -Dtest=AppStart [-Dserver=host:port -Duser=... -Dpassword=...]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Falls back to server() from the base class when no -Dserver is given.
        String server = System.getProperty("server", server());
        MainActivity first = startMain();
        click(first, R.id.btn_switch_account);

        // Uses the intent MainActivity fired on the switch-account click; setup runs the activity
        // through its lifecycle to resumed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.et_server)).setText(server);
        ((EditText) login.findViewById(R.id.et_username)).setText(System.getProperty("user", USER));
        ((EditText) login.findViewById(R.id.et_password)).setText(System.getProperty("password", PASS));
        click(login, R.id.btn_login);
        // Done when the activity is finishing (login success calls finish) or the status text
        // shows the failure prefix.
        waitFor("login", () -> login.isFinishing() || text(login, R.id.tv_login_status).startsWith("登录失败"));
        System.out.println("login: " + text(login, R.id.tv_login_status));
        // On failure only the status line is printed and no main screen is built.
        if (!login.isFinishing()) return;

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        try {
            // The list counts as loaded when the empty hint is hidden or no longer shows the
            // loading text.
            waitFor("first list", () -> main.findViewById(R.id.tv_list_empty).getVisibility() == View.GONE
                    || !text(main, R.id.tv_list_empty).startsWith("正在"));
            // A fixed extra second for covers, since no completion signal for cover loading is
            // checked here.
            long settle = System.currentTimeMillis() + 1000;   // 列表出来后再等封面
            waitFor("covers", () -> System.currentTimeMillis() > settle);
        } catch (AssertionError timedOut) {
            System.out.println(timedOut.getMessage());
        }

        View root = main.getWindow().getDecorView();
        printTexts(root, "");
        // Sized to the decor view, whose size comes from the w800dp-h480dp mdpi qualifiers.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, one extra space per level; invisible or gone views are skipped with their whole
     * subtree, and empty TextViews print nothing.
     */
    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i), indent + " ");
            }
        }
    }
}

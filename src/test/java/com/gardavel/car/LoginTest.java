package com.gardavel.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.gardavel.car.api.GardaVelApi;
import com.gardavel.car.ui.LoginActivity;
import com.gardavel.car.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    /**
     * Fills the three fields without submitting them.
     */
    private static void type(LoginActivity l, String server, String user, String pass) {
        ((EditText) l.findViewById(R.id.et_server)).setText(server);
        ((EditText) l.findViewById(R.id.et_username)).setText(user);
        ((EditText) l.findViewById(R.id.et_password)).setText(pass);
    }

    @Test
    public void loginOpensTheMainScreenWithTheSongs() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The address is typed with scheme and trailing slash, so the login has to accept a full
        // URL as well as host:port.
        type(l, "http://" + server() + "/", USER, PASS);
        click(l, R.id.btn_login);
        // The status is set as soon as the click is handled, before any reply from the server
        // arrives.
        assertTrue(text(l, R.id.tv_login_status).startsWith("正在连接"));
        waitFor("login", l::isFinishing);
        Intent next = shadowOf(l).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The intent is only recorded, so the main screen is built here, with the service bound,
        // via startMain.
        final MainActivity a = startMain();
        waitFor("songs", () -> rows(a).size() == 4);
        assertEquals("账号: " + USER, text(a, R.id.tv_user_info));
    }

    @Test
    public void switchAccountLogsOutAndFillDefaultRestoresTheConnection() throws Exception {
        MainActivity a = startMainWithSongs();
        // The click logs out, finishes the main screen and starts LoginActivity, all within the
        // single idle that click runs.
        click(a, R.id.btn_switch_account);
        assertFalse(GardaVelApi.getInstance().isLoggedIn());
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The server field starts empty, yet fill-default restores all three values, so logging
        // out keeps the saved connection.
        assertEquals("", text(l, R.id.et_server));
        click(l, R.id.btn_fill_default);
        assertEquals(server(), text(l, R.id.et_server));
        assertEquals(USER, text(l, R.id.et_username));
        assertEquals(PASS, text(l, R.id.et_password));
    }

    @Test
    public void blankFieldWrongPasswordAndUnreachableServerStayOnTheLoginScreen() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(l, server(), USER, "");
        // A blank password is rejected at once, without contacting the server, which is why no
        // waitFor is needed.
        click(l, R.id.btn_login);
        assertEquals("请填写服务器地址、用户名和密码", text(l, R.id.tv_login_status));

        type(l, server(), USER, "wrong");
        click(l, R.id.btn_login);
        waitFor("refusal", () -> text(l, R.id.tv_login_status).equals("登录失败: 用户名或密码错误"));
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(l.findViewById(R.id.btn_login).isEnabled());

        // The expected message is built before the server stops; only its start is compared, since
        // more text may follow the address.
        String gone = "登录失败: 无法连接服务器 http://" + server();
        nas.stop();
        click(l, R.id.btn_login);
        waitFor("unreachable", () -> text(l, R.id.tv_login_status).startsWith(gone));
        assertFalse(l.isFinishing());
        assertNull(shadowOf(l).getNextStartedActivity());
        assertFalse(GardaVelApi.getInstance().isLoggedIn());
    }

    @Test
    public void firstStartWithNothingSavedAsksForTheServer() throws Exception {
        final MainActivity a = startMain();
        waitFor("message", () -> text(a, R.id.tv_list_empty).contains("请填写服务器地址"));
        assertEquals("未连接 (点击底部设置)", text(a, R.id.tv_user_info));
    }
}

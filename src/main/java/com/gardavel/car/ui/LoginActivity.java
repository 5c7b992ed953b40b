/*
 * Shows the connection form and turns it into a session. `onCreate` loads saved settings into
 * GardaVelApi and wires two buttons: one copies the saved server and account into the fields, the
 * other runs `doLogin`. `doLogin` checks the fields, calls `GardaVelApi.login` on a worker thread
 * and returns to the main thread either to open MainActivity and close itself, or to show the
 * error and re-enable the button.
 */
package com.gardavel.car.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardavel.car.R;
import com.gardavel.car.api.GardaVelApi;

/**
 * 连接设置 / 登录：填写 NAS 地址与账号，登录成功后进入主界面。
 */
public class LoginActivity extends Activity {

    private EditText etServer, etUsername, etPassword;
    private TextView tvLoginStatus;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the fill button is used, since its getters read what init loaded.
        GardaVelApi.getInstance().init(this);
        setContentView(R.layout.activity_login);

        etServer = findViewById(R.id.et_server);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        tvLoginStatus = findViewById(R.id.tv_login_status);
        btnLogin = findViewById(R.id.btn_login);
        Button btnFillDefault = findViewById(R.id.btn_fill_default);

        btnFillDefault.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                GardaVelApi api = GardaVelApi.getInstance();
                etServer.setText(api.getServerInput());
                etUsername.setText(api.getUsername());
                etPassword.setText(api.getPassword());
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doLogin(); }
        });
    }

    private void doLogin() {
        final String server = etServer.getText().toString().trim();
        final String user = etUsername.getText().toString().trim();
        final String pass = etPassword.getText().toString();
        // Requires a password here, although GardaVelApi.login itself would accept an empty one.
        if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            tvLoginStatus.setText("请填写服务器地址、用户名和密码");
            return;
        }
        tvLoginStatus.setText("正在连接 " + server + " ...");
        // Disabled until the outcome, so a second tap cannot start a parallel login.
        btnLogin.setEnabled(false);
        // login does network I/O, which Android forbids on the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    GardaVelApi.getInstance().login(LoginActivity.this, server, user, pass);
                    // View and activity calls must happen on the UI thread, hence runOnUiThread in
                    // both branches.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // finish removes the login screen, so Back from the main screen does
                            // not return here.
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvLoginStatus.setText("登录失败: " + e.getMessage());
                            btnLogin.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }
}

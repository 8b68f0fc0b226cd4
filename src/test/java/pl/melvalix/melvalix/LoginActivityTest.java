package pl.melvalix.melvalix;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class LoginActivityTest extends HostedCase {

    @Test
    public void startScreenShowsButtonsAndOpensTheLoginForm() throws Exception {
        final LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(login, R.id.loginButtonStart).equals("ZALOGUJ SIĘ");
            }
        });
        assertEquals(View.VISIBLE, login.findViewById(R.id.demoButton).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginLinear1).getVisibility());

        click(login, R.id.loginButtonStart);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLinear1).getVisibility());
        login.onBackPressed();
        assertEquals(View.GONE, login.findViewById(R.id.loginLinear1).getVisibility());
        assertEquals(View.VISIBLE, ((Button) login.findViewById(R.id.loginButtonStart)).getVisibility());
    }

    @Test
    public void newLoginModeHidesTheDemo() throws Exception {
        api.setting("newLoginVisibility", true);
        final LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(login, R.id.loginButtonStart).equals("URUCHOM");
            }
        });
        assertEquals(View.GONE, login.findViewById(R.id.demoButton).getVisibility());
    }
}

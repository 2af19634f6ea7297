package com.prironex.Timer4TM;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import org.junit.Test;

/**
 * The README's start command: `mvn -q test -Dtest=StartApp` starts the app's launcher activity
 * under Robolectric and prints what its main screen shows. Surefire's own run leaves it out.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        launch();
        Spinner timers = main.findViewById(R.id.sp_timer);
        System.out.println("Started " + main.getComponentName().getClassName()
                + " (" + main.getString(R.string.app_name) + " " + PrefInfo.versionName + ")");
        System.out.println("Timer: " + timers.getSelectedItem() + " of " + timers.getCount());
        System.out.println("Green " + text(main, R.id.btn_min) + ", yellow " + text(main, R.id.btn_mid)
                + ", red " + text(main, R.id.btn_max) + ", grace " + text(main, R.id.btn_grace));
        System.out.println("Time " + text(main, R.id.chr_elapsed) + ", light "
                + main.getResources().getResourceEntryName(light()));
        Menu menu = ((Toolbar) main.findViewById(R.id.tb_main)).getMenu();
        StringBuilder buttons = new StringBuilder("Buttons: " + text(main, R.id.btn_startStop)
                + ", " + text(main, R.id.btn_reset) + "; menu:");
        for (int i = 0; i < menu.size(); i++) {
            buttons.append(' ').append(menu.getItem(i).getTitle());
        }
        System.out.println(buttons);
    }
}

/*
 * Hosts all the app's screens in one activity, where the navigation host fragment swaps
 * destinations and onCreate keeps a toolbar and a side drawer in step with the navigation
 * controller. Other code fills the drawer header through init, passing a Bundle with the signed-in
 * user's name, school and picture address. The toolbar menu starts the sign service, or stops both
 * the sign and answer services, and confirms each with a snackbar. The up button either opens the
 * drawer or goes back, depending on the current destination.
 */
package cn.daltaza.chaoxing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.daltaza.chaoxing.service.AnsIntentService;
import cn.daltaza.chaoxing.service.SignIntentService;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

/**
 * The one activity: a toolbar, a navigation drawer and the navigation host of the screens. The
 * toolbar menu starts the sign service and stops the services.
 */
public class MainActivity extends AppCompatActivity {

    private AppBarConfiguration appBarConfiguration;
    private NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Every destination listed here counts as top level: on these the toolbar shows the drawer
        // icon instead of an up arrow, and pressing up opens the drawer.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_course, R.id.nav_cloud, R.id.nav_work,
                R.id.nav_log, R.id.nav_setting, R.id.nav_theme, R.id.nav_juan, R.id.nav_fankui, R.id.loginFragment)
                .setDrawerLayout(drawer)
                .build();
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The navigation host must be declared in activity_main, and if it is absent
        // requireNonNull fails here with a clear error.
        navController = Objects.requireNonNull(navHostFragment).getNavController();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
    }

    /**
     * Shows the signed-in user's picture, name and school in the drawer header.
     */
    public void init(Bundle bundle) {
        // Index 0 is the header declared with the navigation view, and a missing key gives empty
        // text rather than null.
        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        ((TextView) header.findViewById(R.id.nav_header_name)).setText(bundle.getString("name", ""));
        ((TextView) header.findViewById(R.id.nav_header_school)).setText(bundle.getString("schoolname", ""));
        ImageView pic = header.findViewById(R.id.nav_header_pic);
        // The launcher icon shows while the picture loads, and it stays when the address is empty
        // or the load fails.
        Glide.with(this).load(bundle.getString("pic", "")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(pic);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The snackbars are anchored to the navigation host view, so they appear over whichever
        // screen is current.
        View content = findViewById(R.id.nav_host_fragment);
        if (item.getItemId() == R.id.action_sign_start) {
            startService(new Intent(this, SignIntentService.class));
            Snackbar.make(content, "签到服务已开启", Snackbar.LENGTH_SHORT).show();
            return true;
        } else if (item.getItemId() == R.id.action_service_stop) {
            stopService(new Intent(this, SignIntentService.class));
            // Both services are stopped whatever was started, since stopping a service that is not
            // running does nothing.
            stopService(new Intent(this, AnsIntentService.class));
            Snackbar.make(content, "服务已关闭", Snackbar.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // At a top-level destination this opens the drawer, and elsewhere it pops back; the
        // activity's default handling runs only when the controller can do neither.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}

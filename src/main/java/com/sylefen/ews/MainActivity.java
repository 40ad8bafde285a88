/*
 * Hosts every screen of the app in one content container and keeps the action bar title, up arrow
 * and notification badge in step with the fragment back stack. onCreate sets up image loading, the
 * alarm and, below Android O, the update service, then shows home or restores the recreated state.
 * Screens are pushed with addBackStackFragment or addBackStackFragmentNoReplace: the pushed
 * screen's title is its fragment tag, and the back stack entry's name is the title to show again
 * when that entry is popped. A badge broadcast, registered only between onResume and onStop,
 * refreshes the counter set up in setMenu.
 */
package com.sylefen.ews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.fragment.HomeFragment;
import com.sylefen.ews.fragment.PintuAirFragment;
import com.sylefen.ews.fragment.PintuAirSiagaFragment;
import com.sylefen.ews.receiver.NotificationServiceReceiver;
import com.sylefen.ews.service.CheckUpdateService;

public class MainActivity extends AppCompatActivity {
    /**
     * Cached in onCreate and used by every navigation method, so none of them may run before
     * onCreate.
     */
    FragmentManager mFragmentManager;
    /**
     * Counter view inside the notification menu item's action view; it stays null until setMenu
     * finds one, and updateNotifBadgeValue does nothing while it is null.
     */
    private TextView mTvNotifBadge;
    private Menu mMenu;
    /**
     * Only read from and written to the saved state bundle under the laporan masyarakat title key;
     * nothing shown here assigns it otherwise.
     */
    private Fragment mSpecificFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is initialized before setContentView so that image views in the inflated layouts
        // and fragments find the pipeline ready.
        Fresco.initialize(getApplicationContext(), ImagePipelineConfig.newBuilder(getApplicationContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        NotificationServiceReceiver.setupAlarm(getApplicationContext());
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.title_home));
        if (getSupportActionBar() != null)
            getSupportActionBar().setElevation(0);

        // On Android O and above, background service starts are restricted, so the update check is
        // started here only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent serviceIntent = new Intent(getApplicationContext(), CheckUpdateService.class);
            serviceIntent.setAction(CheckUpdateService.START_CHECK_UPDATE);
            startService(serviceIntent);
        }

        mFragmentManager = getSupportFragmentManager();
        // The up arrow is shown exactly while at least one entry sits above home; popping the last
        // entry hides it again.
        mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (mFragmentManager.getBackStackEntryCount() > 0) {
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        });

        // Home is replaced in without a back stack entry, so it is the root that back navigation
        // ends on. A recreated activity keeps the screens restored by the fragment manager, and
        // the top one's tag is its title, with the up arrow that its back stack entry gave it.
        if (savedInstanceState == null)
            setHomeFragment();
        else if (mFragmentManager.getBackStackEntryCount() > 0) {
            // The tag set by addBackStackFragment is the screen title, so the restored top
            // fragment gives back the title it had before recreation.
            setTitle(mFragmentManager.findFragmentById(R.id.content_layout).getTag());
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // When launched from a notification, the back stack is emptied first so the siaga screen
        // is pushed directly on top of home. A recreated activity does not open it again.
        Bundle extras = getIntent().getExtras();
        if (savedInstanceState == null && extras != null && extras.getBoolean(Constant.FLAG_CALL_FROM_NOTIF)) {
            clearBackStackFragment();
            openNotifSiagaFragment();
        }

        // Pairs with onSaveInstanceState, which stores the fragment under the same string key.
        if (savedInstanceState != null) {
            mSpecificFragment = mFragmentManager.getFragment(savedInstanceState, getString(R.string.title_laporan_masyarakat));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A notification tapped while the activity is already running arrives here instead of
            // onCreate and takes the same path: empty the stack, then open the siaga screen.
            if (extras.getBoolean(Constant.FLAG_CALL_FROM_NOTIF)) {
                clearBackStackFragment();
                openNotifSiagaFragment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistedState) {
        super.onSaveInstanceState(outState, outPersistedState);
        mFragmentManager.putFragment(outState, getString(R.string.title_laporan_masyarakat), mSpecificFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the menu and its badge come in through setMenu.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The name of the top entry is the title of the screen it returns to. For example, a
        // report detail pushed from ListLaporanMasyarakatAdapter is recorded under the laporan
        // masyarakat title, so going back sets that title.
        int count = mFragmentManager.getBackStackEntryCount();
        if (count != 0) {
            String title = mFragmentManager.getBackStackEntryAt(count-1).getName();
            if (title != null) {
                setTitle(title);
                // A screen above the report detail can leave the action bar hidden, so returning
                // to the detail shows it again.
                if (title.equals(getString(R.string.title_detail_laporan_masyarakat))) {
                    if (getSupportActionBar() !=null) {
                        if (!getSupportActionBar().isShowing())
                            getSupportActionBar().show();
                    }
                }
            }
            // The title is set before the pop, so a null entry name leaves the current title in
            // place.
            super.onBackPressed();
        }
        else {
            // On home, with an empty stack, back asks for confirmation; only Yes passes the press
            // on to the default handling, which closes the activity.
            new AlertDialog.Builder(this)
                    .setMessage("Anda yakin akan menutup aplikasi?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.super.onBackPressed();
                        }
                    }).create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                // The up arrow goes through the same path as the back key, so the title restore
                // and the exit dialog apply to it too.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action is prefixed with the package name; onReceive checks the same prefixed string.
        registerReceiver(broadcastReceiver, new IntentFilter(getPackageName() + "." + Constant.BC_UPDATE_NOTIF_BADGE));
    }

    @Override
    protected void onStop() {
        // If unregistering throws, for example because onStop has already removed the receiver
        // before onDestroy runs, the field is set to null so later calls skip the unregister.
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            broadcastReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Home is added without a tag or back stack entry, so getBackStackEntryCount stays 0 while
     * home is the only screen.
     */
    private void setHomeFragment() {
        HomeFragment homeFragment = new HomeFragment();
        mFragmentManager.beginTransaction()
                .replace(R.id.content_layout, homeFragment)
                .commit();
    }

    /**
     * The siaga screen is pushed only from home (empty stack) or while the pintu air screen is
     * visible, and the entry's name records which of the two titles to restore on back. In any
     * other case nothing happens.
     */
    private void openNotifSiagaFragment() {
        PintuAirFragment pintuAirFragment = (PintuAirFragment) mFragmentManager.findFragmentByTag(getString(R.string.title_status_pintu_air));
        PintuAirSiagaFragment siagaFragment = new PintuAirSiagaFragment();
        if (mFragmentManager.getBackStackEntryCount() == 0)
            addBackStackFragment(siagaFragment, getString(R.string.title_status_siaga), getString(R.string.title_home));
        else if (pintuAirFragment != null && pintuAirFragment.isVisible())
            addBackStackFragment(siagaFragment, getString(R.string.title_status_siaga), getString(R.string.title_status_pintu_air));
    }

    /**
     * Replace destroys the current screen's view; the tag doubles as the title read back on
     * recreation, and backstackTitle is what onBackPressed shows after this entry is popped.
     */
    public void addBackStackFragment(Fragment fragment, String title, String backstackTitle) {
        mFragmentManager.beginTransaction()
                .replace(R.id.content_layout, fragment, title)
                .addToBackStack(backstackTitle)
                .commit();
        if (title != null)
            setTitle(title);
    }

    /**
     * Hides the current fragment instead of replacing it, so its view and state survive underneath
     * and it reappears unchanged when this entry is popped.
     */
    public void addBackStackFragmentNoReplace(Fragment hideFragment, Fragment fragment, String title, String backstackTitle) {
        mFragmentManager.beginTransaction()
                .hide(hideFragment)
                .add(R.id.content_layout, fragment, title)
                .addToBackStack(backstackTitle)
                .commit();
        if (title != null)
            setTitle(title);
    }

    /**
     * Each call to the default back handling pops one entry, so count calls bring the stack down
     * to home. This bypasses the override above, so no title is changed and no exit dialog is
     * shown.
     */
    public void clearBackStackFragment() {
        int count = mFragmentManager.getBackStackEntryCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                super.onBackPressed();
            }
        }
    }

    /**
     * The notification item gets the badge layout as its action view; tapping it opens the siaga
     * screen through the same rules as a notification.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
        MenuItem itemNotif = menu.findItem(R.id.action_notifications);
        if (itemNotif != null) {
            itemNotif.setActionView(R.layout.badge_notif_layout);
            RelativeLayout actionLayout = (RelativeLayout) itemNotif.getActionView();
            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNotifSiagaFragment();
                }
            });
            TextView tvNotifBadge = actionLayout.findViewById(R.id.tvNotifCounter);
            setTvNotifBadge(tvNotifBadge);

        }
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setTvNotifBadge(TextView tv) {
        mTvNotifBadge = tv;
    }

    /**
     * The count comes from App; zero or less hides the badge entirely instead of showing "0".
     */
    public void updateNotifBadgeValue() {
        int notifCount = App.getNotifCount();
        if (mTvNotifBadge != null) {
            if (notifCount > 0) {
                mTvNotifBadge.setVisibility(View.VISIBLE);
                mTvNotifBadge.setText(String.valueOf(notifCount));
            } else {
                mTvNotifBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the badge update action is handled; it is the only action in the filter registered in
     * onResume.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getPackageName() + "." + Constant.BC_UPDATE_NOTIF_BADGE)) {
                updateNotifBadgeValue();
            }
        }
    };
}

/*
 * Home screen whose buttons each open another screen through
 * MainActivity.addBackStackFragmentNoReplace, passing this fragment, the new title and the home
 * title. On API 23 and up, onCreate asks for read and then write external storage, one request at
 * a time. onRequestPermissionsResult chains the second request, or shows a dialog that asks again
 * after a denial. onCreateOptionsMenu inflates the main menu, hands it to the activity and
 * refreshes the badge. On first run it starts a TapTargetSequence tour over the PintuAir button
 * and the notifications action, and a shared-preferences flag keeps the tour from showing again.
 */
package com.sylefen.ews.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.app.Constant;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * The two request codes let onRequestPermissionsResult tell the read request from the write
     * request.
     */
    private static final int REQUEST_PERMISSION_READ_EXTERNAL_IMG = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_IMG = 2;
    private String mPackageName;
    /**
     * The preferences file is named after the package, and its keys are prefixed with the package
     * name as well.
     */
    private SharedPreferences mSharedPref;

    Context mContext;
    /**
     * Kept so the anonymous click listeners can pass this fragment to the activity.
     */
    Fragment mThis;
    Activity mContextActivity;
    /**
     * The same object as mContext, cast to MainActivity in onCreateView. It is used for
     * navigation, the menu and the badge.
     */
    MainActivity mParentActivity;
    /**
     * mTargetBtn is set to the PintuAir button when listeners are wired and becomes the first tour
     * target.
     */
    LinearLayout mLayoutBtns, mTargetBtn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        mContext = getContext();
        mContextActivity = (Activity) mContext;
        mPackageName = mContext.getPackageName();
        mSharedPref = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);

        // Runtime permissions exist from API 23. Below that, the block is skipped entirely.
        if (Build.VERSION.SDK_INT >= 23) {
            // If read is missing, only read is requested here. Write is requested here only when
            // read is already granted.
            if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_IMG);
            } else if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_IMG);
            }
        }

        // Without this, onCreateOptionsMenu is not called, and neither the menu nor the tour
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_IMG) {
            // An empty grantResults array matches neither branch, so nothing follows. A denial
            // opens a dialog whose button asks again, so each denial brings the dialog back.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder consentDialogBuilder = new AlertDialog.Builder(mContext);
                consentDialogBuilder.setTitle("Permission Denied")
                        .setMessage("Sepertinya aplikasi tidak diizinkan membaca penyimpanan perangkat anda")
                        .setPositiveButton("Atur Kembali", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_PERMISSION_READ_EXTERNAL_IMG);
                            }
                        });
                AlertDialog consentDialog = consentDialogBuilder.create();
                consentDialog.show();
            } else if (grantResults.length > 0 && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Only one request can be pending, so write is asked for once read is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_IMG);
            }
        } else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_IMG) {
            // Same handling for write. A grant here ends the chain, because nothing else is
            // requested.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder consentDialogBuilder = new AlertDialog.Builder(mContext);
                consentDialogBuilder.setTitle("Permission Denied")
                        .setMessage("Sepertinya aplikasi tidak diizinkan mengakses penyimpanan perangkat anda")
                        .setPositiveButton("Atur Kembali", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_IMG);
                            }
                        });
                AlertDialog consentDialog = consentDialogBuilder.create();
                consentDialog.show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mContext is cast to MainActivity, so this fragment must be hosted by MainActivity.
        mParentActivity = (MainActivity) mContext;
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        LinearLayout btnPintuAir = (LinearLayout) view.findViewById(R.id.btnPintuAir);

        LinearLayout btnPetaPintuAir = (LinearLayout) view.findViewById(R.id.btnPetaPintuAir);

        LinearLayout btnLaporanMasyarakat = (LinearLayout) view.findViewById(R.id.btnLaporanMasyarakat);

        LinearLayout btnCuaca = (LinearLayout) view.findViewById(R.id.btnCuaca);

        LinearLayout btnFotoKegiatan = (LinearLayout) view.findViewById(R.id.btnFotoKegiatan);

        LinearLayout btnCctv = (LinearLayout) view.findViewById(R.id.btnCctv);

        LinearLayout btnContact = (LinearLayout) view.findViewById(R.id.btnContact);

        LinearLayout btnFeedback = (LinearLayout) view.findViewById(R.id.btnFeedback);

        LinearLayout btnAbout = (LinearLayout) view.findViewById(R.id.btnAbout);

        // Listeners are wired only when a parent container exists. With a null container the
        // buttons do nothing and mTargetBtn stays unset.
        if (container != null) {
            btnPintuAir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button adds its screen to the back stack without replacing this
                    // fragment, passing that screen's title and the home title.
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new PintuAirFragment(), getString(R.string.title_status_pintu_air),
                            getString(R.string.title_home));
                }
            });
            mTargetBtn = btnPintuAir;

            btnPetaPintuAir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new PetaPintuAirFragment(), getString(R.string.title_peta_pintu_air),
                            getString(R.string.title_home));
                }
            });

            btnLaporanMasyarakat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new LapMasyarakatListFragment(), getString(R.string.title_laporan_masyarakat),
                            getString(R.string.title_home));
                }
            });

            btnCuaca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new PrakiraanCuacaFragment(), getString(R.string.title_prakiraan_cuaca),
                            getString(R.string.title_home));
                }
            });

            btnFotoKegiatan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new FotoKegiatanFragment(), getString(R.string.title_foto_kegiatan),
                            getString(R.string.title_home));
                }
            });

            btnCctv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new CctvListFragment(), getString(R.string.title_cctv),
                            getString(R.string.title_home));
                }
            });

            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new ContactFragment(), getString(R.string.title_contact_info),
                            getString(R.string.title_home));
                }
            });

            btnFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new FeedbackFragment(), getString(R.string.title_feedback),
                            getString(R.string.title_home));
                }
            });

            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParentActivity.addBackStackFragmentNoReplace(mThis, new AboutFragment(), getString(R.string.title_about),
                            getString(R.string.title_home));
                }
            });
        }

        mLayoutBtns = (LinearLayout) view.findViewById(R.id.layoutStartReport);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
        // The activity keeps the menu, so showcasingApp can find the notifications action later
        // through getMenu.
        mParentActivity.setMenu(menu);

        // The badge is refreshed each time the menu is created, after setMenu has given the
        // activity the new menu.
        mParentActivity.updateNotifBadgeValue();

        // The key is the package name, a dot, and the demo constant. 0, which is also the default
        // when the key is absent, means the tour has not yet been finished or cancelled.
        int showcase = mSharedPref.getInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_HOME, 0);
        if (showcase == 0) {
            showcasingApp();
        }

    }

    /**
     * Builds the tour targets: the PintuAir button always comes first, and the notifications
     * action is added only if the activity has a menu containing that item.
     */
    private void showcasingApp() {

        List<TapTarget> targets = new ArrayList<>();
        targets.add(TapTarget.forView(mTargetBtn, "Menu Utama", "Anda dapat memulai dengan memilih salah satu dari daftar menu berikut")
                .cancelable(false)
                .tintTarget(false)
                .transparentTarget(true)
                .descriptionTextColor(R.color.white)
                .targetRadius(65)
                .dimColor(R.color.colorPrimary));

        Menu menu = mParentActivity.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_notifications);
            if (item != null) {
                // Targets the item's action view, which is the custom view the menu item shows.
                targets.add(TapTarget.forView(item.getActionView(), "Sedang dalam status Siaga", "Klik ikon berikut untuk melihat daftar pintu air yang sedang dalam status siaga")
                        .cancelable(false)
                        .tintTarget(false)
                        .transparentTarget(true)
                        .dimColor(R.color.colorPrimary));
            }
        }

        // Finishing and cancelling both store 1 under the demo key, so later menu creations find a
        // non-zero value and skip the tour.
        new TapTargetSequence((Activity) mContext)
                .targets(targets)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        mSharedPref.edit().putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_HOME, 1)
                                .apply();
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {
                        mSharedPref.edit().putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_HOME, 1)
                                .apply();
                    }
                }).start();

    }
}

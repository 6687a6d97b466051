/*
 * Hosts the file chooser screen as a five-tab ViewPager with an icon tab indicator, and sets up
 * the SQLite helper shared by PlaylistManager, HistoryManager and PlayerSettings. onCreate opens
 * the database before the tabs are built, hands every tab fragment a Handler on the main looper,
 * and picks the starting tab from the playlist mode stored in the database. Back presses check the
 * stored file lists and may ask whether to keep review data before finishing. onDestroy clears the
 * shared browse path and the media scanner state.
 */
package com.cytevo.component.fileChooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;
import com.cytevo.soundtest.ActivityStack;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FileChooserActivity extends FragmentActivity implements Handler.Callback {
    /**
     * Tab fragments are created once per activity instance and reused by the pager adapter, so the
     * handlers set in onCreate reach the same fragment objects the pager shows.
     */
    Fragment playlistFragment = new PlaylistFragment();
    Fragment reviewFragment = new HistoryTabFragment();
    Fragment openFileFragment = new FileChooserFragment();
    Fragment audioLibFragment = new AudioLibTabFragment();
    Fragment historyFragment = new ReviewTabFragment();
    /**
     * Titles, icons and fragments are matched by index, and getCount reads this array's length, so
     * all three arrays must keep the same order and a length of five; the strings resolve at
     * construction from the application context.
     */
    private final String[] tabTitles = new String[] {
            ThisApplication.getAppContext().getResources().getString(R.string.tab_header_playlist),
            ThisApplication.getAppContext().getResources().getString(R.string.tab_header_review),
            ThisApplication.getAppContext().getResources().getString(R.string.tab_header_openfile),
            ThisApplication.getAppContext().getResources().getString(R.string.tab_header_audiolib),
            ThisApplication.getAppContext().getResources().getString(R.string.tab_header_history)

    };

    private final int[] tabIcons = new int[] {
            R.drawable.playlist,
            R.drawable.review,
            R.drawable.openfile,
            R.drawable.audiolib,
            R.drawable.history
    };

    /**
     * Slot 1 holds the ReviewTabFragment instance and slot 4 the HistoryTabFragment instance, each
     * paired with the title and icon at the same index.
     */
    private final Fragment[] tabFragments = new Fragment[] {
            playlistFragment,
            historyFragment,
            openFileFragment,
            audioLibFragment,
            reviewFragment
    };

    private TabPagerAdapter tabAdapter;
    private Handler handler;

    private PlayerDbHelper databaseHelper;

    /**
     * Every message is reported as handled and nothing else happens; the handler only serves as
     * the channel given to the fragments.
     */
    @Override
    public boolean handleMessage(Message message) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filechooser_activity);
        ActivityStack.addActivity(this);

        SongActionHelper.setCurrentActivity(this);

        // Messages are delivered on the main thread, with this activity as the callback.
        handler = new Handler(this.getMainLooper(), this);

        databaseHelper = new PlayerDbHelper(this, "YMXSoundRepeator.db", null, 5);
        // Opening the writable database up front creates or upgrades it to version 5 before the
        // managers below query it.
        databaseHelper.getWritableDatabase();

        PlaylistManager.setDatabase(databaseHelper);
        HistoryManager.setDatabase(databaseHelper);
        PlayerSettings.setDatabase(databaseHelper);
        setTheme(android.R.style.Theme_Holo);

        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        ViewPager vpager = (ViewPager)findViewById(R.id.pager);
        vpager.setAdapter(tabAdapter);
        // One page on each side of the visible one is kept alive.
        vpager.setOffscreenPageLimit(1);
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(vpager);

        // Opens on the first tab when the stored playlist mode is positive, otherwise on the tab
        // at index 3.
        indicator.setCurrentItem(PlaylistManager.getModeFromDb()>0 ? 0 : 3);

        ((PlaylistFragment)playlistFragment).setHandler(handler);
        ((HistoryTabFragment)reviewFragment).setHandler(handler);
        ((FileChooserFragment)openFileFragment).setCallbackHandler(handler);
        ((AudioLibTabFragment)audioLibFragment).setHandler(handler);
        ((ReviewTabFragment)historyFragment).setHandler(handler);
    }

    @Override
    public void onDestroy() {
        // The current browse path is a shared builder; it is emptied so the next chooser starts
        // from an empty path.
        FileBrowser.getCurrentPath().delete(0, FileBrowser.getCurrentPath().length());
        // Disconnects the scanner and drops its handler and context references, so they do not
        // outlive this activity.
        MediaScanner.reset();
        super.onDestroy();
        ActivityStack.removeActivity(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back leaves normally when the list fetched with true has entries.
                    int reviewListCount=FileListManager.getFileList(true).size();
                    if(reviewListCount > 0){
                        return super.onKeyDown(keyCode, event);
                    } else {
                        // With no such entries but stored files present, a dialog asks what to do
                        // and the key press is consumed.
                        int allListCount=FileListManager.loadAllFiles().size();
                        if(allListCount > 0){
                            AlertDialog.Builder dlgExit = new AlertDialog.Builder(this);
                            dlgExit.setMessage(AppUtils.getResources().getString(R.string.dialog_do_confirm_donotreviewanymore_fromreview));
                            // The negative choice resets the file-list database, then closes the
                            // screen.
                            dlgExit.setNegativeButton(AppUtils.getResources().getString(R.string.dialog_negativeButton_txt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FileListManager.resetDatabase();
                                    dialogInterface.cancel();
                                    finish();
                                }
                            });
                            // The positive choice purges the database and sets
                            // ReviewTabFragment.keepReviewData before closing.
                            dlgExit.setPositiveButton(AppUtils.getResources().getString(R.string.dialog_positiveButton_txt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FileListManager.purgeDatabase();
                                    ReviewTabFragment.keepReviewData = true;
                                    dialogInterface.cancel();
                                    finish();
                                }
                            });
                            dlgExit.show();
                            return true;
                        } else {
                            return super.onKeyDown(keyCode, event);
                        }
                    }
                }
                // Back events with any other action are consumed without effect.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Serves the prebuilt fragments, titles and icons by position from the outer arrays; the
     * destroyItem and instantiateItem overrides only delegate to the superclass.
     */
    class TabPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        private List<String> titles = new ArrayList<String>();
        private FragmentManager fragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getIconResId(int postion) {
            return tabIcons[postion];
        }
    }
}

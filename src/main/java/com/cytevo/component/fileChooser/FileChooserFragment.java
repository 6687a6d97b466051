/*
 * Browses the device's directories in a list and lets the user open folders, act on one audio file
 * through a context menu, or check several songs and add them together. Directory state lives in
 * the static FileBrowser: taps and buttons change its current path and call scanNewFiles or
 * scanDirectory. The main-looper handler receives NOTIFY_FILELIST_CHANGE, which a finished
 * MediaScanner run also sends, and then rescans the current path, refreshes the path label and the
 * list, and re-shows the multi-choice buttons. Play mode 2 is multi-choice mode: bindItem shows
 * checkboxes that feed FileBrowser's selection, and its change listener updates the add and
 * check-all buttons. Going up a level records the name of the directory left so the list can
 * highlight it and scroll back to it.
 */
package com.cytevo.component.fileChooser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.util.AppUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Fragment for "Open files" tab on FileChooser
 */
public class FileChooserFragment extends Fragment implements Handler.Callback, View.OnClickListener {
    /**
     * Main-looper handler with this fragment as its callback, so scan results handed to it are
     * processed in handleMessage on the UI thread. It is created in onCreateView, so it is null
     * until the view exists.
     */
    private Handler handler;
    private Handler callbackHandler;

    private RecyclerView listView;
    private FileListAdapter adapter;
    private TextView currentPathView;
    private Button rootDirButton;
    private Button sdcardDirButton;
    private Button extSdcardDirButton;
    private Button upLevelDirButton;
    private Button addToPlaylistButton;
    private Button cancelMultiChoiceButton;
    private Button checkedAllButton;
    private LinearLayout operatorContainer;

    /**
     * True from a directory tap until updatePathAndList runs. While it is set, further directory
     * taps are swallowed so a second scan does not start during the first.
     */
    private boolean navigating;
    /**
     * Set just before showContextMenu when an audio row is tapped, and cleared once the menu is
     * inflated. Because onCreateContextMenu builds nothing unless it is set, other context-menu
     * requests on the list show no menu.
     */
    private boolean contextMenuPending;
    /**
     * Name of the directory last left with the up button; bindItem highlights a directory row with
     * this name.
     */
    private String lastDirName;
    /**
     * Gates the synchronous album-art read in bindItem. It is cleared when a fling starts settling
     * so fast scrolling does not read art for every row, and set again on entering or leaving a
     * directory.
     */
    private boolean thumbnailsEnabled = true;

    // handler messages
    private static final int NOTIFY_FILELIST_CHANGE = 0xD5;
    private static final int RELOAD_CURRENT_DIRECTORY = 0xD6;
    /**
     * Sent after going up a level so the scroll runs on a later pass of the main loop, after the
     * list has been refreshed.
     */
    private static final int SCROLL_TO_LAST_DIRECTORY = 0xD7;

    /**
     * Item under the last tap release; bindItem highlights it by identity and the context-menu
     * actions act on it.
     */
    private FileBrowserItem selectedEntry;
    private View pressedView;

    /**
     * Adapter index of the directory just left, set by the up button and read when
     * SCROLL_TO_LAST_DIRECTORY is handled.
     */
    private int scrollTargetPosition;
    private View rootView;
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    /**
     * Set on every scroll as last minus first, so it is one less than the number of partly visible
     * rows (rows 10 to 19 give 9). It stays 0 until the list has scrolled.
     */
    private int visibleItemCount;

    /**
     * Adapter over the directory entries, each a single-key map from the displayed name to its
     * item. It holds the list it was given, not a copy, so notifyDataSetChanged shows whatever
     * that list holds at the time.
     */
    private class FileListAdapter extends RecyclerView.Adapter {
        private String selectedName;
        private List<Map<String, FileBrowserItem>> entries;

        public FileListAdapter(List<Map<String, FileBrowserItem>> entries) {
            this.entries = entries;
        }

        /**
         * Linear search on the first key of each entry map. It returns 0 both for a match in the
         * first row and for no match, so a missing name resolves to the first row.
         */
        public int indexOfName(String itemName) {
            for (int i = 0; i < entries.size(); i++) {
                if (itemName.equals(entries.get(i).keySet().iterator().next())) {
                    return i;
                }
            }
            return 0;
        }

        // Create new views (invoked by the layout manager)
        public FileViewHolder createItemHolder(ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.filechooser_openfiletab_filelist_itemview, parent, false);
            FileViewHolder holder = new FileViewHolder(itemView);
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release the item is found by the row's displayed name rather than by
                    // adapter position, so rows that share a name resolve to the first match.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(ThemeColors.selectedColor);
                        selectedName = ((TextView) v.findViewById(R.id.fileNameTextView)).getText().toString();
                        int entryIndex = indexOfName(selectedName);
                        Map<String, FileBrowserItem> entryMap = entries.get(entryIndex);
                        selectedEntry = entryMap.get(entryMap.keySet().iterator().next());

                        if (selectedEntry.isDirectory()) {
                            // ignore taps while a directory is still being opened
                            if (navigating) {
                                return true;
                            }

                            // append a directory name so we get
                            // ready to enter next level
                            StringBuffer nextPath;
                            // At the root the name is appended directly, giving "/sdcard" rather
                            // than "//sdcard". Elsewhere a slash is added first, so "/sdcard" plus
                            // "Music" becomes "/sdcard/Music".
                            if ("/".equals(FileBrowser.getCurrentPath().toString())) {
                                nextPath = FileBrowser.getCurrentPath();
                            } else {
                                nextPath = FileBrowser.getCurrentPath().append("/");
                            }
                            nextPath = nextPath.append(selectedEntry.getName());
                            FileBrowser.setCurrentPath(nextPath);
                            FileBrowser.scanNewFiles(FileBrowser.getCurrentPath().toString(), handler);
                            // navigating is cleared by updatePathAndList, which runs on
                            // NOTIFY_FILELIST_CHANGE or after any button click.
                            navigating = true;
                            thumbnailsEnabled = true;
                            listView.removeAllViews();
                            return true;
                        } else {
                            // Lyric files get no menu; any other file is treated as audio.
                            if (selectedEntry.getName().endsWith(".lrc")) {
                                return true;
                            }
                            // is a audio file, show context menu
                            contextMenuPending = true;
                            v.showContextMenu();
                            // Rebinding all rows moves the selection highlight to the tapped item.
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // On press the row is highlighted for 100 ms as touch feedback. The
                        // delayed runnable resets whichever view pressedView holds when it runs,
                        // which is the most recently pressed row.
                        pressedView = v;
                        pressedView.setBackgroundColor(ThemeColors.selectedColor);

                        // This callback is only needed to construct the handler; runnables posted
                        // with postDelayed run without reaching it.
                        Handler delayHandler = new Handler(getActivity().getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                return true;
                            }
                        });

                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pressedView.setBackgroundColor(ThemeColors.normalColor);
                            }
                        }, 100);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                    return true;
                }
            });
            return holder;
        }

        /**
         * No bounds check is made, so an out-of-range position throws.
         */
        public Map<String, FileBrowserItem> getEntryMap(int position) {
            return entries.get(position);
        }

        // Replace the contents of a view (invoked by the layout manager)
        public void bindItem(FileViewHolder holder, final int position) {
            Map<String, FileBrowserItem> entryMap = getEntryMap(position);
            if (entryMap == null || entryMap.keySet() == null)
                return;

            String name = entryMap.keySet().iterator().next();
            FileBrowserItem entry = entryMap.get(name);
            if (entry == null || entry.getName() == null) {
                return;
            }

            holder.fileNameView.setText(name);
            // Icon order: the cached bitmap, then the folder or lyric icon by type, then album art
            // read now if thumbnails are enabled, else the default album icon. Art read here is
            // cached on the item, so later binds skip the read.
            if (entry.getBitmap() != null) {
                holder.iconView.setImageBitmap(entry.getBitmap());
            } else {
                if (entry.isDirectory()) {
                    holder.iconView.setImageResource(R.drawable.openfilel);
                } else if (entry.getName().endsWith(".lrc")) {
                    holder.iconView.setImageResource(R.drawable.lrc);
                } else {
                    if (thumbnailsEnabled && entry.getSong() != null) {
                        // there may be some time costs on this IO operation
                        Bitmap bitmap = MusicLibrary.loadAlbumArt(entry.getSong());
                        if (bitmap != null) {
                            holder.iconView.setImageBitmap(bitmap);
                            entry.setBitmap(bitmap);
                        } else {
                            holder.iconView.setImageResource(R.drawable.albuml);
                        }
                    } else {
                        holder.iconView.setImageResource(R.drawable.albuml);
                    }
                }
            }

            // In play mode 2 only song rows get a checkbox. Its view id is set to the song id so
            // the listener can find the item again, and a state of 1 means checked.
            if (FileBrowser.getPlayMode() == 2) {
                if (entry.isDirectory() || entry.getName().endsWith(".lrc")) {
                    holder.checkBox = (CheckBox)holder.itemView.findViewWithTag("ckbInOpenFileListItemView");
                    holder.checkBox.setVisibility(CheckBox.GONE);
                } else {
                    holder.checkBox.setVisibility(CheckBox.VISIBLE);
                    holder.checkBox.setId((int) (entry.getSong().getSongId()));
                    if (entry.getState().intValue() == 1) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                FileBrowser.selectItem(FileBrowser.findBySongId(buttonView.getId()));
                            } else {
                                FileBrowser.deselectItem(FileBrowser.findBySongId(buttonView.getId()));
                            }
                        }
                    });
                }
            } else {
                // Outside multi-choice mode every checkbox is hidden.
                holder.checkBox.setVisibility(CheckBox.GONE);
            }

            // highlight selected item
            if (entry != null && selectedEntry != null && entry == selectedEntry) {
                holder.itemView.setBackgroundColor(ThemeColors.selectedColor);
            } else {
                holder.itemView.setBackgroundColor(ThemeColors.normalColor);
            }

            // Applied after the selection colour, so the directory just left stays highlighted
            // even when another row is selected.
            if (lastDirName != null && entry.isDirectory() && entry.getName().equals(lastDirName)) {
                // highlight the directory we came up from
                holder.itemView.setBackgroundColor(ThemeColors.selectedColor);
            }
        }

        // Return the size of your entries (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FileViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * The checkbox is found by tag rather than by id because bindItem overwrites its id with a
         * song id.
         */
        class FileViewHolder extends RecyclerView.ViewHolder {
            TextView fileNameView;
            ImageView iconView;
            CheckBox checkBox;

            public FileViewHolder(View itemView) {
                super(itemView);
                this.fileNameView = (TextView) itemView.findViewById(R.id.fileNameTextView);
                this.iconView = (ImageView) itemView.findViewById(R.id.fileImageView);
                this.checkBox = (CheckBox) itemView.findViewWithTag("ckbInOpenFileListItemView");
            }
        }
    }

    public FileChooserFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The flag is cleared only when the menu is inflated, so an early return leaves it set.
        if (!contextMenuPending) {
            return;
        }

        if (selectedEntry == null
                || selectedEntry.getName() == null
                || selectedEntry.getName().endsWith(".lrc")
                || selectedEntry.isDirectory()) {
            return;
        }

        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.filechooser_openfiletab_filelist_popupmenu, menu);
        contextMenuPending = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the buttons and registers the scan listeners before building the list.
        rootView = inflater.inflate(R.layout.filechooser_openfiletab, container, false);
        rootDirButton = (Button) rootView.findViewById(R.id.rootDirBtn);
        sdcardDirButton = (Button) rootView.findViewById(R.id.sdcardDirBtn);
        extSdcardDirButton = (Button) rootView.findViewById(R.id.extSdcardDirBtn);
        // The external card button is hidden when resolveStorageRoot returns false.
        if (!FileBrowser.resolveStorageRoot()) {
            extSdcardDirButton.setVisibility(Button.GONE);
        }
        upLevelDirButton = (Button) rootView.findViewById(R.id.upLevelDirBtn);
        operatorContainer = (LinearLayout) rootView.findViewById(R.id.openfileOperatorContainer);
        addToPlaylistButton = (Button) rootView.findViewById(R.id.addToPlaylistFromOpenfileBtn);
        cancelMultiChoiceButton = (Button) rootView.findViewById(R.id.cancelMultiChoiceFromOpenfileBtn);
        checkedAllButton = (Button) rootView.findViewById(R.id.checkedAllChoiceFromOpenfileBtn);

        rootDirButton.setOnClickListener(this);
        sdcardDirButton.setOnClickListener(this);
        extSdcardDirButton.setOnClickListener(this);
        upLevelDirButton.setOnClickListener(this);
        addToPlaylistButton.setOnClickListener(this);
        cancelMultiChoiceButton.setOnClickListener(this);
        checkedAllButton.setOnClickListener(this);

        // Created before MediaScanner.start and before the adapter, since scans and taps hand work
        // to it.
        handler = new Handler(getActivity().getMainLooper(), this);
        MediaScanner.start(getActivity(), handler);
        // A finished media scan sends NOTIFY_FILELIST_CHANGE so the current directory is rescanned
        // on the UI thread; onDestroy removes this static listener.
        MediaScanner.listener = new MediaScanner.ScanListener() {
            @Override
            public void onScanFinished(int resultCode) {
                handler.sendEmptyMessage(NOTIFY_FILELIST_CHANGE);
            }
        };

        // leave multiple choice mode when the tab is created
        if (FileBrowser.getPlayMode() == 2) {
            // The tab always opens in normal mode. The adapter does not exist yet, which is why
            // exitMultiChoice checks it for null.
            exitMultiChoice();
        }

        // Add is enabled only when at least one item is checked. When the selection count equals
        // the song count, the check-all button switches to its clear label and initialized becomes
        // true, which onClick reads to choose between clearing and selecting all. With no song
        // entries both counts are 0, so the clear label is shown.
        FileBrowser.setListener(new FileBrowser.ChangeListener() {
            @Override
            public void onChanged() {
                if (FileBrowser.getSelectedItems().size() == 0) {
                    addToPlaylistButton.setEnabled(false);
                } else {
                    addToPlaylistButton.setEnabled(true);
                }

                if (FileBrowser.getSelectedItems().size() == FileBrowser.getSongEntries().size()) {
                    checkedAllButton.setText(AppUtils.getResources().getString(R.string.clearCheckedAll));
                    FileBrowser.initialized = true;
                } else {
                    checkedAllButton.setText(AppUtils.getResources().getString(R.string.checkedAll));
                    FileBrowser.initialized = false;
                }
            }
        });

        currentPathView = (TextView) rootView.findViewById(R.id.currentPathTextView);
        currentPathView.setText(getResources().getString(R.string.path_desc) + FileBrowser.getCurrentPath().toString());
        listView = (RecyclerView) rootView.findViewById(R.id.openfileListView);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        registerForContextMenu(listView);

        List<Map<String, FileBrowserItem>> entries = FileBrowser.getDirectoryEntries();
        adapter = new FileListAdapter(entries);
        listView.setAdapter(adapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Settling means a fling is running, so bindItem stops reading art. Once the list
                // is idle, art is loaded for each completely visible song row regardless of the
                // flag.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    thumbnailsEnabled = false;
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
                    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // Rows that are only partly visible are skipped.
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

                    for (int vitem = firstVisibleItem; vitem <= lastVisibleItem; vitem++) {
                        Map<String, FileBrowserItem> entryMap = adapter.getEntryMap(vitem);
                        if (entryMap == null || entryMap.keySet() == null)
                            continue;
                        FileBrowserItem entry = entryMap.get(entryMap.keySet().iterator().next());
                        if (entry == null || entry.getSong() == null) {
                            continue;
                        }
                        Bitmap bitmap = MusicLibrary.loadAlbumArt(entry.getSong());
                        if (bitmap != null) {
                            // if user can see this item, loading its bitmap lazily
                            FileListAdapter.FileViewHolder itemHolder = (FileListAdapter.FileViewHolder) listView
                                    .findViewHolderForAdapterPosition(vitem);
                            itemHolder.iconView.setImageBitmap(bitmap);
                            entry.setBitmap(bitmap);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // Only a LinearLayoutManager can report these positions, hence the instanceof
                    // check.
                    firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    visibleItemCount = lastVisiblePosition - firstVisiblePosition;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes what onCreateView registered, so a finished scan no longer reaches this
        // fragment's handler.
        unregisterForContextMenu(listView);
        listView.clearOnScrollListeners();
        MediaScanner.listener = null;
        super.onDestroy();
    }

    /**
     * Shows the current path and refreshes the file list
     */
    private void updatePathAndList() {
        // Reads the string through the application context rather than getResources, which needs
        // the fragment to be attached. Clearing navigating here ends the lock set by a directory
        // tap.
        currentPathView.setText(ThisApplication.getAppContext().getResources().getString(R.string.path_desc) + FileBrowser.getCurrentPath().toString());
        adapter.notifyDataSetChanged();
        navigating = false;
    }

    /**
     * Exits multiple choice mode, clears selection and resets the play mode
     */
    private void exitMultiChoice() {
        // saveSelection must run before this when the selection is to be kept, because the
        // selection is cleared here.
        FileBrowser.clearSelection();
        hideMultiChoiceControls();
        FileBrowser.setPlayMode(0);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showMultiChoiceControls() {
        // Does nothing outside mode 2. With no song entries check-all is shown disabled; otherwise
        // it is enabled and reset to its select label with initialized false, so its next press
        // selects all.
        if (FileBrowser.getPlayMode() == 2) {
            addToPlaylistButton.setVisibility(Button.VISIBLE);
            cancelMultiChoiceButton.setVisibility(Button.VISIBLE);
            if (FileBrowser.getSongEntries().size() == 0) {
                checkedAllButton.setVisibility(Button.VISIBLE);
                checkedAllButton.setEnabled(false);
            } else {
                checkedAllButton.setVisibility(Button.VISIBLE);
                checkedAllButton.setEnabled(true);
                checkedAllButton.setText(AppUtils.getResources().getString(R.string.checkedAll));
                FileBrowser.initialized = false;
            }
        }
    }

    private void hideMultiChoiceControls() {
        addToPlaylistButton.setVisibility(Button.GONE);
        cancelMultiChoiceButton.setVisibility(Button.GONE);
        checkedAllButton.setVisibility(Button.GONE);
    }

    private void reloadCurrentDirectory() {
        // An empty current path falls back to the external storage path.
        String currentPath = FileBrowser.getCurrentPath().toString().length() == 0 ? FileBrowser.externalStoragePath
                : FileBrowser.getCurrentPath().toString();
        FileBrowser.scanNewFiles(currentPath, handler);
    }

    public void setCallbackHandler(Handler handler) {
        this.callbackHandler = handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for every message, including unknown codes.
        switch (msg.what) {
            case NOTIFY_FILELIST_CHANGE:
                // The current directory is rescanned before the refresh, so the adapter redraws
                // the new listing.
                FileBrowser.scanDirectory(FileBrowser.getCurrentPath().toString());
                updatePathAndList();
                showMultiChoiceControls();
                return true;
            case RELOAD_CURRENT_DIRECTORY:
                reloadCurrentDirectory();
                return true;
            case SCROLL_TO_LAST_DIRECTORY:
                // scroll back to the directory we came up from
                int visibleItems = visibleItemCount >> 1;
                int totalItems = adapter.getItemCount();
                if (scrollTargetPosition > 0 && scrollTargetPosition > visibleItems) {
                    if (scrollTargetPosition + visibleItems < totalItems) {
                        listView.scrollToPosition(scrollTargetPosition + visibleItems);
                    } else {
                        listView.scrollToPosition(totalItems - 1);
                    }
                } else {
                    listView.scrollToPosition(scrollTargetPosition);
                }
                return true;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Buttons that change directory set path and leave clickHasOccurred true, so one shared
        // scanDirectory call follows. The multi-choice buttons and a missing external card clear
        // it.
        String path = null;
        boolean clickHasOccurred = true;

        switch (v.getId()) {
            case R.id.rootDirBtn:
                path = "/";
                break;
            case R.id.sdcardDirBtn:
                path = FileBrowser.externalStoragePath;
                break;
            case R.id.extSdcardDirBtn:
                // With no storage root the click is ignored entirely.
                if (FileBrowser.storageRoot == null) {
                    return;
                }
                File diskDir = new File(FileBrowser.storageRoot);
                if (diskDir.exists()) {
                    path = FileBrowser.storageRoot;
                } else {
                    Toast.makeText(ThisApplication.getAppContext(),
                            AppUtils.getResources().getString(R.string.toast_no_extsdcard), Toast.LENGTH_LONG).show();
                    clickHasOccurred = false;
                }
                break;
            // level up
            case R.id.upLevelDirBtn:
                // At the root only the toast is shown and nothing is rescanned.
                if ("/".equals(FileBrowser.getCurrentPath().toString())) {
                    Toast.makeText(ThisApplication.getAppContext(),
                            AppUtils.getResources().getString(R.string.toast_has_been_toplevel), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Going up clears the selection, remembers the name of the directory being
                    // left, and scans the parent. From /sdcard/Music, lastDirName becomes "Music"
                    // and /sdcard is listed.
                    FileBrowser.clearSelection();
                    File currDir = new File(FileBrowser.getCurrentPath().toString());
                    lastDirName = currDir.getName();
                    FileBrowser.scanDirectory(currDir.getParent());
                    showMultiChoiceControls();
                    updatePathAndList();
                    if (lastDirName != null && adapter != null) {
                        scrollTargetPosition = adapter.indexOfName(lastDirName);
                        thumbnailsEnabled = true;
                        listView.removeAllViews();
                        // Sent rather than scrolled now, so the scroll runs on a later pass of the
                        // main loop.
                        handler.sendEmptyMessage(SCROLL_TO_LAST_DIRECTORY);
                    }
                    return;
                }
            case R.id.addToPlaylistFromOpenfileBtn:
                clickHasOccurred = false;
                // The selection is saved before exitMultiChoice clears it.
                FileBrowser.saveSelection();
                exitMultiChoice();
                break;
            case R.id.cancelMultiChoiceFromOpenfileBtn:
                clickHasOccurred = false;
                exitMultiChoice();
                break;
            case R.id.checkedAllChoiceFromOpenfileBtn:
                clickHasOccurred = false;
                // initialized records whether everything is checked, so this button toggles
                // between selecting all and clearing.
                if (FileBrowser.initialized) {
                    FileBrowser.initialized = false;
                    FileBrowser.clearSelection();
                } else {
                    FileBrowser.initialized = true;
                    FileBrowser.selectAll();
                }
                break;
            default:
                clickHasOccurred = false;
                break;
        }
        if (clickHasOccurred) {
            FileBrowser.scanDirectory(path);
            showMultiChoiceControls();
        }
        // Runs even when nothing was scanned, which also clears navigating.
        updatePathAndList();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on selectedEntry from the tap that opened the menu. insertItem reports failure with
        // a negative value. The multi-choice item sets play mode 2, clears the selection and
        // redraws, so song rows show checkboxes.
        switch (item.getItemId()) {
            case R.id.play_item_from_openfile:
                SongActionHelper.playSong(selectedEntry.getSong(), getActivity());
                break;
            case R.id.addto_playlist_from_openfile:
                if (FileBrowser.insertItem(selectedEntry) < 0) {
                    Toast.makeText(ThisApplication.getAppContext(),
                            AppUtils.getResources().getString(R.string.toast_addto_playlist_failure), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ThisApplication.getAppContext(),
                            AppUtils.getResources().getString(R.string.toast_addto_playlist_success), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.detail_item_from_openfile:
                SongActionHelper.showSongDetail(selectedEntry.getSong(), getActivity());
                break;
            case R.id.multi_choice_from_openfile:
                FileBrowser.setPlayMode(2);
                FileBrowser.clearSelection();
                adapter.notifyDataSetChanged();
                showMultiChoiceControls();
                break;
        }
        return super.onContextItemSelected(item);
    }
}

/*
 * Shows the audio library as an expandable list of albums (groups) and their songs (children),
 * with a search box and a multi-choice mode for adding several songs to the playlist at once.
 * onCreateView wires the views, an adapter that reads every row from MusicLibrary by position, and
 * the listeners, then calls loadLibrary; its background thread sends message 999 to
 * messageHandler, and showLibrary swaps the progress view for the list on the UI thread. Tapping a
 * song row stores it in selectedSong and opens a context menu, gated by contextMenuPending, and
 * onContextItemSelected acts on that song. In sort mode 2 the checkbox listeners write
 * checkedSong, checkedGroup and their states, and the MusicLibrary change listener reads them to
 * keep album and song selection in step and to enable the add button.
 */
package com.cytevo.component.fileChooser;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.customview.ProgressSurfaceView;

/**
 * 打开本地音乐入口 音乐列表 Fragment
 */

public class AudioLibTabFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Assigned in onCreateView before loadLibrary is called, so the loader thread finds it set; it
     * is created on the UI thread, so its callback and showLibrary run there.
     */
    private Handler messageHandler;

    private Handler handler;

    private View rootView;

    private LinearLayout progressLayout;
    private LinearLayout audioLibLayout;

    private ProgressSurfaceView progressSurfaceView;

    private ExpandableListView listView;
    private ExpandableListAdapter listAdapter;

    /**
     * Song whose checkbox changed last, resolved from the checkbox id; the click listener that
     * follows passes it to MusicLibrary.
     */
    private FileGroup checkedSong;

    /**
     * Song last tapped; the context-menu actions act on it, and getChildView highlights whichever
     * row shows this same object.
     */
    private FileGroup selectedSong;

    /**
     * Album of the latest checkbox change: the album of a toggled song, or the toggled album
     * itself.
     */
    private FolderItem checkedGroup;
    private SearchView searchView;

    /**
     * Written by the checked-change listeners; CompoundButton toggles and notifies them before its
     * click listener runs, so onClick reads the new state.
     */
    private boolean checkedGroupState;
    private boolean checkedSongState;

    /**
     * Set just before a tapped song row opens its context menu and cleared once the menu is built,
     * so menus come only from taps handled by the row's touch listener.
     */
    private boolean contextMenuPending;

    /**
     * False only while a song checkbox click is being applied; during that span the MusicLibrary
     * change listener also syncs the album's selection with its songs.
     */
    private boolean refreshEnabled = true;

    private LinearLayout operatorContainer;

    private Button addToPlaylistButton;
    private Button cancelMultiChoiceButton;

    /**
     * Row currently highlighted by a tap; its background is reset when another row is tapped.
     */
    private View selectedView;


    /**
     * 从本地加载所有媒体文件并显示
     */
    private void loadLibrary() {
        // Loading runs off the UI thread; the thread touches no views and reports back only
        // through messageHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Called with null here, while onQueryTextChange passes the search text.
                MusicLibrary.refresh(null);
                // 999: library is ready
                messageHandler.sendEmptyMessage(999);
            }
        }).start();
    }

    /**
     * 隐藏进度，显示本地音乐列表（媒体文件）
     */
    private void showLibrary() {
        progressSurfaceView.setFlag(false);
        progressSurfaceView.setVisibility(View.GONE);

        progressLayout.setVisibility(View.GONE);
        // The redraw after the swap makes the adapter re-read group and child counts from the
        // loaded library.
        audioLibLayout.setVisibility(View.VISIBLE);
        ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
    }

    private void clearSearchFocus() {
        // Called on row taps and group clicks so the search box gives up focus once the list is
        // used.
        searchView.clearFocus();
        searchView.setFocusable(false);
    }

    /**
     * Leaves multi-choice mode: empties both selections, hides the operator bar, returns to sort
     * mode 0 and redraws so the checkboxes disappear. Runs after saving, on cancel, and when the
     * view is rebuilt while still in mode 2.
     */
    private void resetMultiChoice() {
        MusicLibrary.clearSelectedSongs();
        MusicLibrary.clearSelectedAlbums();
        hideOperatorBar();

        // back to normal mode
        MusicLibrary.setSortMode(0);
        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
    }

    private void showOperatorBar() {
        operatorContainer.setVisibility(View.VISIBLE);
    }

    private void hideOperatorBar() {
        operatorContainer.setVisibility(View.GONE);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * 处理列表项上下文菜单的选择
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each song action works on selectedSong, set by the row's touch listener just before the
        // menu opened.
        switch (item.getItemId()) {
            case R.id.multi_choice_from_audiolib:
                // 2: multi-choice mode
                MusicLibrary.setSortMode(2);
                // Old song selections are cleared on entry, and the redraw shows a checkbox on
                // every group and song row.
                MusicLibrary.clearSelectedSongs();
                ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                showOperatorBar();
                break;

            case R.id.play_item_from_audiolib:
                SongActionHelper.playSong(selectedSong, getActivity());
                break;

            case R.id.addto_playlist_from_audiolib:
                // A negative result from saveSong shows the failure toast; zero or more shows the
                // success toast.
                if (MusicLibrary.saveSong(selectedSong) < 0)
                    Toast.makeText(ThisApplication.getAppContext(), AppUtils.getResources().getString(R.string.toast_addto_playlist_failure), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ThisApplication.getAppContext(), AppUtils.getResources().getString(R.string.toast_addto_playlist_success), Toast.LENGTH_LONG).show();

                break;

            case R.id.detail_item_from_audiolib:
                SongActionHelper.showSongDetail(selectedSong, getActivity());
                break;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // With no pending tap, no items are added.
        if (!contextMenuPending)
            return;

        // Only rows containing the song order text get items; the cast relies on the
        // ExpandableListView menu info.
        if (((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).targetView.findViewById(R.id.orderOfSongTextView) == null)
            return;

        getActivity().getMenuInflater().inflate(R.menu.filechooser_audiolibtab_childview_popupmenu, menu);

        // Cleared only after inflating, so a request rejected above leaves the flag set for the
        // next one.
        contextMenuPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.filechooser_audiolibtab,
                container, false);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.progressLayout) ;
        audioLibLayout = (LinearLayout) rootView.findViewById(R.id.audioLibLayout) ;

        // progress circle
        progressSurfaceView = (ProgressSurfaceView) rootView.findViewById(R.id.progressSurfaceView);
        progressSurfaceView.setIntervalTime(50);

        // ListView
        listView = (ExpandableListView) rootView.findViewById(R.id.audioLibListView);
        // Paired with unregisterForContextMenu in onDestroy.
        registerForContextMenu(listView);
        // Holds no data of its own: counts, groups and children come straight from MusicLibrary by
        // position, so each notifyDataSetChanged shows the library as it is now, search filter
        // included. Its view fields are scratch references for whichever row is being bound.
        listAdapter = new BaseExpandableListAdapter() {
            // children
            private TextView orderView;
            private TextView durationView;
            private TextView nameView;

            private CheckBox songCheckBox;

            // group
            private TextView amountView;
            private TextView artistView;
            private TextView albumView;

            private ImageView expandImageView;
            private ImageView albumImageView;

            private CheckBox groupCheckBox;

            // Group and child positions read back from a tapped row's tags.
            private Integer durationTag;
            private Integer nameTag;

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return MusicLibrary.getSongAt(groupPosition, childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // A child's id is its position within its album.
                return childPosition;
            }

            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Only new row views get the touch listener; recycled views keep theirs, which
                // reads positions from the row's tags and not from this call.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.filechooser_audiolibtab_childview, null);

                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        private int downX;
                        private int downY;

                        private int downTop;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int top = v.getTop();

                            // A lift completes a tap: it moves the highlight, selects the song and
                            // opens the menu.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                clearSearchFocus();

                                // The previous row loses its highlight; the redraw then recolours
                                // every row by comparing its song with selectedSong.
                                if (selectedView != null)
                                    selectedView.setBackgroundColor(ThemeColors.listItemBackground);

                                selectedView = v;

                                selectedView.setBackgroundColor(ThemeColors.listItemSelectedBackground);
                                ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();

                                // the tags hold the group and child positions
                                durationTag = (Integer)v.findViewById(R.id.durationOfSongTextView).getTag();
                                nameTag = (Integer)v.findViewById(R.id.nameOfSongTextView).getTag();

                                // Tags are rewritten on every bind, so they give the positions of
                                // the song the row shows now.
                                selectedSong = (FileGroup) listAdapter.getChild(durationTag, nameTag);

                                contextMenuPending = true;
                                v.showContextMenu();

                                return true;
                            }

                            // The down point and row top are kept so later moves can tell finger
                            // drift and list scrolling apart; the highlight shows at once.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                downX = x; downY = y; downTop = top;

                                v.setBackgroundColor(ThemeColors.listItemSelectedBackground);
                                return true;
                            }

                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // The allowed drift is a quarter of PlaybackState.touchDistance on
                                // each axis. For example, 100 gives 25, so at most 24 px because
                                // the test is strict.
                                int dx = downX - x;
                                int dy = downY - y;

                                // keep the highlight only while the finger stays close to where it went down
                                v.setBackgroundColor((downTop == top &&
                                    Math.abs(dx) < (PlaybackState.touchDistance >> 2) &&  Math.abs(dy) < (PlaybackState.touchDistance >> 2))?
                                ThemeColors.listItemSelectedBackground : ThemeColors.listItemBackground);

                                // Because downTop is refreshed on every move, a change of row top
                                // between two move events, as when the list scrolls, clears the
                                // highlight on that event.
                                downTop = top;
                            }

                            // Every event is consumed, so the row's own click and long-press
                            // handling never receives them.
                            return true;
                        }
                    });
                }

                // get views
                orderView = (TextView) convertView.findViewById(R.id.orderOfSongTextView);
                durationView = (TextView) convertView.findViewById(R.id.durationOfSongTextView);
                nameView = (TextView) convertView.findViewById(R.id.nameOfSongTextView);
                // set colors
                FileGroup tmp = (FileGroup)getChild(groupPosition, childPosition);

                // Identity comparison: the highlight follows the selected song object, not the
                // recycled view.
                convertView.setBackgroundColor((tmp != null && selectedSong != null && tmp == selectedSong)?
                        ThemeColors.listItemSelectedBackground: ThemeColors.listItemBackground );

                // set contents
                orderView.setText((childPosition + 1) < 10?
                        "" + "0" + (childPosition + 1): "" + (childPosition + 1));

                // The order number above is padded to two digits: child 0 shows "01", child 9
                // shows "10", child 99 shows "100".
                durationView.setText(TimeFormatter.formatMillis(Long.valueOf(tmp.getDuration()),
                        true));
                nameView.setText(tmp.getTitle());

                // Positions go into tags because the touch listener is attached once per view and
                // must find whichever song the row shows now.
                durationView.setTag(groupPosition);
                nameView.setTag(childPosition);

                // 2: multi-choice mode
                if (MusicLibrary.getSortMode() == 2) {
                    // The checkbox is found by tag, and its id is replaced with the song id so the
                    // checked listener can look the song up.
                    songCheckBox = (CheckBox) convertView.findViewWithTag("ckbInAudiolibChildView");
                    songCheckBox.setVisibility(View.VISIBLE);
                    songCheckBox.setId((int) tmp.getId());

                    // A song state of 1 shows as checked; any other value as unchecked.
                    if (tmp.getState() == 1)
                        songCheckBox.setChecked(true);
                    else
                        songCheckBox.setChecked(false);

                    // Listeners are reattached on every bind so they act on the song this row now
                    // shows.
                    songCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // refreshEnabled is false only around this call, so a change notice
                            // arriving meanwhile also updates checkedGroup's selection.
                            refreshEnabled = false;

                            if (checkedSongState)
                                MusicLibrary.selectSong(checkedSong);
                            else
                                MusicLibrary.deselectSong(checkedSong);

                            refreshEnabled = true;
                        }
                    });

                    songCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Runs before onClick, so checkedSong and checkedGroup already refer
                            // to the toggled song and its album.
                            checkedSong = MusicLibrary.findSongById(buttonView.getId());
                            checkedGroup = MusicLibrary.findAlbumById((int) checkedSong.getAlbumId());

                            checkedSongState = isChecked;
                        }
                    });
                } else {
                    // Outside multi-choice mode the checkbox stays in the layout but is hidden.
                    songCheckBox = (CheckBox) convertView.findViewWithTag("ckbInAudiolibChildView");
                    songCheckBox.setVisibility(View.GONE);
                }

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                // Counts and groups are asked of MusicLibrary on every call, so they follow
                // refresh and filtering.
                return MusicLibrary.getAlbumSongCount(groupPosition);
            }

            @Override
            public Object getGroup(int groupPosition) {
                return MusicLibrary.prepareAlbum(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return MusicLibrary.getAlbumCount();
            }

            @Override
            public long getGroupId(int groupPosition) {
                // A group's id is the album id of its first song.
                return ((FileGroup) MusicLibrary.getSongAt(groupPosition, 0)).getAlbumId();
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.filechooser_audiolibtab_groupview, null);

                // get views firstly
                expandImageView = (ImageView) convertView.findViewById(R.id.expandImageView);
                // set contents
                expandImageView.setImageResource((isExpanded)? R.drawable.expand: R.drawable.fold);

                // prepareAlbum is called each time a group row is bound.
                FolderItem tmp = (FolderItem) getGroup(groupPosition);
                // get views
                albumImageView = (ImageView) convertView.findViewById(R.id.albumImageView);
                // set contents
                if (tmp.getCover() != null)
                    albumImageView.setImageBitmap(tmp.getCover());
                else
                    albumImageView.setImageResource(R.drawable.albuml);

                // get views
                amountView = (TextView) convertView.findViewById(R.id.amountOfSongsTextView);
                // In the count text above, outside Chinese a count over 1 gets a trailing "s": 3
                // songs gives "3", the unit string and "s", while 1 song gets no "s"; in Chinese
                // no suffix is added.
                artistView = (TextView) convertView.findViewById(R.id.artistTextView);
                albumView = (TextView) convertView.findViewById(R.id.albumTextView);

                // set contents
                amountView.setText((!"zh".equals(AppUtils.getLanguage()))?
                        ((tmp.getSongCount() > 1)?
                                tmp.getSongCount() + AppUtils.getResources().getString(R.string.unit_song) + "s":
                                "" + tmp.getSongCount() + AppUtils.getResources().getString(R.string.unit_song)):
                        "" + tmp.getSongCount() + AppUtils.getResources().getString(R.string.unit_song));

                // A null artist or the literal "<unknown>" both show the unknown text; the album
                // name falls back only when null.
                artistView.setText((tmp.getArtist() == null || "<unknown>".equals(tmp.getArtist()))?
                        AppUtils.getResources().getString(R.string.unknown): tmp.getArtist());

                albumView.setText((tmp.getAlbumName() == null)?
                        AppUtils.getResources().getString(R.string.unknown): tmp.getAlbumName());

                // 2: multi-choice mode
                if (MusicLibrary.getSortMode() == 2) {
                    groupCheckBox = (CheckBox) convertView.findViewWithTag("ckbInAudiolibGroupView");
                    groupCheckBox.setVisibility(View.VISIBLE);
                    groupCheckBox.setId((int) tmp.getId());

                    // The album's position value acts as its checked flag: 1 is checked, anything
                    // else unchecked.
                    if (tmp.getPosition() == 1)
                        groupCheckBox.setChecked(true);
                    else
                        groupCheckBox.setChecked(false);

                    // Selects or deselects the album and its songs together, using the state
                    // recorded by the checked listener that ran first.
                    groupCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshEnabled = true;

                            if (checkedGroupState)
                                MusicLibrary.selectAlbumAndSongs(checkedGroup);
                            else
                                MusicLibrary.deselectAlbumAndSongs(checkedGroup);
                        }
                    });

                    groupCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The album is resolved from the checkbox id set above.
                            checkedGroup = MusicLibrary.findAlbumById(buttonView.getId());
                            checkedGroupState = isChecked;
                        }
                    });
                } else {
                    groupCheckBox = (CheckBox) convertView.findViewWithTag("ckbInAudiolibGroupView");
                    groupCheckBox.setVisibility(View.GONE);
                }

                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public void onGroupExpanded(int groupPosition) {
                super.onGroupExpanded(groupPosition);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                super.registerDataSetObserver(observer);
            }
        };
        listView.setAdapter(listAdapter);

        // 滚动监听，二次刷新显示UI
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Rows are redrawn once scrolling stops so those bound during the scroll show
                // current data.
                if (scrollState == SCROLL_STATE_IDLE)
                    ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                clearSearchFocus();

                // expandGroup returns false for an already expanded group, so a click toggles it;
                // returning true stops the list's default handling.
                if (!listView.expandGroup(groupPosition, true))
                    listView.collapseGroup(groupPosition);

                return true;
            }
        });

        // Registered on every onCreateView, before the add button is looked up, so it checks the
        // button for null.
        MusicLibrary.setListener(new MusicLibrary.ChangeListener() {
            @Override
            public void onChanged() {
                // The add button is enabled only while at least one song is selected.
                if (MusicLibrary.getSelectedSongs().size() == 0) {
                    if (addToPlaylistButton != null)
                        addToPlaylistButton.setEnabled(false);
                } else {
                    if (addToPlaylistButton != null)
                        addToPlaylistButton.setEnabled(true);
                }

                // Song-click path: the album becomes selected with position 1 when all its songs
                // are selected, and otherwise is deselected with position 0.
                if (refreshEnabled == false) {
                    if (MusicLibrary.isAlbumFullySelected(checkedGroup)) {
                        checkedGroup.setPosition(1);
                        MusicLibrary.selectAlbum(checkedGroup);
                    } else {
                        if (checkedGroup != null) {
                            checkedGroup.setPosition(0);
                            MusicLibrary.deselectAlbum(checkedGroup);
                        }
                    }

                    // On this path, no redraw happens if there is no checked album.
                    if (checkedGroup == null)
                        return;
                }

                ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
            }
        });

        // operator controls
        operatorContainer = (LinearLayout) rootView.findViewById(R.id.audioLibOperatorContainer);

        // 2: multi-choice mode
        if (MusicLibrary.getSortMode() == 2)
            resetMultiChoice();

        // The operator bar must already be found above, since resetMultiChoice hides it.
        addToPlaylistButton = (Button) rootView.findViewById(R.id.addToPlaylistFromAudioBtn);
        cancelMultiChoiceButton = (Button) rootView.findViewById(R.id.cancelMultiChoiceFromAudioBtn);

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After saving, the selection is cleared and the list leaves multi-choice mode.
                MusicLibrary.saveSelectedSongs();
                resetMultiChoice();
            }
        });

        cancelMultiChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMultiChoice();
            }
        });

        searchView = (SearchView) rootView.findViewById(R.id.audioLibSearchView);
        // Kept expanded; every text change goes to onQueryTextChange.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);

        // Handler
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only 999 is acted on; any other message is still reported as handled.
                switch (msg.what) {
                    // library is ready
                    case 999:
                        showLibrary();
                        break;
                }

                return true;
            }
        });

        // Called last, once messageHandler exists for the loader thread.
        loadLibrary();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterForContextMenu(listView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering runs on the UI thread and finishes before the redraw, so the list shows the
        // filtered library at once.
        MusicLibrary.refresh(query);
        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happened as
        // the text changed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Shows a searchable, expandable list of groups and their sentence items, and lets the user
 * review, rename, select, delete or start a review of them. All data is held in FileListManager's
 * static state. The adapter reads groups and children from it by position, so each change there is
 * followed by notifyDataSetChanged. A search change reloads the groups, then refreshList expands
 * the relevant groups and sets the buttons. Tapping a child row records selectedItem and opens the
 * details/rename context menu. When FileListManager.getVersion() is 2, checkboxes select files or
 * whole groups through a checked-change listener followed by a click listener. onCreateView must
 * run before any other method, because it assigns the adapter, list, buttons and search view that
 * the rest reads.
 */
package com.cytevo.component.fileChooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;

import java.util.List;

/**
 * Registered as the search view's query listener in onCreateView, so each edit of the search text
 * reloads the groups.
 */
public class ReviewTabFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Static, so it outlives the instance. The review-begin button sets it true so onDestroy keeps
     * the database, and onCreateView sets it back to false at its end.
     */
    protected static boolean keepReviewData;
    /**
     * Assigned once in onCreateView. Callers cast it to BaseExpandableListAdapter to reach
     * notifyDataSetChanged.
     */
    private ExpandableListAdapter adapter;
    private Button deleteButton;
    /**
     * Set by the group and child checked-change listeners, then read by the click listeners and
     * the FileListManager change listener.
     */
    private FileGroup selectedGroup;
    /**
     * Set on touch-up of a child row, before the context menu opens. The detail, rename and
     * row-highlight code all read it.
     */
    private SentenceItem selectedItem;
    private SentenceItem selectedChild;
    private Button reviewBeginButton;
    /**
     * Raised just before a touch-up calls showContextMenu. onCreateContextMenu adds items only
     * while it is set.
     */
    private boolean contextMenuPending;
    private ExpandableListView listView;
    private Handler handler;
    private Button passButton;
    private Button cancelPassButton;
    /**
     * The row highlighted by the last touch-up; its background is reset when another row is
     * tapped.
     */
    private View selectedView;
    /**
     * Each checkbox's checked-change listener records the new state here, and the click listener
     * that the framework fires afterwards applies it.
     */
    private boolean groupChecked;
    private boolean childChecked;
    private View rootView;
    private LinearLayout operatorContainer;
    private SearchView searchView;
    /**
     * While false, the change listener recomputes selectedGroup's state from its files. The child
     * click lowers it only around its own select/deselect call.
     */
    private boolean suppressCheckEvents = true;
    /**
     * Null until the first search edit. The rename, delete, pass and cancel-pass paths replay it
     * to reload the same filtered view.
     */
    private String lastQuery;

    /**
     * Tears down the shared state this fragment filled in, so a new instance starts from an empty
     * group list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterForContextMenu(listView);
        // Detaching the listener stops FileListManager from calling back into buttons and an
        // adapter that belong to a destroyed view.
        FileListManager.setChangeListener(null);
        // An empty list here makes the next onCreateView load groups again through
        // onQueryTextChange(null).
        FileListManager.getGroups().clear();
        // Skipped when the user left by starting a review, so the committed review data survives.
        if (!keepReviewData) {
            FileListManager.resetDatabase();
        }

    }


    /**
     * Also called internally with lastQuery, which may be null, to reload after edits. The notify
     * is needed because the adapter reads FileListManager directly. refreshList then redoes
     * expansion and button states, and returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        lastQuery = newText;
        FileListManager.loadGroups(newText);
        ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
        refreshList();
        return true;
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens on each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies expansion and button states whenever the fragment returns to the foreground.
        refreshList();

    }

    /**
     * Picks one of two paths depending on whether getFileList(false) has entries. Both end by
     * setting the buttons from getFileList(true) and the database state.
     */
    private void refreshList() {
        List<SentenceItem> files = FileListManager.getFileList(false);
        if (files == null || files.size() == 0) {
            // With no entries from getFileList(false), groups are expanded or collapsed according
            // to whether any of their files has an end-time value of 1.
            int count = adapter.getGroupCount();
            if (count == 0) {
                // With no groups there is nothing to expand, and the buttons keep their current
                // state.
                return;
            }
            for (int i = 0; i < count; i++) {
                boolean selected = false;
                FileGroup currentGroup = (FileGroup) adapter.getGroup(i);
                for (SentenceItem file : currentGroup.getFiles()) {
                    // The null check comes first because comparing a null Integer with 1 would
                    // throw on unboxing.
                    if (file.getEndTime() != null && file.getEndTime() == 1) {
                        selected = true;
                        break;
                    }
                }
                if (selected) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }


            // getFileList(true) is the same list whose size the delete dialog reports; when it is
            // empty, all four buttons are disabled.
            if (FileListManager.getFileList(true).size() > 0) {
                enableButtons();
                // Without database records, delete and review-begin stay disabled except in
                // MODE_ORIGINAL, while the pass buttons remain enabled.
                if (!FileListManager.hasDatabaseRecords()) {
                    deleteButton.setEnabled(false);
                    reviewBeginButton.setEnabled(false);
                    if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_ORIGINAL) {
                        deleteButton.setEnabled(true);
                        reviewBeginButton.setEnabled(true);
                    }

                }

            } else {
                disableButtons();
            }

        } else {
            // When getFileList(false) has entries, groups holding a file with selected == 1 are
            // expanded. Unlike the other branch, this one never collapses a group, so groups the
            // user opened stay open.
            int count = adapter.getGroupCount();
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                boolean selected = false;
                FileGroup currentGroup = (FileGroup) adapter.getGroup(i);
                for (SentenceItem file : currentGroup.getFiles()) {
                    if (file.getSelected() != null && file.getSelected() == 1) {
                        selected = true;
                        break;
                    }
                }


                if (selected) {
                    listView.expandGroup(i);
                }

            }
            // Group selection is recomputed before the redraw so the group checkboxes match their
            // files.
            FileListManager.updateGroupSelection();
            ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
            enableButtons();
            // Same database-record rule as the other branch, applied after all four buttons have
            // been enabled.
            if (!FileListManager.hasDatabaseRecords()) {
                deleteButton.setEnabled(false);
                reviewBeginButton.setEnabled(false);
                if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_ORIGINAL) {
                    deleteButton.setEnabled(true);
                    reviewBeginButton.setEnabled(true);
                }

            }
        }
    }

    /**
     * Requires selectedItem to be set, which a touch-up on a row does before the menu opens. The
     * field starts with the item's path, or with a rejected proposal when the dialog is shown
     * again, under a different title.
     */
    private void showRenameDialog(String currentProposal) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout inputPinContainer = (LinearLayout) inflater.inflate(
                R.layout.rename_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setView(inputPinContainer);
        final EditText nameEditText = (EditText) inputPinContainer
                .findViewById(R.id.newNameEditText);
        nameEditText.setText(selectedItem.getPath());
        // A null or whitespace-only proposal counts as a first opening, so the default title and
        // the current path are kept.
        if (currentProposal != null && currentProposal.trim().length() > 0) {
            builder.setTitle(AppUtils.getResources().getString(R.string.dialog_rename_title_samename_fromreview));
            nameEditText.setText(currentProposal);
        }
        builder.setNegativeButton(AppUtils.getResources().getString(R.string.dialog_negativeButton_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(AppUtils.getResources().getString(R.string.dialog_positiveButton_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A result of -1 opens a fresh dialog holding the typed text, so the user can
                // correct it. Any other result reloads the list with lastQuery so the new name
                // shows.
                int result = validateName(nameEditText.getText().toString());
                if (result == -1) {
                    showRenameDialog(nameEditText.getText().toString());
                } else {
                    onQueryTextChange(lastQuery);
                }
            }
        });
        builder.show();
    }

    /**
     * Returns 0 without touching FileListManager for a null, blank or unchanged name; only other
     * names reach updateFileValue, whose result is passed through. Example: with path "a" and
     * input "a", the result is 0 and nothing is stored.
     */
    private int validateName(String chosenName) {
        if (chosenName == null) {
            return 0;
        } else if (chosenName.trim().length() == 0) {
            // Empty string
            return 0;
        } else if (selectedItem.getPath().equals(chosenName)) {
            /* Name was not changed */
            return 0;
        }
        return FileListManager.updateFileValue(selectedItem, chosenName);
    }


    /**
     * Disables all four action buttons; enableButtons below is its exact opposite.
     */
    private void disableButtons() {
        deleteButton.setEnabled(false);
        reviewBeginButton.setEnabled(false);
        passButton.setEnabled(false);
        cancelPassButton.setEnabled(false);
    }

    private void enableButtons() {
        deleteButton.setEnabled(true);
        reviewBeginButton.setEnabled(true);
        passButton.setEnabled(true);
        cancelPassButton.setEnabled(true);
    }

    private void deleteSelectedItems() {


        // Delete the checked sentences and commit, then reload with the last query. The buttons
        // stay disabled until a later change enables them.
        FileListManager.refreshDatabase();
        FileListManager.commitDatabase();
        // The reload runs refreshList, which may re-enable the buttons; disableButtons runs after
        // it so they end up disabled.
        onQueryTextChange(lastQuery);
        disableButtons();

    }

    /**
     * searchView is null until onCreateView reaches its lookup. Making it non-focusable as well
     * stops it from taking focus back right away.
     */
    private void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setFocusable(false);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Both handled items act on selectedItem, which the row touch set. The result of super is
     * returned for every item, handled or not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.detail_item_from_review:
                SongActionHelper.showSentenceDetail(selectedItem,
                        getActivity());
                break;
            case R.id.rename_item_from_review:
                showRenameDialog(null);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A long press on the list can also request a menu, but without contextMenuPending it stays
     * empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!contextMenuPending) {
            return;
        }
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Only rows that contain the sentence name view get items. Other rows, such as group
        // headers, return with an empty menu.
        View sentenceTextView = info.targetView
                .findViewById(R.id.nameOfSentenceTextView);
        if (sentenceTextView == null) {
            return;
        }

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.filechooser_reviewtab_childview_popupmenu,
                menu);
        // Cleared only after inflating, so an early return above leaves the flag set for the next
        // request.
        contextMenuPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.filechooser_reviewtab, container,
                false);
        listView = (ExpandableListView) rootView
                .findViewById(R.id.reviewListView);

        registerForContextMenu(listView);

        // Every accessor goes through FileListManager by position, so the adapter holds no data of
        // its own. Its view fields are scratch references, rebound on each getChildView or
        // getGroupView call.
        BaseExpandableListAdapter listAdapter = new BaseExpandableListAdapter() {
            private TextView orderView;
            private TextView durationView;
            private TextView nameView;

            private TextView artistView;
            private TextView songView;
            private TextView amountOfSentencesView;

            // Positions read back from the tapped row's tags on touch-up, then used to fetch
            // selectedItem.
            private Integer lastGroupPos;
            private Integer lastChildPos;

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                Object result = FileListManager.getFileInGroup(groupPosition, childPosition);
                return result;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Child ids are positions within their group.
                return childPosition;
            }


            private CheckBox childCheckBox;

            @Override
            public View getChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {
                // The touch listener is attached only when a row is first inflated. Recycled rows
                // keep it, and it still works because it reads positions from tags refreshed on
                // each bind.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.filechooser_reviewtab_childview, null);
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        private int downX;
                        private int downY;
                        private int downTop;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A move of a quarter of PlaybackState.touchDistance pixels on either
                            // axis counts as leaving the row. With 100 the slop is 100 >> 2 = 25.
                            int xSlop = PlaybackState.touchDistance >> 2;
                            int ySlop = PlaybackState.touchDistance >> 2;
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int top = v.getTop();
                            // On touch-up, the previous row is unhighlighted, this one is
                            // highlighted, and the item under the row's tags becomes selectedItem
                            // before the context menu is requested.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                clearSearchFocus();
                                if (selectedView != null) {
                                    selectedView
                                            .setBackgroundColor(ThemeColors.defaultColor);
                                }
                                selectedView = v;
                                selectedView
                                        .setBackgroundColor(ThemeColors.highlightColor);
                                ((BaseExpandableListAdapter) adapter)
                                        .notifyDataSetChanged();

                                TextView durationOfSentenceTextView = ((TextView) v
                                        .findViewById(R.id.durationOfSentenceTextView));
                                // The group position is stored on the duration view and the child
                                // position on the name view; both are set later in this method.
                                lastGroupPos = (Integer) durationOfSentenceTextView
                                        .getTag();

                                TextView nameOfSentenceTextView = ((TextView) v
                                        .findViewById(R.id.nameOfSentenceTextView));
                                lastChildPos = (Integer) nameOfSentenceTextView
                                        .getTag();
                                selectedItem = (SentenceItem) adapter
                                        .getChild(lastGroupPos, lastChildPos);

                                contextMenuPending = true;
                                v.showContextMenu();
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                downX = x;
                                downY = y;
                                downTop = top;
                                v.setBackgroundColor(ThemeColors.highlightColor);
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // Drop the highlight once the touch scrolls or moves beyond the slop
                                int deltaX = downX - x;
                                int deltaY = downY - y;
                                // A change in the row's top means the list scrolled under the
                                // finger. Example: with touchDistance 100, moving from x 10 to x
                                // 40 gives |−30| ≥ 25, so the highlight is dropped.
                                if (downTop != top
                                        || Math.abs(deltaX) >= xSlop
                                        || Math.abs(deltaY) >= ySlop) {
                                    v.setBackgroundColor(ThemeColors.defaultColor);
                                } else {
                                    v.setBackgroundColor(ThemeColors.highlightColor);
                                }
                                // Updating the stored top means only scrolling since the last move
                                // event counts.
                                downTop = top;
                            }
                            return true;
                        }

                    });
                }
                orderView = (TextView) convertView
                        .findViewById(R.id.orderOfSentenceTextView);
                durationView = (TextView) convertView
                        .findViewById(R.id.durationOfSentenceTextView);
                nameView = (TextView) convertView
                        .findViewById(R.id.nameOfSentenceTextView);
                SentenceItem file = (SentenceItem) getChild(groupPosition, childPosition);
                // For rendering background color
                if (file != null && selectedItem != null && file.getFileId().intValue() == selectedItem.getFileId().intValue() ) {
                    convertView
                            .setBackgroundColor(ThemeColors.highlightColor);
                } else {
                    convertView
                            .setBackgroundColor(ThemeColors.defaultColor);
                    if (file != null && file.getEndTime() != null && file.getEndTime() == 1) {
                        convertView.setBackgroundColor(Color.argb(80, 0x80, 0xff, 0x80));
                    }
                }

                // Flags are set on both branches because rows are recycled. Setting 0 also clears
                // anti-aliasing on plain rows.
                if (file.getStartTime().intValue() == 1) {
                    orderView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    durationView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    nameView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    orderView.getPaint().setFlags(0);
                    durationView.getPaint().setFlags(0);
                    nameView.getPaint().setFlags(0);
                }


                // Pads to two digits: child 0 shows "01", child 9 shows "10", and child 99 shows
                // "100".
                int posOfChild = childPosition + 1;
                orderView.setText("" + (posOfChild < 10 ? "0" + posOfChild : posOfChild));
                // Repeat count and sort index are treated as milliseconds and scaled to
                // microseconds, e.g. 1500 becomes 1500000, before formatting the start–end range.
                durationView.setText(TimeFormatter.formatMicros(file.getRepeatCount()*1000L, true) +" - " + TimeFormatter.formatMicros(file.getSortIndex()*1000L, true));
                nameView.setText(file.getPath());
                // Rows matching the playing track by path, repeat count and sort index are blue;
                // all others are reset to grey, since rows are reused.
                if (LocalPlaybackService.currentTrack != null && LocalPlaybackService.currentTrack.getPath() != null &&
                        LocalPlaybackService.currentTrack.getPath().equals(file.getPath()) &&
                        LocalPlaybackService.currentTrack.getRepeatCount() == file.getRepeatCount() &&
                        LocalPlaybackService.currentTrack.getSortIndex() == file.getSortIndex()) {
                    nameView.setTextColor(Color.rgb(56, 138, 252));
                    durationView.setTextColor(Color.rgb(56, 138, 252));
                }else{
                    nameView.setTextColor(Color.rgb(190,190,190));
                    durationView.setTextColor(Color.rgb(190,190,190));
                }

                // set the tags to values for use in context menu
                durationView.setTag(groupPosition);
                nameView.setTag(childPosition);

                // Checkboxes are shown only in version 2; otherwise they are hidden.
                if (FileListManager.getVersion() == 2) {
                    childCheckBox = (CheckBox) convertView.findViewWithTag("ckbInReviewChildView");
                    childCheckBox.setVisibility(View.VISIBLE);
                    childCheckBox.setFocusable(false);
                    // The checkbox id carries the file id so the checked-change listener can find
                    // the file. setChecked runs while a recycled row still has its previous
                    // listener, so binding can update selectedChild and childChecked.
                    childCheckBox.setId(file.getFileId());
                    if (file.getSelected().intValue() == 1) {
                        childCheckBox.setChecked(true);
                    } else {
                        childCheckBox.setChecked(false);
                    }
                    childCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Lowering the flag lets the change listener resync selectedGroup's
                            // state from its files after this selection change.
                            suppressCheckEvents = false;
                            if (childChecked) {
                                FileListManager.selectFile(selectedChild);
                            } else {
                                FileListManager.deselectFile(selectedChild);
                            }
                            suppressCheckEvents = true;
                        }

                    });
                    childCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Resolves the file from the checkbox id, then its group, so the click
                            // listener and change listener act on this row.
                            selectedChild = FileListManager.findFileById(buttonView.getId());
                            selectedGroup = FileListManager.findGroupById((int) selectedChild.getGroup().getId());
                            childChecked = isChecked;
                        }
                    });
                } else {
                    childCheckBox = (CheckBox) convertView.findViewWithTag("ckbInReviewChildView");
                    childCheckBox.setVisibility(View.GONE);
                }

                return convertView;
            }

            private CheckBox groupCheckBox;

            // Group count, group objects, ids and child counts all come from FileListManager by
            // position.
            @Override
            public int getChildrenCount(int groupPosition) {
                return FileListManager.getGroupFileCount(groupPosition);
            }

            @Override
            public Object getGroup(int groupPosition) {
                Object result = FileListManager.getGroupAt(groupPosition);
                return result;
            }

            @Override
            public int getGroupCount() {
                return FileListManager.getGroupCount();
            }

            @Override
            public long getGroupId(int groupPosition) {
                return ((FileGroup) FileListManager.getGroupAt(groupPosition)).getId();
            }


            private ImageView expandImageView;
            private ImageView songImageView;


            @Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                                     View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.filechooser_reviewtab_groupview, null);
                }

                expandImageView = (ImageView) convertView.findViewById(R.id.expandImageView);

                // The arrow reflects the expansion state the list passes in, so it updates with
                // each redraw.
                if (isExpanded) {
                    expandImageView.setImageResource(R.drawable.expand);
                } else {
                    expandImageView.setImageResource(R.drawable.fold);
                }

                FileGroup group = (FileGroup) getGroup(groupPosition);
                songImageView = (ImageView) convertView
                        .findViewById(R.id.songImageView);
                songImageView.setImageResource(R.drawable.audio);
                amountOfSentencesView = (TextView) convertView
                        .findViewById(R.id.amountOfSentencesTextView);
                artistView = (TextView) convertView
                        .findViewById(R.id.artistTextView);
                songView = (TextView) convertView
                        .findViewById(R.id.songTextView);
                // Outside Chinese, an "s" is appended for more than one item: 1 gives "1"+unit, 3
                // gives "3"+unit+"s". In Chinese the unit is used unchanged.
                if (!"zh".equals(AppUtils.getLanguage())) {
                    amountOfSentencesView.setText(group.getFiles().size()
                            + (group.getFiles().size() > 1 ? (AppUtils.getResources()
                            .getString(R.string.unit_sentence) + "s")
                            : AppUtils.getResources().getString(R.string.unit_sentence)));
                } else {
                    amountOfSentencesView.setText(group.getFiles().size()
                            + AppUtils.getResources()
                            .getString(R.string.unit_sentence));
                }
                // A null artist or the literal "<unknown>" both show the localized unknown string.
                artistView.setText(group.getArtist() != null && !"<unknown>".equals(group.getArtist()) ? group
                        .getArtist() : AppUtils.getResources().getString(R.string.unknown));
                // The album name, or "unknown", is followed by the group title in green brackets.
                // &nbsp; keeps the space, and Html.fromHtml renders the font tag.
                songView.setText(Html.fromHtml((group.getAlbumName() == null ? AppUtils.getResources().getString(R.string.unknown)
                        : group.getAlbumName())
                        + "<font color='#87B952'>&nbsp;["
                        + group.getTitle() + "]</font>"));

                if (FileListManager.getVersion() == 2) {
                    groupCheckBox = (CheckBox) convertView.findViewWithTag("ckbInReviewGroupView");
                    groupCheckBox.setVisibility(View.VISIBLE);
                    // The group id, cast to int, goes on the checkbox so its listener can find the
                    // group again.
                    groupCheckBox.setId((int) group.getId());
                    if (group.getState().intValue() == 1) {
                        groupCheckBox.setChecked(true);
                    } else {
                        groupCheckBox.setChecked(false);
                    }
                    // Applies the state recorded by the checked-change listener to every file in
                    // selectedGroup.
                    groupCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            suppressCheckEvents = true;
                            if (groupChecked) {
                                FileListManager.selectAllInGroup(selectedGroup);
                            } else {
                                FileListManager.deselectAllInGroup(selectedGroup);
                            }
                        }

                    });
                    groupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            selectedGroup = FileListManager.findGroupById(buttonView.getId());
                            groupChecked = isChecked;
                        }

                    });
                } else {
                    groupCheckBox = (CheckBox) convertView.findViewWithTag("ckbInReviewGroupView");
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
        adapter = listAdapter;

        // Redraws once scrolling stops so highlight and selection colors match the current state.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ((BaseExpandableListAdapter) adapter)
                            .notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                clearSearchFocus();
                // expandGroup returns false when the group is already expanded, so a tap toggles
                // the group; returning true skips the list's own handling.
                if (!listView.expandGroup(groupPosition, true)) {
                    listView.collapseGroup(groupPosition);
                }
                return true;
            }
        });


        // Runs on each FileListManager change. It enables the four buttons only when
        // getFileList(true) is not empty, and when suppressCheckEvents is false it resyncs the
        // recorded group's state.
        FileListManager.setChangeListener(new FileListManager.ChangeListener() {
            @Override
            public void onChanged() {

                if (FileListManager.getFileList(true).size() == 0) {
                    deleteButton.setEnabled(false);
                    reviewBeginButton.setEnabled(false);
                    passButton.setEnabled(false);
                    cancelPassButton.setEnabled(false);

                } else {
                    deleteButton.setEnabled(true);
                    reviewBeginButton.setEnabled(true);
                    passButton.setEnabled(true);
                    cancelPassButton.setEnabled(true);

                }

                if (!suppressCheckEvents) {
                    // A group counts as selected when FileListManager says so; its state and
                    // selection are then updated to match its files.
                    if (FileListManager.isGroupSelected(selectedGroup)) {
                        selectedGroup.setState(1);
                        FileListManager.selectGroup(selectedGroup);
                    } else if (selectedGroup != null) {
                        selectedGroup.setState(0);
                        FileListManager.deselectGroup(selectedGroup);
                    }
                    // Returns before the redraw when no group has been recorded yet.
                    if (selectedGroup == null) {
                        return;
                    }
                }
                ((BaseExpandableListAdapter) adapter)
                        .notifyDataSetChanged();


            }
        });

        operatorContainer = (LinearLayout) rootView.findViewById(R.id.reviewOperatorContainer);
        deleteButton = (Button) rootView
                .findViewById(R.id.delItemsFromReviewBtn);
        reviewBeginButton = (Button) rootView
                .findViewById(R.id.reviewBeginFromReviewBtn);
        passButton = (Button) rootView.findViewById(R.id.passItemsBtn);
        cancelPassButton = (Button) rootView
                .findViewById(R.id.cancelPassedItemsBtn);
        // Asks for confirmation first. With more than one entry, the count is placed between two
        // message parts, e.g. 3 gives part1 + "3" + part2; otherwise a single-item message is
        // shown.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchFocus();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());

                String showtext =
                        FileListManager.getFileList(true).size() > 1 ?
                                (AppUtils.getResources().getString(R.string.dialog_do_confirm_del_items_fromreview_part1) + FileListManager.getFileList(true).size() + AppUtils.getResources().getString(R.string.dialog_do_confirm_del_items_fromreview_part2))
                                : AppUtils.getResources().getString(R.string.dialog_do_confirm_del_items_fromreview);
                builder.setMessage(showtext);
                builder.setNegativeButton(AppUtils.getResources().getString(R.string.dialog_negativeButton_txt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked Cancel button
                        dialog.cancel();
                    }
                });

                builder.setPositiveButton(AppUtils.getResources().getString(R.string.dialog_positiveButton_txt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSelectedItems();
                    }
                });

                builder.show();
            }
        });
        // Setting keepReviewData before finishing keeps onDestroy from resetting the database that
        // was just sorted and committed.
        reviewBeginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepReviewData = true;
                FileListManager.sortFiles();
                FileListManager.commitDatabase();
                SongActionHelper.finishWithSimulateMode(getActivity());
            }
        });
        // Each pass button calls FileListManager, then reloads with lastQuery so the rows and
        // buttons show the result.
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListManager.getDatabaseCount();
                onQueryTextChange(lastQuery);
            }
        });
        cancelPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListManager.getDatabaseSize();
                onQueryTextChange(lastQuery);
            }
        });

        searchView = (SearchView) rootView.findViewById(R.id.reviewSearchView);


        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        // An empty group list, on first use or after onDestroy cleared it, triggers an unfiltered
        // load.
        if (FileListManager.getGroups().size() == 0) {
            onQueryTextChange(null);
        }
        // Cleared on each creation, so only a review started from this view keeps its data through
        // onDestroy.
        keepReviewData = false;
        return rootView;
    }
}

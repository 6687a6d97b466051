/*
 * Shows the stored playlist in a ListView and lets the user act on one tapped entry through a
 * context menu or, in mode 2, tick several entries and delete or reorder them with a bar of
 * buttons. Selection, mode, button flags and scroll bookkeeping live in PlaylistManager's static
 * fields, not in the fragment. A tap on a row records selectedItem and opens the context menu;
 * each checkbox change adds or removes the entry in PlaylistManager, whose listener (registered in
 * onCreateView) recomputes the flags and calls updateButtons. A button click runs the matching
 * PlaylistManager operation, redraws the rows, and scrollToSelection then keeps the moved block in
 * view.
 */
package com.cytevo.component.fileChooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PlaylistFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private ListView listView;
	private PlaylistAdapter adapter;
	private LinearLayout operatorContainer;
	private Button delButton;
	private Button toTopButton;
	private Button upButton;
	private Button downButton;
	private Button toBottomButton;
	private Button cancelButton;
	private Button checkAllButton;

	/**
	 * Entry last tapped; the context menu actions act on it, and getView paints its row with the
	 * selected background by comparing references.
	 */
	private ItemMeta selectedItem;
	
	/**
	 * Row that holds the highlight from the previous tap, so the next tap can reset its background
	 * first.
	 */
	private View lastTouchedView;
	/**
	 * Set by a row tap just before showContextMenu; onCreateContextMenu adds the menu items only
	 * while this is true and then clears it, so other context-menu requests on the list add
	 * nothing.
	 */
	private boolean contextMenuPending;
	
	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Shows the operator bar and sets every button from the flags the change listener computed:
	 * the check-all label follows allUnchecked, delete needs at least one selected entry, and the
	 * four move buttons need a contiguous selection (canMove).
	 */
	private void updateButtons() {
		operatorContainer.setVisibility(View.VISIBLE);
		
		cancelButton.setEnabled(true);
			
		if(PlaylistManager.allUnchecked) {
			checkAllButton.setText(this.getResources().getString(R.string.checkedAll));
		} else {
			checkAllButton.setText(this.getResources().getString(R.string.clearCheckedAll));
		}
		
		if(PlaylistManager.hasItems) {
			delButton.setEnabled(true);
		}else {
			delButton.setEnabled(false);
		}
		

		if(PlaylistManager.canMove) {
			toTopButton.setEnabled(true);
			upButton.setEnabled(true);
			downButton.setEnabled(true);
			toBottomButton.setEnabled(true);
		}else {
			toTopButton.setEnabled(false);
			upButton.setEnabled(false);
			downButton.setEnabled(false);
			toBottomButton.setEnabled(false);
		}
		
	}
	
	/**
	 * Leaves multi-choice mode (0) and hides the bar; rows drop their checkboxes the next time
	 * getView binds them.
	 */
	private void hideOperators() {
		PlaylistManager.setMode(0);
		operatorContainer.setVisibility(View.GONE);
	}

   /**
    * if classes implement the OnClickListener, they should overwrite the onclick() method 
    * */
	@Override
	public void onClick(View v) {
		// Each action records lastActionId first because scrollToSelection chooses its scroll rule
		// from it. Check-all, cancel and delete return early since they need no scrolling; the
		// four move cases break out to the shared redraw and scroll at the end.
		switch (v.getId()) {
		case R.id.checkedAllChoiceBtn:
			PlaylistManager.lastActionId = R.id.checkedAllChoiceBtn;
			// allChecked is set by the change listener, so pressing again once every entry is
			// ticked clears the selection instead.
			if(PlaylistManager.allChecked) {
				PlaylistManager.allChecked = false;
				PlaylistManager.deselectAll();
			} else {
				PlaylistManager.allChecked = true;
				PlaylistManager.selectAll();
			}			
			adapter.notifyDataSetChanged();
			return;
		case R.id.cancelMultiChoiceBtn:
			PlaylistManager.lastActionId = R.id.cancelMultiChoiceBtn;
			// Emptying the selection fires the change listener, which resets the scroll window to
			// -1 and makes the bar visible again through updateButtons; hideOperators must run
			// after it to hide the bar.
			PlaylistManager.deselectAll();
			PlaylistManager.setMode(0);
			adapter.notifyDataSetChanged();
			hideOperators();
			return;
		case R.id.delPlayItemsBtn:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        String message = "";
	        // More than one selected entry builds the message from two string parts around the
	        // count, e.g. 3 selected gives part1 + "3" + part2.
	        if(PlaylistManager.getSelected().size()>1) {
	        	message = AppUtils.getResources().getString(R.string.dialog_do_confirm_del_items_fromplaylist_part1) + PlaylistManager.getSelected().size() + AppUtils.getResources().getString(R.string.dialog_do_confirm_del_items_fromplaylist_part2);
	        } else {
	        	message = AppUtils.getResources().getString(R.string.dialog_do_confirm_del_items_fromplaylist);
	        }
	        builder.setMessage(message)
	               .setNegativeButton(AppUtils.getResources().getString(R.string.dialog_negativeButton_txt), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // User cancelled the dialog
	                       dialog.cancel();
	                   }
	               })
	               .setPositiveButton(AppUtils.getResources().getString(R.string.dialog_positiveButton_txt), new DialogInterface.OnClickListener() {
	                   // saveList receives the selection list itself, so it has to run before
	                   // deselectAll empties that list; swapping the two would hand saveList an
	                   // empty list.
	                   public void onClick(DialogInterface dialog, int id) {
	                	   PlaylistManager.saveList();
	                	   PlaylistManager.deselectAll();
	                	   PlaylistManager.lastActionId = R.id.delPlayItemsBtn;
	                	   adapter.notifyDataSetChanged();
	                	   // getPlaylists re-reads the stored entries, so a playlist left empty by
	                	   // the delete closes the operator bar.
	                	   if(PlaylistManager.getPlaylists().size()==0) {
	                		   hideOperators();
	                	   }
	                   }
	               });
	        builder.show();
			return;
		case R.id.toBottomBtn:
			PlaylistManager.lastActionId = R.id.toBottomBtn;
			PlaylistManager.moveToBottom();
			break;
		case R.id.toTopBtn:
			PlaylistManager.lastActionId = R.id.toTopBtn;
			PlaylistManager.moveToTop();
			break;
		case R.id.upPositionBtn:
			PlaylistManager.lastActionId = R.id.upPositionBtn;
			// At the start of a run of single-step moves the current window is captured: visible
			// row count into scrollAnchor and first visible position into scrollOffset; -1 marks
			// that no run is in progress.
			if(PlaylistManager.scrollAnchor < 0) {
				PlaylistManager.scrollAnchor = PlaylistManager.visibleItemCount;
			}
			if(PlaylistManager.scrollOffset < 0) {
				PlaylistManager.scrollOffset = PlaylistManager.firstVisibleItem;
			}
			PlaylistManager.moveUp();
			
			// Index 0 is taken as the topmost selected entry, since isContiguous sorted the shared
			// selection by order number when it last changed. Once that entry reaches order 1, the
			// run ends and the next move captures a fresh window.
			Map<Integer, ItemMeta> entry = PlaylistManager.getSelected().get(0);
			
			if(entry.get(entry.keySet().iterator().next()).getOrderNum() == 1) {
				PlaylistManager.scrollOffset = -1;
				PlaylistManager.scrollAnchor = -1;
			}
			
			break;
		case R.id.downPositionBtn:
			PlaylistManager.lastActionId = R.id.downPositionBtn;
			if(PlaylistManager.scrollAnchor < 0) {
				PlaylistManager.scrollAnchor = PlaylistManager.visibleItemCount;
			}
			if(PlaylistManager.scrollOffset < 0) {
				PlaylistManager.scrollOffset = PlaylistManager.firstVisibleItem;
			}
			PlaylistManager.moveDown();
			Map<Integer, ItemMeta> lastEntry = PlaylistManager.getSelected().get(PlaylistManager.getSelected().size() - 1);
			
			// Makes sure the helper exists before its static playlistEntries list is read.
			PlaylistManager.getDatabase();
			// The bottommost selected entry at an order number equal to the entry count sits at
			// the end, so the run ends and the window is dropped.
			if(lastEntry.get(lastEntry.keySet().iterator().next()).getOrderNum() == PlayerDbHelper.playlistEntries.size()) {
				PlaylistManager.scrollOffset = -1;
				PlaylistManager.scrollAnchor = -1;
			}
			break;
		default:
			return;
		}
		// Move cases fall through to here: rows are redrawn with their new order, then the list is
		// scrolled.
		adapter.notifyDataSetChanged();
		
		scrollToSelection();
	}

	  /**
	   * Picks the scroll target from lastActionId and the window captured in onClick; for
	   * single-step moves the row passed to setSelection is the item's order number minus offset.
	   */
	  private void scrollToSelection() { // keeps the moved items in view
		  
		ItemMeta item = null;
		int offset = 0;
		  
		switch(PlaylistManager.lastActionId) {
		case R.id.toTopBtn:
			// A move to the top always lands on row 0, and the window is dropped so the next
			// single-step move captures a new one.
			listView.setSelection(0);
			PlaylistManager.scrollOffset = -1;
			PlaylistManager.scrollAnchor = -1;
			return; 
		case R.id.toBottomBtn:
			PlaylistManager.getDatabase();
			listView.setSelection(PlayerDbHelper.playlistEntries.size()); //<-- get count
			PlaylistManager.scrollOffset = -1;
			PlaylistManager.scrollAnchor = -1;
			return;
		case R.id.upPositionBtn:
			Map<Integer, ItemMeta> entry = PlaylistManager.getSelected().get(0);
			item = entry.get(entry.keySet().iterator().next());
			// Example: scrollOffset 10 and scrollAnchor 8; the top selected entry moving to order
			// 11 gives offset 1 and setSelection(10), keeping the same first row.
			offset = item.getOrderNum() - PlaylistManager.scrollOffset;
			// Offset 0 means the entry reached the first visible row; the window shifts up by
			// scrollAnchor - 1 rows, floored at 0. With order 10 that gives offset 7, scrollOffset
			// 3 and setSelection(3), so the entry ends up near the bottom of the new view.
			if (offset == 0) {
				offset = PlaylistManager.scrollAnchor - 1; //<-- get count of display items
				PlaylistManager.scrollOffset = PlaylistManager.scrollOffset - offset;
				if (PlaylistManager.scrollOffset < 0) {
					PlaylistManager.scrollOffset = 0;
				}
			}
			break;
		case R.id.downPositionBtn:
			// The last entry is the bottommost selected item, so the list pages when it reaches the bottom row.
			Map<Integer, ItemMeta> lastEntry = PlaylistManager.getSelected().get(PlaylistManager.getSelected().size() - 1);
			item = lastEntry.get(lastEntry.keySet().iterator().next());
			// Example: scrollOffset 10 and scrollAnchor 8; the bottom entry at order 17 gives
			// offset 7 and setSelection(10), but at order 18 offset equals the anchor,
			// scrollOffset becomes 18 and setSelection(18) pages down by one screenful.
			if (PlaylistManager.scrollAnchor >= 0 || PlaylistManager.scrollOffset >= 0) {
				offset = item.getOrderNum() - PlaylistManager.scrollOffset;
				if (offset == PlaylistManager.scrollAnchor) {
					PlaylistManager.scrollOffset += PlaylistManager.scrollAnchor; 
					offset = 0;
				}
			} else {
				// Both values are -1 only after onClick ended the run at the end of the list;
				// offset is still 0 here, so the list jumps to the item's order number.
				listView.setSelection(item.getOrderNum() - offset);
				return;
			}
			break;
		default:
			return;
		}
		
		listView.setSelection(item.getOrderNum() - offset);
	  }
	
	/**
	 * Sorts the shared selection list in place by order number, then checks that neighbours differ
	 * by exactly 1, e.g. orders 4,5,6 pass while 4,6 fail. An empty or single-entry selection
	 * counts as contiguous. The in-place sort is also what lets onClick and scrollToSelection
	 * treat the first and last indices as the top and bottom of the block.
	 */
	public boolean isContiguous() {
		final Comparator<Map<Integer, ItemMeta>> comp = new Comparator<Map<Integer, ItemMeta>>(){
			@Override
			public int compare(Map<Integer, ItemMeta> u1, Map<Integer, ItemMeta> u2) {
				// A null map compares as equal rather than being dereferenced.
				if(u1!= null && u2 != null ) {
					return u1.get(u1.keySet().iterator().next()).getOrderNum().compareTo(u2.get(u2.keySet().iterator().next()).getOrderNum());
				} else {
					return 0;
				}
			}  
		  
		};
		
		Collections.sort(PlaylistManager.getSelected(), comp);
		int lastPosition = -1;
		for(Map<Integer, ItemMeta> obj : PlaylistManager.getSelected()) {
			ItemMeta item = obj.get(obj.keySet().iterator().next());
			if(lastPosition != -1) {
				int interval = item.getOrderNum() - lastPosition;
				if(interval == 1) {
					lastPosition = item.getOrderNum(); 
				} else {
					return false;
				}
			}
			lastPosition = item.getOrderNum(); 
		}
		return true;
	}

	@Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
    }
	
    /**
     * Acts on selectedItem, set by the row touch just before the menu opened. Multi-choice enters
     * mode 2 with an empty selection; the deselectAll call fires the change listener, which makes
     * the operator bar visible.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

      switch (item.getItemId()) {
      case R.id.play_item_from_playlist:
		  SongActionHelper.playSong(selectedItem.getEntry(), getActivity());
        break;
      case R.id.detail_item_from_playlist:
    	  SongActionHelper.showSongDetail(selectedItem.getEntry(), getActivity());
        break;
      case R.id.multi_choice_from_playlist:
    	  PlaylistManager.setMode(2);
    	  PlaylistManager.deselectAll();
    	  adapter.notifyDataSetChanged();
        break;
      }

      return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if(!contextMenuPending) {
    		return;
    	}
    	MenuInflater inflater = getActivity().getMenuInflater(); 
    	inflater.inflate(R.menu.filechooser_playlisttab_playlist_popupmenu, menu);
    	contextMenuPending=false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
    	// Builds the list from getPlaylists, wires a scroll listener that feeds the move window,
    	// registers the change listener, then binds the operator buttons. PlaylistManager keeps a
    	// single listener, so registering here replaces one set by an earlier view.
    	rootView = inflater.inflate(R.layout.filechooser_playlisttab, parent, false);
    	listView = (ListView) rootView.findViewById(R.id.playlistListView);
    	registerForContextMenu(listView);
        List<Map<Integer, ItemMeta>> items = PlaylistManager.getPlaylists();  
 
        adapter = new PlaylistAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Kept current on every scroll so onClick can capture the window when a move run
				// starts.
				PlaylistManager.visibleItemCount = visibleItemCount;
				PlaylistManager.firstVisibleItem = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 0 is SCROLL_STATE_IDLE; rows are redrawn once scrolling stops.
				if(scrollState==0) {
					adapter.notifyDataSetChanged();
				}
			}
		});
        PlaylistManager.setListener(new PlaylistManager.PlaylistChangeListener() {
			@Override
			public void onChange() {
				// Recomputes the shared flags on every selection change; an empty selection also
				// ends any move run by resetting the window to -1.
				if (PlaylistManager.getSelected().size() == 0) {
					PlaylistManager.allUnchecked = true;
					PlaylistManager.hasItems = false;
					PlaylistManager.canMove = false;
					PlaylistManager.scrollOffset = -1;
					PlaylistManager.scrollAnchor = -1;
				} else {
					PlaylistManager.hasItems = true;
					boolean res = isContiguous();
					if (res) {
						PlaylistManager.canMove = true;
					} else {
						PlaylistManager.canMove = false;
					}

					// Every entry counts as ticked when the selection is as large as the stored
					// entry list; only then does the check-all button offer to clear.
					if (PlaylistManager.getSelected().size() == PlaylistManager
							.getDatabase().getPlaylistEntries().size()) {
						PlaylistManager.allUnchecked = false;
						PlaylistManager.allChecked = true;
					} else {
						PlaylistManager.allUnchecked = true;
						PlaylistManager.allChecked = false;
					}
				}
				updateButtons();
			}
		});
        
        operatorContainer = (LinearLayout)rootView.findViewById(R.id.playlistOperatorContainer);
    	delButton = (Button) rootView.findViewById(R.id.delPlayItemsBtn);
    	toTopButton = (Button) rootView.findViewById(R.id.toTopBtn);
    	upButton = (Button) rootView.findViewById(R.id.upPositionBtn);
    	downButton = (Button) rootView.findViewById(R.id.downPositionBtn);
    	toBottomButton = (Button) rootView.findViewById(R.id.toBottomBtn);
    	cancelButton = (Button) rootView.findViewById(R.id.cancelMultiChoiceBtn);
    	checkAllButton = (Button) rootView.findViewById(R.id.checkedAllChoiceBtn);
    	
		// For any language other than "zh" the button text drops to 10sp and several buttons lose
		// their horizontal padding.
		if(!"zh".equals(AppUtils.getLanguage())) {
			delButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			toTopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			upButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			downButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			downButton.setPadding(0, downButton.getPaddingTop(), 0, downButton.getPaddingBottom());
			toBottomButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			toBottomButton.setPadding(0, toBottomButton.getPaddingTop(), 0, toBottomButton.getPaddingBottom());
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			cancelButton.setPadding(0, cancelButton.getPaddingTop(), 0, cancelButton.getPaddingBottom());
			checkAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			checkAllButton.setPadding(0, checkAllButton.getPaddingTop(), 0, checkAllButton.getPaddingBottom());
		}
    	
    	//register the listeners
    	delButton.setOnClickListener(this);
    	toTopButton.setOnClickListener(this);
    	upButton.setOnClickListener(this);
    	downButton.setOnClickListener(this);
    	toBottomButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    	checkAllButton.setOnClickListener(this);
    	
    	// Mode 2 carried over from an earlier view of this fragment brings the operator bar back.
    	if(PlaylistManager.getMode() == 2) {
    		updateButtons();
    	}
    	
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
 
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
 
    @Override
    public void onPause()
    {
        super.onPause();
    }
 
    @Override
    public void onResume()
    {
        super.onResume();
    }
 
    @Override
    public void onStart()
    {
        super.onStart();
    }
 
    @Override
    public void onStop()
    {
        super.onStop();
    }
 
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }  
	
	//PlaylistAdapter
	private class PlaylistAdapter extends ArrayAdapter{
		/**
		 * Same list handed to ArrayAdapter; getCount and getView read it directly.
		 */
		private List<Map<Integer, ItemMeta>> items;

		public PlaylistAdapter(List<Map<Integer, ItemMeta>> items){
			super(getActivity(), 0, items);
			this.items = items;
		}
		
		private TextView titleView;
		private TextView indexView;
		/**
		 * Key of the last tapped row, read from the title view's tag.
		 */
		private Integer touchedKey;

		/**
		 * Linear search for the row whose first map key equals key; returns row 0 when nothing
		 * matches.
		 */
		private int indexOfKey(Integer key) {
			for(int i=0; i<this.items.size(); i++) {
				Integer keyToSearch = this.items.get(i).keySet().iterator().next();
				if(key.equals(keyToSearch)) {
					return i;
				}
			}
			return 0; // key not found
		}
		
		public Map<Integer, ItemMeta> getEntry(int position) {
			return items.get(position);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int pos) {
			return getEntry(pos);
		}
		

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		private Map<Integer, ItemMeta> itemMap;
		private Integer itemKey;
		private ItemMeta item;
		private CheckBox checkBox;
		
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// The touch listener is attached only when a row view is first inflated, and recycled
			// views keep it. It reads the row key from the title tag at touch time, so it follows
			// whatever entry the view currently shows.
			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.filechooser_playlisttab_playlistlist_itemview, null);
				convertView.setOnTouchListener(new View.OnTouchListener() {
					// Position and row top from the last ACTION_DOWN; the top is refreshed on each
					// move event.
					private int downX, downY, downDstTop;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int X = (int) event.getX();
						int Y = (int) event.getY();
						int dstTop = v.getTop();
						// A release counts as a tap: the highlight moves to this row, the entry is
						// found by its key, and the context menu opens with contextMenuPending set
						// so it gets filled. Returning true keeps the whole gesture with the row.
						if(event.getAction()==MotionEvent.ACTION_UP) {
							if(lastTouchedView != null) {
								lastTouchedView.setBackgroundColor(ThemeColors.normalBackground);
							}
							lastTouchedView = v;
							v.setBackgroundColor(ThemeColors.selectedBackground);
							TextView textView = (TextView)v.findViewById(R.id.titleTextView);
							touchedKey = (Integer) textView.getTag();
							Map<Integer, ItemMeta> entry = items.get(indexOfKey(touchedKey));
							selectedItem = entry.get(entry.keySet().iterator().next());
							contextMenuPending=true;
							v.showContextMenu();
							adapter.notifyDataSetChanged();
						} else if(event.getAction()==MotionEvent.ACTION_DOWN) {
							downX = X;
							downY = Y;
							downDstTop = dstTop;
							v.setBackgroundColor(ThemeColors.selectedBackground);
						} else if(event.getAction()==MotionEvent.ACTION_MOVE) {
							int absX = downX - X;
							int absY = downY - Y;
							// A changed top means the list scrolled under the finger, so the
							// highlight is dropped. Otherwise the highlight stays while the finger
							// is within PlaybackState.touchDistance >> 2 pixels of the down point
							// on both axes.
							if(downDstTop != dstTop) {
								v.setBackgroundColor(ThemeColors.normalBackground);
							}else if(Math.abs(absX) < PlaybackState.touchDistance >> 2 && Math.abs(absY) < PlaybackState.touchDistance >> 2) {
								v.setBackgroundColor(ThemeColors.selectedBackground);
							} else {
								v.setBackgroundColor(ThemeColors.normalBackground);
							} 
							// Because the top is stored on every move event, only a change since
							// the previous event drops the highlight.
							downDstTop = dstTop;
						}
						return true;
					}
				});
			}
			
	    	// Each entry is a one-key map from id to ItemMeta; the key goes into the title tag for
	    	// the touch listener and becomes the checkbox id in mode 2.
	    	itemMap = getEntry(pos);
			itemKey = itemMap.keySet().iterator().next();
	    	item = itemMap.get(itemKey);
	        indexView = (TextView) convertView.findViewById(R.id.snTextView);
			// Row numbers start at 1 and are zero-padded below 10: pos 0 shows "01", pos 9 shows
			// "10".
			if (pos < 9) {
				indexView.setText("0" + (pos + 1));
			} else {
				indexView.setText(Integer.valueOf(pos + 1).toString());
			}
	        titleView = (TextView) convertView.findViewById(R.id.titleTextView);
			// The title is followed by a green bracket holding the display name, a duration label
			// and the duration formatted from milliseconds.
			titleView.setText(Html.fromHtml(item
					.getEntry().getTitle()
					+ "<font color='#87B952'>&nbsp;["
					+ item.getEntry().getDisplayName()
					+ "&nbsp;"
					+ AppUtils.getResources()
							.getString(
									R.string.detailofsong_title_duration)
					+ TimeFormatter.formatMillis(item.getEntry().getDuration(), true) + 
					"]</font>"));
			titleView.setTag(itemKey);
			
			// The playing song is matched by getPath().
			if (LocalPlaybackService.currentLocalSong != null
					&& LocalPlaybackService.currentLocalSong
							.getPath().equals(
									item.getEntry().getPath())) {
				titleView.setTextColor(Color.rgb(56, 138, 252));
			} else {
				titleView.setTextColor(Color.rgb(190, 190, 190));
			}
	        
	 		// Highlight is decided by identity with selectedItem at bind time, so a recycled view
	 		// shows the right background.
	 		convertView.setBackgroundColor(item != null && selectedItem!=null && item ==selectedItem?ThemeColors.selectedBackground:ThemeColors.normalBackground);
	        
	        if(PlaylistManager.getMode() ==2 ){
	        	// The checkbox is found by its "ckb" tag because its id is overwritten with the
	        	// entry key on the next line.
	        	checkBox = (CheckBox)convertView.findViewWithTag("ckb");
	        	checkBox.setVisibility(View.VISIBLE);
	        	checkBox.setId(itemKey);
	 			// have to set the checked box value with the change listener to make
				// it work after refresh
				if (item.getChecked() == 1) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}

				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The entry is looked up again by id from the database helper; adding or
						// removing it makes PlaylistManager fire the change listener that
						// refreshes the buttons.
						if (isChecked) {
							PlaylistManager.addPlaylist(PlaylistManager
									.getPlaylistById(buttonView.getId()));
						} else {
							PlaylistManager.removePlaylist(PlaylistManager
									.getPlaylistById(buttonView.getId()));
						}
					}
				});
	 			
	 		} else {
	 			checkBox = (CheckBox)convertView.findViewWithTag("ckb");
	 			checkBox.setVisibility(View.GONE);
	 		}
	 		
			return convertView;
		}
		
	
	}
	
}

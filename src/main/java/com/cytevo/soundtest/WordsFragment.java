/*
 * Shows the timed text lines from LrcParser in a RecyclerView, colours the line that matches the
 * playback position blue, and scrolls the list to follow it. A ScrollTracker task on the
 * fragment's own executor first waits for the list layout to settle. It then polls the static
 * playbackPosition, binary-searches for the line whose start time has been reached, and posts
 * message 211 (rebind rows) and 212 (scroll) to a main-looper Handler, where handleMessage does
 * the view work. The static fields scrolling, trackerFinished, playbackPosition and listener are
 * shared by every instance, so onCreateView stops and waits for an older tracker before it starts
 * its own. Tapping a line sends its start and end times to the static listener, and two local
 * broadcasts force a full rebind.
 */
package com.cytevo.soundtest;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.customview.LrcParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 单词列表视图
 */
public class WordsFragment extends Fragment implements Handler.Callback {

    /**
     * Loop condition for every ScrollTracker. onCreateView clears it so that a running tracker
     * ends, and each new tracker sets it back to true when it starts.
     */
    public static volatile boolean scrolling;
    /**
     * False while a tracker runs; onCreateView waits for true before it starts a new tracker.
     */
    public static volatile boolean trackerFinished = true;
    /**
     * Polled by the tracker and set from outside through setPlaybackPosition. Values of zero or
     * below count as no position, and the tracker divides it by 1000 before matching it against
     * line start times.
     */
    public static volatile long playbackPosition;
    /**
     * Receives the times of a tapped line. Because it is static it outlives any one fragment, and
     * the last setListener call wins.
     */
    public static OnTimeListener listener;
    /**
     * Each fragment instance owns this pool and submits one ScrollTracker to it per onCreateView.
     * Its shutdown in onDestroy is also a stop signal that the tracker loops check.
     */
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
    /**
     * This is the same list object the adapter holds, so findPositionForTime searches exactly the
     * rows on screen. It must be sorted by ascending startTime for that search to work.
     */
    List<Map<String, Object>> wordList;
    Future<?> scrollTask;
    private View rootView;
    private RecyclerView recyclerView;
    private Handler handler;
    /**
     * The view-window fields are refreshed in onScrolled and read by handleMessage; they stay 0
     * until the first scroll event. visibleCount is lastVisible - firstVisible, so it is one less
     * than the number of rows shown.
     */
    private int lastVisible;
    private int firstVisible;
    /**
     * Index of the final row. The tracker sets it through updateLastIndex once the layout settles,
     * and it bounds the first scroll in handleMessage.
     */
    private int lastIndex;
    private int visibleCount;
    private WordsAdapter adapter;
    private IntentFilter filter;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both actions lead to the same full rebind, which makes bindWordHolder re-read
     * LocalPlaybackService.playState and switch each row between its TextView and its EditText.
     */
    private final BroadcastReceiver focusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytevo.broadcaster.wordsfocusable".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cytevo.broadcaster.wordsunfocusable".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    };
    /**
     * currentIndex is the row last matched to the playback position and is drawn in blue;
     * prevIndex is the row the list last scrolled for. The tracker thread writes both and the main
     * thread reads them.
     */
    int prevIndex = 0;
    int currentIndex = 0;
    /**
     * Makes only the first 212 message use the end-bounded scroll. It stays true for the rest of
     * this instance's life.
     */
    private boolean initialScrollDone = false;

    public static void setPlaybackPosition(long playbackPosition) {
        WordsFragment.playbackPosition = playbackPosition;
    }

    public static void setListener(OnTimeListener listener) {
        WordsFragment.listener = listener;
    }

    /**
     * Returns {start, end} from the row's map, whose values must be Integer because they are cast
     * directly. Speed is matched by exact float equality. 1.0 reads startTime and endTime. 1.4,
     * 1.6, 0.8 and 0.5 read only a start from the key of the same name and leave end at 0. Any
     * other speed returns {0, 0}. A negative position, or one above the item count, throws a
     * RuntimeException.
     */
    private int[] getSegmentTimes(int position, float speed) {
        if (position > ((WordsAdapter) recyclerView.getAdapter()).getItemCount() || position < 0)
            throw new RuntimeException("position is not valid");
        Map<String, Object> item = ((WordsAdapter) recyclerView.getAdapter()).getItem(position);
        int end = 0;
        int start = 0;
        if (speed == 1.0f) {
            start = (int) item.get("startTime");
            end = (int) item.get("endTime");
        } else if (speed == 1.4f) {
            start = (int) item.get("1.4x");
        } else if (speed == 1.6f) {
            start = (int) item.get("1.6x");
        } else if (speed == 0.8f) {
            start = (int) item.get("0.8x");
        } else if (speed == 0.5f) {
            start = (int) item.get("0.5x");
        }
        return new int[]{start, end};
    }

    /**
     * Binary search for time, which is on the same scale as each row's startTime (read through
     * toString and parsed as an integer). It returns a row whose startTime equals time, otherwise
     * the last row that starts before time. It returns 0 when time precedes every row or the list
     * is empty. result is the low bound and fence the exclusive high bound; pivot always equals
     * one of them and moves half the range away from it.
     */
    private int findPositionForTime(long time) {
        List<Map<String, Object>> contents = wordList;
        int result = 0;
        int fence = contents.size();
        int pivot = 0;
        long diff;
        while (true) {
            int range = fence - result;
            if (range == 1)
                return result;
            if (range == 0)
                return result;
            // Example with start times 0, 5, 10, 15 and time 12: pivot goes to 2 (10 < 12, so
            // result = 2), then to 3 (15 > 12, so fence = 3). The range is now 1, so it returns 2.
            if (result == pivot)
                pivot += (range >> 1);
            else if (fence == pivot)
                pivot -= (range >> 1);
            diff = Integer.valueOf(contents.get(pivot).get("startTime").toString());
            if (diff < time) {
                result = pivot;
            } else if (diff > time) {
                fence = pivot;
            } else if (diff == time) {
                return pivot;
            }
        }
    }

    public static long getPlaybackPosition() {
        return playbackPosition;
    }

    public static interface OnTimeListener {
        public void onTimeChanged(long startTime, long endTime);
    }

    /**
     * Posts the scroll only when the matched row differs from prevIndex. The tracker calls this
     * before it copies currentIndex into prevIndex; in the other order this check would always
     * return early.
     */
    private void scheduleScroll() {
        if (prevIndex == currentIndex)
            return;
        handler.sendEmptyMessage(212);
    }

    /**
     * Called on the tracker thread once the layout has settled. An empty list gives -1.
     */
    public void updateLastIndex() {
        lastIndex = ((WordsAdapter) recyclerView.getAdapter()).getItemCount() - 1;
    }

    /**
     * Runs on the main looper and handles requests from the tracker thread: 211 rebinds every row
     * so the blue highlight moves, and 212 scrolls. It returns true so the Handler treats each
     * message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 211: {
                adapter.notifyDataSetChanged();
                break;
            }
            case 212: {
                int toGo;
                // The first scroll aims half a screen below the current row, or at the last row
                // when fewer rows remain. With visibleCount 10 and lastIndex 100, currentIndex 20
                // scrolls to 25 and currentIndex 97 scrolls to 100.
                if (!initialScrollDone) {
                    toGo = lastIndex - currentIndex;
                    if (toGo > (visibleCount >> 1)) {
                        recyclerView.scrollToPosition(currentIndex + (visibleCount >> 1));
                    } else {
                        recyclerView.scrollToPosition(currentIndex + toGo);
                    }
                    initialScrollDone = true;
                    break;
                }
                // Later scrolls compare the current row's distance from the bottom of the window
                // with half a screen. With firstVisible 10, lastVisible 20 and visibleCount 10,
                // current row 12 gives toGo 8 and distance 3 and scrolls to 7; current row 18
                // gives toGo 2 and distance 3 and scrolls to 23.
                toGo = lastVisible - currentIndex;
                int distance = Math.abs(toGo - (visibleCount >> 1));
                if (toGo > (visibleCount >> 1)) {
                    // No scroll happens when the target would be 0 or negative.
                    if ((firstVisible - distance) <= 0)
                        break;
                    recyclerView.scrollToPosition(firstVisible - distance);
                } else {
                    recyclerView.scrollToPosition(lastVisible + distance);
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so the tracker thread can hand view updates to it.
        handler = new Handler(getActivity().getMainLooper(), this);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        filter = new IntentFilter();
        filter.addAction("com.cytevo.broadcaster.wordsfocusable");
        filter.addAction("com.cytevo.broadcaster.wordsunfocusable");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment instance, not as long as its view.
        broadcastManager.registerReceiver(focusReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.words_view, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.wordsListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to this list, so the search and the rows stay in step.
        wordList = LrcParser.getLines();
        adapter = new WordsAdapter(wordList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = WordsFragment.this.recyclerView
                        .getLayoutManager();
                // Only a LinearLayoutManager reports visible positions. With any other manager the
                // window fields keep their previous values.
                if (layoutManager instanceof LinearLayoutManager) {
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                    lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                    visibleCount = lastVisible - firstVisible;
                }
            }
        });
        // Clearing the shared flag makes a tracker left by an earlier instance leave its loop and
        // set trackerFinished. Until then the wait below blocks this main-thread call in 50 ms
        // steps.
        scrolling = false;
        // wait until the previous tracker has stopped
        while (!WordsFragment.trackerFinished) {
            AppUtils.sleepMillis(50);
        }
        // When it starts, the new tracker sets scrolling to true and trackerFinished to false.
        scrollTask = executor.submit(new ScrollTracker());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(focusReceiver);
        recyclerView.clearOnScrollListeners();
        // Only this fragment's own tracker sees its pool shut down and leaves its loops; the shared
        // scrolling flag stays with the tracker of a fragment that replaced this one.
        executor.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Every row uses one layout that holds both a TextView and an EditText, and binding decides
     * which of the two is shown.
     */
    private class WordsAdapter extends RecyclerView.Adapter {

        private List<Map<String, Object>> items;

        public WordsAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        /**
         * The listener reads the holder's adapter position at tap time, so the index stays current
         * after rows move. Rows below LrcParser.firstLineIndex are ignored, and nothing happens
         * while no listener is set.
         */
        public WordViewHolder createWordHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.words_item, parent, false);
            final WordViewHolder holder = new WordViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position < LrcParser.firstLineIndex)
                        return;
                    if (listener != null) {
                        int[] times = getSegmentTimes(position, 1.0f);
                        // The long literal 1000l makes both products long, not int.
                        listener.onTimeChanged(times[0] * 1000l, times[1] * 1000l);
                        // When PlaybackConfig.autoSplitSentence is 1 and the current player is a
                        // SegmentPlayer, LocalPlaybackService.currentIndex is also set to that
                        // player's findSegmentIndex result for the tapped start time.
                        if (PlaybackConfig.autoSplitSentence == 1) {
                            if (LocalPlaybackService.getCurrentPlayer() != null &&
                                    LocalPlaybackService.getCurrentPlayer() instanceof SegmentPlayer) {
                                LocalPlaybackService.currentIndex = ((SegmentPlayer) LocalPlaybackService.getCurrentPlayer()).findSegmentIndex(times[0]);
                            }
                        }
                    }
                }
            });
            return holder;
        }

        public Map<String, Object> getItem(int position) {
            return items.get(position);
        }

        /**
         * Holders are recycled, so visibility, focus and colour of both views are set on every
         * bind. When playState is 1001 or 1004 the row shows the EditText, which is focusable but
         * has no key listener and so cannot be typed into. In any other state it shows the
         * TextView. In both cases the row at currentIndex is blue and the others are black.
         */
        public void bindWordHolder(WordViewHolder holder, int position) {
            Map<String, Object> data = items.get(position);
            if (LocalPlaybackService.playState != 1001
                    && LocalPlaybackService.playState != 1004) {
                holder.editText.setVisibility(View.GONE);
                holder.wordText.setVisibility(View.VISIBLE);
                holder.editText.setFocusableInTouchMode(false);
                holder.editText.setFocusable(false);
                holder.wordText.setText(data.get("words").toString());
                if (currentIndex != position)
                    holder.wordText.setTextColor(Color.BLACK);
                else
                    holder.wordText.setTextColor(Color.BLUE);
            } else {
                holder.wordText.setVisibility(View.GONE);
                holder.editText.setVisibility(View.VISIBLE);
                holder.editText.setKeyListener(null);
                holder.editText.setFocusableInTouchMode(true);
                holder.editText.setFocusable(true);
                holder.editText.setText(data.get("words").toString());
                if (currentIndex != position)
                    holder.editText.setTextColor(Color.BLACK);
                else
                    holder.editText.setTextColor(Color.BLUE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindWordHolder((WordViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createWordHolder(parent, viewType);
        }

        class WordViewHolder extends RecyclerView.ViewHolder {
            TextView wordText;
            EditText editText;
            public WordViewHolder(View view) {
                super(view);
                wordText = (TextView) view.findViewById(R.id.wordsTextView);
                editText = (EditText) view.findViewById(R.id.wordsEditText);
            }
        }
    }

    /**
     * Loop for one fragment instance. It waits for the list to stop moving, then follows the
     * playback position until scrolling is cleared, the executor shuts down, or the guard runs
     * out, and it sets trackerFinished on each of these exits.
     */
    private class ScrollTracker implements Runnable {
        /**
         * Samples the last visible row every 500 ms and stops once two consecutive positive
         * samples are equal, or as soon as scrolling is cleared or the executor shuts down. last
         * starts at -99999, so the first sample can never match.
         */
        private void trackPosition() {
            int last = -99999;
            int current;
            while (WordsFragment.scrolling && !executor.isShutdown()) {
                current = findLastVisible();
                if (current > 0) {
                    if (last > 0) {
                        if (last - current == 0) {
                            break;
                        }
                    }
                }
                sleepMillis(500);
                last = current;
            }
        }

        /**
         * An interruption is printed and swallowed, so the sleep just ends early and the loops
         * recheck their conditions.
         */
        private void sleepMillis(int millis) {
            try {
                TimeUnit.MILLISECONDS.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        /**
         * Any layout manager other than LinearLayoutManager gives 0, which trackPosition never
         * accepts as settled.
         */
        private int findLastVisible() {
            RecyclerView.LayoutManager layoutManager = WordsFragment.this.recyclerView
                    .getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager)
                return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            return 0;
        }
        @Override
        public void run() {
            WordsFragment.scrolling = true;
            trackerFinished = false;
            trackPosition();
            updateLastIndex();
            long lastPlaybackPosition = 0;
            long unchangedTimes = 0;
            OnTimeListener listener = WordsFragment.listener;
            long pos;
            // guard counts 100 ms waits for a positive position across the whole run and is never
            // reset. After 51 such waits in total, the tracker ends.
            int guard = 50;
            while (scrolling && !executor.isShutdown()) {
                trackerFinished = false;
                while (true) {
                    pos = getPlaybackPosition();
                    if (pos > 0) {
                        break;
                    }
                    sleepMillis(100);
                    guard -= 1;
                    if (guard < 0) {
                        trackerFinished = true;
                        return;
                    }
                }
                // A position equal to the previous poll is skipped after 50 ms, so the row
                // matching below only ever sees a fresh position.
                if (lastPlaybackPosition != pos) {
                    lastPlaybackPosition = pos;
                } else {
                    sleepMillis(50);
                    continue;
                }
                // Dividing by 1000 brings the position to the scale of the rows' startTime values,
                // the inverse of the factor the tap handler applies.
                currentIndex = findPositionForTime(pos / 1000);
                // unchangedTimes counts consecutive fresh polls whose row differs from prevIndex,
                // and a poll that maps back to prevIndex resets it to 0. Only the fifth such poll
                // rebinds and scrolls. Example: with prevIndex 3, polls mapping to 4, 4, 4, 4, 4
                // reach 5 on the last one, which then sets prevIndex to 4.
                if (currentIndex == prevIndex) {
                    sleepMillis(50);
                    unchangedTimes = 0;
                } else {
                    unchangedTimes += 1;
                    if (unchangedTimes >= 5) {
                        handler.sendEmptyMessage(211);
                        scheduleScroll();
                        prevIndex = currentIndex;
                        unchangedTimes = 0;
                    }
                    sleepMillis(100);
                }
            }
            trackerFinished = true;
        }
    }
}

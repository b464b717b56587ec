// Stand-in for XRecyclerView: a RecyclerView with a pull-down refresh header, added header views and a
// load-more footer around the caller's adapter (whose positions stay unshifted).
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_REFRESH = -1;
    private static final int TYPE_FOOTER = -2;
    private static final int TYPE_HEADER = -1000;

    private final List<View> headers = new ArrayList<View>();
    private final LinearLayout refreshHeader;
    private final ImageView arrow;
    private final ProgressBar refreshProgress;
    private final LinearLayout footer;
    private final int refreshHeight;
    private LoadingListener loadingListener;
    private WrapAdapter wrapAdapter;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private int pulled;
    private float lastY = -1;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        // The refresh header holds only an arrow and a spinner, without the status text and
        // last-update time that the library's XRecyclerView header shows.
        refreshHeader = new LinearLayout(context);
        refreshHeader.setGravity(Gravity.CENTER);
        refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        arrow = new ImageView(context);
        refreshHeader.addView(arrow);
        refreshProgress = new ProgressBar(context);
        refreshProgress.setVisibility(GONE);
        refreshHeader.addView(refreshProgress);
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.addView(new ProgressBar(context));
        footer.setVisibility(GONE);
    }

    /** Upstream picks one of many spinner animations; here there is one plain spinner. */
    public void setRefreshProgressStyle(int style) {
    }

    /**
     * The style is ignored, so the footer always shows one plain ProgressBar, whereas the
     * library's XRecyclerView switches its load-more animation to the given style.
     */
    public void setLoadingMoreProgressStyle(int style) {
    }

    public void setArrowImageView(int resId) {
        arrow.setImageResource(resId);
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void addHeaderView(View view) {
        headers.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        wrapAdapter = new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /**
     * Collapses the header at once, where the library shows a done state and animates the header
     * closed.
     */
    public void refreshComplete() {
        refreshing = false;
        refreshProgress.setVisibility(GONE);
        arrow.setVisibility(VISIBLE);
        setPulled(0);
    }

    public void loadMoreComplete() {
        loadingMore = false;
        footer.setVisibility(GONE);
    }

    private void setPulled(int height) {
        pulled = Math.max(0, height);
        ViewGroup.LayoutParams lp = refreshHeader.getLayoutParams();
        lp.height = pulled;
        refreshHeader.setLayoutParams(lp);
    }

    /** Dragging down at the top (the refresh header is laid out only there) opens the header; letting go past its full height refreshes once. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY == -1 ? 0 : (e.getRawY() - lastY) / 2;
                lastY = e.getRawY();
                if (!refreshing && loadingListener != null && refreshHeader.getParent() != null && (dy > 0 || pulled > 0)) {
                    setPulled(pulled + (int) dy);
                    if (pulled > 0) {
                        return false;
                    }
                }
                break;
            default:
                lastY = -1;
                if (!refreshing && pulled > 0) {
                    if (pulled >= refreshHeight && loadingListener != null) {
                        refreshing = true;
                        arrow.setVisibility(GONE);
                        refreshProgress.setVisibility(VISIBLE);
                        setPulled(refreshHeight);
                        loadingListener.onRefresh();
                    } else {
                        setPulled(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    /** Coming to rest with the last item in view asks for more once, until loadMoreComplete. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Load-more needs a LinearLayoutManager here, which includes GridLayoutManager as a
        // subclass, so it never fires under any other layout manager, while the library also
        // handles staggered grids.
        if (state != SCROLL_STATE_IDLE || loadingListener == null || !loadingMoreEnabled || loadingMore || refreshing
                || wrapAdapter == null || wrapAdapter.adapter.getItemCount() == 0 || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager.findLastVisibleItemPosition() >= wrapAdapter.getItemCount() - 2) {
            loadingMore = true;
            footer.setVisibility(VISIBLE);
            loadingListener.onLoadMore();
        }
    }

    /** The refresh header, the added headers, the caller's items, then the footer when load-more is on. */
    private class WrapAdapter extends Adapter<ViewHolder> {
        final Adapter adapter;

        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start + offset(), count);
                }

                @Override
                public void onItemRangeChanged(int start, int count, Object payload) {
                    notifyItemRangeChanged(start + offset(), count, payload);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start + offset(), count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start + offset(), count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        int offset() {
            return 1 + headers.size();
        }

        @Override
        public int getItemCount() {
            return offset() + adapter.getItemCount() + (loadingMoreEnabled ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH;
            }
            if (position < offset()) {
                return TYPE_HEADER - (position - 1);
            }
            if (position - offset() >= adapter.getItemCount()) {
                return TYPE_FOOTER;
            }
            return adapter.getItemViewType(position - offset());
        }

        @SuppressWarnings("unchecked")
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_REFRESH) {
                view = refreshHeader;
            } else if (viewType == TYPE_FOOTER) {
                view = footer;
            } else if (viewType <= TYPE_HEADER && viewType > TYPE_HEADER - headers.size()) {
                view = headers.get(TYPE_HEADER - viewType);
            } else {
                return adapter.onCreateViewHolder(parent, viewType);
            }
            // Each of these views exists once, so its holder is never recycled for another position.
            ViewHolder holder = new ViewHolder(view) {
            };
            holder.setIsRecyclable(false);
            return holder;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int item = position - offset();
            if (position >= offset() && item < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, item);
            }
        }
    }
}
